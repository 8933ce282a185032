/*
 * Stand-in for Echo 1 (nextapp.echo), which no registry serves: it keeps the properties, children and
 * listeners of the components the admin UI builds, and fires listeners as the framework does. It
 * renders no HTML.
 */
package nextapp.echo;

import nextapp.echo.event.ActionListener;

/**
 * A drop-down list. As in the browser, a list with entries always shows one entry selected: the
 * first, until another is chosen. The user's choice (userSelect) fires the action listeners.
 */
public class SelectField extends Component {

    public static final String SELECTION_CHANGED_PROPERTY = "selection";

    private final ActionListeners _oListeners = new ActionListeners();
    private SelectFieldModel _oModel;
    private int _iSelectedIndex = -1;

    public SelectField() {
        this(new Object[0]);
    }

    public SelectField(Object[] items) {
        setModel(new DefaultSelectFieldModel(items));
    }

    public SelectFieldModel getModel() {
        return _oModel;
    }

    public void setModel(SelectFieldModel model) {
        _oModel = model;
        setSelectedIndex(model.size() > 0 ? 0 : -1);
    }

    public int getSelectedIndex() {
        return _iSelectedIndex;
    }

    /** An index outside the list selects nothing. */
    public void setSelectedIndex(int index) {
        int old = _iSelectedIndex;
        _iSelectedIndex = index >= 0 && index < _oModel.size() ? index : -1;
        firePropertyChange(SELECTION_CHANGED_PROPERTY, old, _iSelectedIndex);
    }

    public Object getSelectedItem() {
        return _iSelectedIndex < 0 ? null : _oModel.get(_iSelectedIndex);
    }

    public void addActionListener(ActionListener l) {
        _oListeners.add(l);
    }

    public void removeActionListener(ActionListener l) {
        _oListeners.remove(l);
    }

    /** The user chooses an entry. */
    public void userSelect(int index) {
        if (isVisible() && isEnabled()) {
            setSelectedIndex(index);
            _oListeners.fire(this, null);
        }
    }
}
