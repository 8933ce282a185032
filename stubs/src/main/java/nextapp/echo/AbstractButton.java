/*
 * Stand-in for Echo 1 (nextapp.echo), which no registry serves: it keeps the properties, children and
 * listeners of the components the admin UI builds, and fires listeners as the framework does. It
 * renders no HTML.
 */
package nextapp.echo;

import nextapp.echo.event.ActionListener;

/** A clickable component with a text and an icon; a click (doAction) fires its action listeners. */
public abstract class AbstractButton extends Component {

    public static final String TEXT_CHANGED_PROPERTY = "text";
    public static final String ICON_CHANGED_PROPERTY = "icon";

    private final ActionListeners _oListeners = new ActionListeners();
    private String _stText = null;
    private ImageReference _oIcon = null;
    private String _stActionCommand = null;
    private String _stToolTipText = null;

    public AbstractButton() {
    }

    public String getText() {
        return _stText;
    }

    public void setText(String text) {
        String old = _stText;
        _stText = text;
        firePropertyChange(TEXT_CHANGED_PROPERTY, old, text);
    }

    public ImageReference getIcon() {
        return _oIcon;
    }

    public void setIcon(ImageReference icon) {
        ImageReference old = _oIcon;
        _oIcon = icon;
        firePropertyChange(ICON_CHANGED_PROPERTY, old, icon);
    }

    public String getActionCommand() {
        return _stActionCommand;
    }

    public void setActionCommand(String command) {
        _stActionCommand = command;
    }

    public String getToolTipText() {
        return _stToolTipText;
    }

    public void setToolTipText(String text) {
        _stToolTipText = text;
    }

    public void addActionListener(ActionListener l) {
        _oListeners.add(l);
    }

    public void removeActionListener(ActionListener l) {
        _oListeners.remove(l);
    }

    /** The user clicks the button: nothing happens while it is hidden or disabled. */
    public void doAction() {
        if (isVisible() && isEnabled()) {
            fireActionPerformed();
        }
    }

    protected void fireActionPerformed() {
        _oListeners.fire(this, _stActionCommand);
    }
}
