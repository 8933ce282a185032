/*
 * Stand-in for EchoPoint 1 (echopoint), which no registry serves: it keeps the properties, children
 * and listeners of the components the admin UI builds, and fires listeners as the library does. It
 * renders no HTML.
 */
package echopoint;

import nextapp.echo.Color;
import nextapp.echo.Component;
import nextapp.echo.Font;

/** The month calendar that a DateField drops down. */
public class DatePicker extends Component {

    private Font _oSelectedFont = null;
    private Color _oNavigationBackground = null;

    public DatePicker() {
    }

    public Font getSelectedFont() {
        return _oSelectedFont;
    }

    public void setSelectedFont(Font f) {
        _oSelectedFont = f;
    }

    public Color getNavigationBackground() {
        return _oNavigationBackground;
    }

    public void setNavigationBackground(Color c) {
        _oNavigationBackground = c;
    }
}
