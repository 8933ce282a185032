/*
 * Stand-in for EchoPoint 1 (echopoint), which no registry serves: it keeps the properties, children
 * and listeners of the components the admin UI builds, and fires listeners as the library does. It
 * renders no HTML.
 */
package echopoint;

import nextapp.echo.Button;

public class PushButton extends Button {

    public PushButton() {
    }

    public PushButton(String text) {
        super(text);
    }
}
