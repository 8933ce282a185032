/*
 * Stand-in for Echo 1 (nextapp.echo), which no registry serves: it keeps the properties, children and
 * listeners of the components the admin UI builds, and fires listeners as the framework does. It
 * renders no HTML.
 */
package nextapp.echo;

/** A check box: a click flips its state, then fires the action listeners. */
public class CheckBox extends AbstractButton {

    public static final String SELECTED_CHANGED_PROPERTY = "selected";

    private boolean _bSelected = false;

    public CheckBox() {
    }

    public CheckBox(String text) {
        setText(text);
    }

    public boolean isSelected() {
        return _bSelected;
    }

    public void setSelected(boolean b) {
        boolean old = _bSelected;
        _bSelected = b;
        firePropertyChange(SELECTED_CHANGED_PROPERTY, old, b);
    }

    public void doAction() {
        if (isVisible() && isEnabled()) {
            setSelected(!_bSelected);
            fireActionPerformed();
        }
    }
}
