/*
 * Stand-in for Echo 1 (nextapp.echo), which no registry serves: it keeps the properties, children and
 * listeners of the components the admin UI builds, and fires listeners as the framework does. It
 * renders no HTML.
 */
package nextapp.echo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import nextapp.echo.event.WindowEvent;
import nextapp.echo.event.WindowListener;

/** A browser window of an application instance: a title, a size and one content pane. */
public class Window implements Serializable {

    public static final int DO_NOTHING_ON_CLOSE = 0;
    public static final int HIDE_ON_CLOSE = 1;
    public static final int DISPOSE_ON_CLOSE = 3;

    private String _stTitle;
    private Component _oContent = null;
    private int _iDefaultCloseOperation = DISPOSE_ON_CLOSE;
    private boolean _bVisible = true;
    private int _iWidth = -1;
    private int _iHeight = -1;
    private EchoInstance _oInstance = null;
    private final List<WindowListener> _oListeners = new ArrayList<WindowListener>();

    public Window() {
        this(null);
    }

    public Window(String title) {
        _stTitle = title;
    }

    public String getTitle() {
        return _stTitle;
    }

    public void setTitle(String title) {
        _stTitle = title;
    }

    public Component getContent() {
        return _oContent;
    }

    public void setContent(Component content) {
        _oContent = content;
    }

    public int getDefaultCloseOperation() {
        return _iDefaultCloseOperation;
    }

    public void setDefaultCloseOperation(int operation) {
        _iDefaultCloseOperation = operation;
    }

    public boolean isVisible() {
        return _bVisible;
    }

    /** Showing a window again fires windowOpened. */
    public void setVisible(boolean b) {
        boolean old = _bVisible;
        _bVisible = b;
        if (b && !old) {
            WindowEvent e = new WindowEvent(this);
            for (WindowListener l : new ArrayList<WindowListener>(_oListeners)) {
                l.windowOpened(e);
            }
        }
    }

    public int getWidth() {
        return _iWidth;
    }

    public void setWidth(int width) {
        _iWidth = width;
    }

    public int getHeight() {
        return _iHeight;
    }

    public void setHeight(int height) {
        _iHeight = height;
    }

    public void addWindowListener(WindowListener l) {
        _oListeners.add(l);
    }

    public void removeWindowListener(WindowListener l) {
        _oListeners.remove(l);
    }

    public EchoInstance getEchoInstance() {
        return _oInstance;
    }

    void setEchoInstance(EchoInstance instance) {
        _oInstance = instance;
    }

    /** Brings the window in front of the user's other windows: it is shown. */
    public void toFront() {
        setVisible(true);
    }

    /**
     * The user closes the window: windowClosing fires, then the default close operation applies;
     * hiding or disposing fires windowClosed, and disposing removes the window from its instance.
     */
    public void userClose() {
        WindowEvent e = new WindowEvent(this);
        for (WindowListener l : new ArrayList<WindowListener>(_oListeners)) {
            l.windowClosing(e);
        }
        if (_iDefaultCloseOperation == DO_NOTHING_ON_CLOSE) {
            return;
        }
        _bVisible = false;
        if (_iDefaultCloseOperation == DISPOSE_ON_CLOSE && _oInstance != null) {
            _oInstance.removeWindow(this);
        }
        for (WindowListener l : new ArrayList<WindowListener>(_oListeners)) {
            l.windowClosed(e);
        }
    }
}
