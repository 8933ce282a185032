/*
 * Stand-in for Echo 1 (nextapp.echo), which no registry serves: it keeps the properties, children and
 * listeners of the components the admin UI builds, and fires listeners as the framework does. It
 * renders no HTML.
 */
package nextapp.echo;

/** A container that lays out its children one below the other. */
public class Panel extends Component {

    private int _iHorizontalAlignment = 2;
    private Insets _oInsets = null;

    public Panel() {
    }

    public int getHorizontalAlignment() {
        return _iHorizontalAlignment;
    }

    public void setHorizontalAlignment(int alignment) {
        int old = _iHorizontalAlignment;
        _iHorizontalAlignment = alignment;
        firePropertyChange("horizontalAlignment", old, alignment);
    }

    public Insets getInsets() {
        return _oInsets;
    }

    public void setInsets(Insets insets) {
        Insets old = _oInsets;
        _oInsets = insets;
        firePropertyChange("insets", old, insets);
    }
}
