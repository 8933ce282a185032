/*
 * Stand-in for Echo 1 (nextapp.echo), which no registry serves: it keeps the properties, children and
 * listeners of the components the admin UI builds, and fires listeners as the framework does. It
 * renders no HTML.
 */
package nextapp.echo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One user's application: the host creates it (EchoServer.newInstance), init() builds its first
 * window, and the screens may open more windows with addWindow.
 */
public abstract class EchoInstance implements Serializable {

    private final List<Window> _oWindows = new ArrayList<Window>();
    private Window _oDefaultWindow = null;

    public EchoInstance() {
    }

    /** Builds the instance's main window. */
    public abstract Window init();

    /** The main window, built by init() on the first call. */
    public Window getDefaultWindow() {
        if (_oDefaultWindow == null) {
            _oDefaultWindow = init();
            addWindow(_oDefaultWindow);
        }
        return _oDefaultWindow;
    }

    public void addWindow(Window window) {
        if (!_oWindows.contains(window)) {
            _oWindows.add(window);
        }
        window.setEchoInstance(this);
    }

    public void removeWindow(Window window) {
        _oWindows.remove(window);
        window.setEchoInstance(null);
    }

    public Window[] getWindows() {
        return _oWindows.toArray(new Window[_oWindows.size()]);
    }
}
