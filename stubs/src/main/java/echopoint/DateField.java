/*
 * Stand-in for EchoPoint 1 (echopoint), which no registry serves: it keeps the properties, children
 * and listeners of the components the admin UI builds, and fires listeners as the library does. It
 * renders no HTML.
 */
package echopoint;

import java.text.DateFormat;
import java.util.Calendar;

/** A date field with a drop-down date picker. */
public class DateField extends AbstractDateTimeField {

    private final DatePicker _oDatePicker = new DatePicker();

    public DateField(String text) {
        super(DateFormat.getDateInstance());
        setText(text);
    }

    public DateField(Calendar cal) {
        super(DateFormat.getDateInstance());
        setSelectedDate(cal);
    }

    public DatePicker getDatePicker() {
        return _oDatePicker;
    }
}
