/*
 * Stand-in for Echo 1 (nextapp.echo), which no registry serves: it keeps the properties, children and
 * listeners of the components the admin UI builds, and fires listeners as the framework does. It
 * renders no HTML.
 */
package nextapp.echo;

/** Empty space of a fixed width or height. */
public class Filler extends Component {

    private final int _iWidth;
    private final int _iHeight;

    public Filler(int width, int height) {
        _iWidth = width;
        _iHeight = height;
    }

    public static Component createVerticalStrut(int height) {
        return new Filler(0, height);
    }

    public static Component createHorizontalStrut(int width) {
        return new Filler(width, 0);
    }

    public int getWidth() {
        return _iWidth;
    }

    public int getHeight() {
        return _iHeight;
    }
}
