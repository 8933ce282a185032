/*
 * Stand-in for Echo 1 (nextapp.echo), which no registry serves: it keeps the properties, children and
 * listeners of the components the admin UI builds, and fires listeners as the framework does. It
 * renders no HTML.
 */
package nextapp.echo;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class Component implements Serializable {

    public static final String UPDATE_PROPERTY = "update";
    public static final String VISIBLE_CHANGED_PROPERTY = "visible";
    public static final String ENABLED_CHANGED_PROPERTY = "enabled";
    public static final String FOREGROUND_CHANGED_PROPERTY = "foreground";
    public static final String BACKGROUND_CHANGED_PROPERTY = "background";
    public static final String FONT_CHANGED_PROPERTY = "font";

    public static final String STYLE_FOREGROUND = "foreground";
    public static final String STYLE_BACKGROUND = "background";
    public static final String STYLE_FONT = "font";

    private final PropertyChangeSupport _oChangeSupport = new PropertyChangeSupport(this);
    private final List<Component> _oChildren = new ArrayList<Component>();
    private Component _oParent = null;
    private boolean _bVisible = true;
    private boolean _bEnabled = true;
    private Color _oForeground = null;
    private Color _oBackground = null;
    private Font _oFont = null;

    public Component() {
    }

    /** Adds a child; a component that has a parent already is moved here. */
    public void add(Component c) {
        if (c._oParent != null) {
            c._oParent.remove(c);
        }
        c._oParent = this;
        _oChildren.add(c);
    }

    public void remove(Component c) {
        if (_oChildren.remove(c)) {
            c._oParent = null;
        }
    }

    public void removeAll() {
        for (Component c : _oChildren) {
            c._oParent = null;
        }
        _oChildren.clear();
    }

    public Component[] getComponents() {
        return _oChildren.toArray(new Component[_oChildren.size()]);
    }

    public Component getParent() {
        return _oParent;
    }

    public void applyStyle(Style style) {
        if (style.hasAttribute(STYLE_FOREGROUND)) {
            setForeground((Color) style.getAttribute(STYLE_FOREGROUND));
        }
        if (style.hasAttribute(STYLE_BACKGROUND)) {
            setBackground((Color) style.getAttribute(STYLE_BACKGROUND));
        }
        if (style.hasAttribute(STYLE_FONT)) {
            setFont((Font) style.getAttribute(STYLE_FONT));
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        _oChangeSupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        _oChangeSupport.removePropertyChangeListener(l);
    }

    protected void firePropertyChange(String name, Object oldValue, Object newValue) {
        _oChangeSupport.firePropertyChange(name, oldValue, newValue);
    }

    protected void firePropertyChange(String name, int oldValue, int newValue) {
        _oChangeSupport.firePropertyChange(name, oldValue, newValue);
    }

    protected void firePropertyChange(String name, boolean oldValue, boolean newValue) {
        _oChangeSupport.firePropertyChange(name, oldValue, newValue);
    }

    /** Asks the peers to draw the component again. */
    public void update() {
        _oChangeSupport.firePropertyChange(UPDATE_PROPERTY, null, null);
    }

    public boolean isVisible() {
        return _bVisible;
    }

    public void setVisible(boolean b) {
        boolean old = _bVisible;
        _bVisible = b;
        firePropertyChange(VISIBLE_CHANGED_PROPERTY, old, b);
    }

    public boolean isEnabled() {
        return _bEnabled;
    }

    public void setEnabled(boolean b) {
        boolean old = _bEnabled;
        _bEnabled = b;
        firePropertyChange(ENABLED_CHANGED_PROPERTY, old, b);
    }

    public Color getForeground() {
        return _oForeground;
    }

    public void setForeground(Color c) {
        Color old = _oForeground;
        _oForeground = c;
        firePropertyChange(FOREGROUND_CHANGED_PROPERTY, old, c);
    }

    public Color getBackground() {
        return _oBackground;
    }

    public void setBackground(Color c) {
        Color old = _oBackground;
        _oBackground = c;
        firePropertyChange(BACKGROUND_CHANGED_PROPERTY, old, c);
    }

    public Font getFont() {
        return _oFont;
    }

    public void setFont(Font f) {
        Font old = _oFont;
        _oFont = f;
        firePropertyChange(FONT_CHANGED_PROPERTY, old, f);
    }
}
