/*
 * Stand-in for Echo 1 (nextapp.echo), which no registry serves: it keeps the properties, children and
 * listeners of the components the admin UI builds, and fires listeners as the framework does. It
 * renders no HTML.
 */
package nextapp.echo;

/** A pane that holds the components of (part of) a window. */
public class ContentPane extends Component {

    private Insets _oInsets = null;

    public ContentPane() {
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
