/*
 * Stand-in for Echo 1 (nextapp.echo), which no registry serves: it keeps the properties, children and
 * listeners of the components the admin UI builds, and fires listeners as the framework does. It
 * renders no HTML.
 */
package nextapp.echo;

import java.io.Serializable;

public class Insets implements Serializable {

    private final int _iTop;
    private final int _iLeft;
    private final int _iBottom;
    private final int _iRight;

    public Insets(int all) {
        this(all, all, all, all);
    }

    /** Horizontal insets on the left and right, vertical insets on the top and bottom. */
    public Insets(int horizontal, int vertical) {
        this(horizontal, vertical, horizontal, vertical);
    }

    public Insets(int left, int top, int right, int bottom) {
        _iLeft = left;
        _iTop = top;
        _iRight = right;
        _iBottom = bottom;
    }

    public int getTop() {
        return _iTop;
    }

    public int getLeft() {
        return _iLeft;
    }

    public int getBottom() {
        return _iBottom;
    }

    public int getRight() {
        return _iRight;
    }
}
