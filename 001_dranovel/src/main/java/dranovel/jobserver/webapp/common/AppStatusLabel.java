package dranovel.jobserver.webapp.common;

import nextapp.echo.Label;

/**
 * The success message of a screen: hidden until shown; show() gives the screen's own default text.
 */
public class AppStatusLabel extends Label {

    private String _stDefaultText = "Changes applied";

    public AppStatusLabel() {
        setForeground(LookFeel.DARK_GREEN);
        setVisible(false);
    }

    public AppStatusLabel(String stDefaultText) {
        this();
        _stDefaultText = stDefaultText;
    }

    /** Shows the default text. */
    public void show() {
        showText(_stDefaultText);
    }

    public void showText(String stMsg) {
        setText(stMsg);
        setVisible(true);
    }

    public void hide() {
        setVisible(false);
    }
}
