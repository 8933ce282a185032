/*
 * Stand-in for Echo 1 (nextapp.echo), which no registry serves: it keeps the properties, children and
 * listeners of the components the admin UI builds, and fires listeners as the framework does. It
 * renders no HTML.
 */
package nextapp.echo;

import java.io.Serializable;

public class Color implements Serializable {

    public static final Color BLACK = new Color(0x000000);
    public static final Color BLUE = new Color(0x0000ff);
    public static final Color DARKGRAY = new Color(0x404040);
    public static final Color LIGHTGRAY = new Color(0xc0c0c0);
    public static final Color ORANGE = new Color(0xffc800);
    public static final Color RED = new Color(0xff0000);
    public static final Color WHITE = new Color(0xffffff);

    private final int _iRgb;

    public Color(int rgb) {
        _iRgb = rgb & 0xffffff;
    }

    public Color(int r, int g, int b) {
        this(((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff));
    }

    public int getRgb() {
        return _iRgb;
    }

    public boolean equals(Object o) {
        return o instanceof Color && ((Color) o)._iRgb == _iRgb;
    }

    public int hashCode() {
        return _iRgb;
    }

    public String toString() {
        return String.format("#%06x", _iRgb);
    }
}
