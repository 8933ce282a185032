/*
 * Stand-in for EchoPoint 1 (echopoint), which no registry serves: it keeps the properties, children
 * and listeners of the components the admin UI builds, and fires listeners as the library does. It
 * renders no HTML.
 */
package echopoint;

import java.text.DateFormat;

/** A time-of-day field with a drop-down time chooser. */
public class TimeField extends AbstractDateTimeField {

    public TimeField() {
        super(DateFormat.getTimeInstance(DateFormat.SHORT));
    }

    public TimeField(String text) {
        this();
        setText(text);
    }
}
