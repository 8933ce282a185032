/*
 * Stand-in for Echo 1 (nextapp.echo), which no registry serves: it keeps the properties, children and
 * listeners of the components the admin UI builds, and fires listeners as the framework does. It
 * renders no HTML.
 */
package nextapp.echo;

import nextapp.echo.event.ActionListener;

/** A one-line text field; the user's Enter (doAction) fires its action listeners. */
public class TextField extends Component {

    public static final String TEXT_CHANGED_PROPERTY = "text";

    private final ActionListeners _oListeners = new ActionListeners();
    private String _stText = "";
    private int _iColumns = -1;
    private int _iMaximumLength = -1;
    private boolean _bEditable = true;
    private boolean _bFocused = false;

    public TextField() {
    }

    public TextField(String text) {
        _stText = text;
    }

    public TextField(int columns) {
        _iColumns = columns;
    }

    public TextField(String text, int columns) {
        _stText = text;
        _iColumns = columns;
    }

    public String getText() {
        return _stText;
    }

    /** A null text is kept as an empty text, as the browser sends it back. */
    public void setText(String text) {
        String old = _stText;
        _stText = text == null ? "" : text;
        firePropertyChange(TEXT_CHANGED_PROPERTY, old, _stText);
    }

    public int getColumns() {
        return _iColumns;
    }

    public void setColumns(int columns) {
        _iColumns = columns;
    }

    public int getMaximumLength() {
        return _iMaximumLength;
    }

    public void setMaximumLength(int length) {
        _iMaximumLength = length;
    }

    public boolean isEditable() {
        return _bEditable;
    }

    public void setEditable(boolean b) {
        _bEditable = b;
    }

    public boolean isFocused() {
        return _bFocused;
    }

    public void setFocused(boolean b) {
        _bFocused = b;
    }

    public void addActionListener(ActionListener l) {
        _oListeners.add(l);
    }

    public void removeActionListener(ActionListener l) {
        _oListeners.remove(l);
    }

    /**
     * The user edits the field: a hidden, disabled or read-only field keeps its text; a maximum
     * length cuts the text as the browser does.
     */
    public void userInput(String text) {
        if (isVisible() && isEnabled() && _bEditable) {
            if (text != null && _iMaximumLength >= 0 && text.length() > _iMaximumLength) {
                text = text.substring(0, _iMaximumLength);
            }
            setText(text);
        }
    }

    /** The user presses Enter in the field. */
    public void doAction() {
        if (isVisible() && isEnabled()) {
            _oListeners.fire(this, null);
        }
    }
}
