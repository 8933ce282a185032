/*
 * Stand-in for Echo 1 (nextapp.echo), which no registry serves: it keeps the properties, children and
 * listeners of the components the admin UI builds, and fires listeners as the framework does. It
 * renders no HTML.
 */
package nextapp.echo;

import java.io.Serializable;
import java.util.Arrays;

public class Font implements Serializable {

    public static final int PLAIN = 0;
    public static final int BOLD = 1;
    public static final int ITALIC = 2;
    public static final int UNDERLINE = 4;

    public static final String[] ARIAL = {"Arial", "Helvetica", "sans-serif"};

    private final String[] _arTypeface;
    private final int _iStyle;
    private final int _iSize;

    public Font(String[] typeface, int style, int size) {
        _arTypeface = typeface;
        _iStyle = style;
        _iSize = size;
    }

    public String[] getTypeface() {
        return _arTypeface;
    }

    public int getStyle() {
        return _iStyle;
    }

    public int getSize() {
        return _iSize;
    }

    public String toString() {
        return Arrays.toString(_arTypeface) + " " + _iStyle + " " + _iSize;
    }
}
