/*
 * Stand-in for Echo 1 (nextapp.echo), which no registry serves: it keeps the properties, children and
 * listeners of the components the admin UI builds, and fires listeners as the framework does. It
 * renders no HTML.
 */
package nextapp.echo;

/** A pane that splits its space between the panes added to it, in rows (0) or columns (1). */
public class ContainerPane extends Component {

    private int _iOrientation = 0;

    public ContainerPane() {
    }

    public int getOrientation() {
        return _iOrientation;
    }

    public void setOrientation(int orientation) {
        int old = _iOrientation;
        _iOrientation = orientation;
        firePropertyChange("orientation", old, orientation);
    }
}
