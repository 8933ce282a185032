package dranovel.jobserver.webapp.common;

import nextapp.echo.Color;
import nextapp.echo.Label;

/**
 * The error message of a screen: red text, hidden until a message is shown.
 */
public class AppErrorLabel extends Label {

    public AppErrorLabel() {
        setForeground(Color.RED);
        setVisible(false);
    }

    /** Shows the message. */
    public void showText(String stMsg) {
        setText(stMsg);
        setVisible(true);
    }

    public void hide() {
        setVisible(false);
    }
}
