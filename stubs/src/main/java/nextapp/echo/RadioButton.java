/*
 * Stand-in for Echo 1 (nextapp.echo), which no registry serves: it keeps the properties, children and
 * listeners of the components the admin UI builds, and fires listeners as the framework does. It
 * renders no HTML.
 */
package nextapp.echo;

/**
 * A radio button: a click selects it (and, through its group, deselects the others), then fires
 * the action listeners.
 */
public class RadioButton extends AbstractButton {

    public static final String SELECTED_CHANGED_PROPERTY = "selected";

    private boolean _bSelected = false;
    private ButtonGroup _oGroup = null;

    public RadioButton() {
    }

    public RadioButton(String text) {
        setText(text);
    }

    public boolean isSelected() {
        return _bSelected;
    }

    public void setSelected(boolean b) {
        boolean old = _bSelected;
        _bSelected = b;
        if (b && _oGroup != null) {
            _oGroup.selected(this);
        }
        firePropertyChange(SELECTED_CHANGED_PROPERTY, old, b);
    }

    void setGroup(ButtonGroup group) {
        _oGroup = group;
    }

    public void doAction() {
        if (isVisible() && isEnabled()) {
            setSelected(true);
            fireActionPerformed();
        }
    }
}
