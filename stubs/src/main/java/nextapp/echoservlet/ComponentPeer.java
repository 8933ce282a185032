/*
 * Stand-in for Echo 1 (nextapp.echoservlet), which no registry serves: the servlet that hosts the
 * application instances, and the peer classes that the project's own peers extend. It renders no
 * components to HTML; the element classes only hold what a peer puts into them.
 */
package nextapp.echoservlet;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

import nextapp.echo.Component;
import nextapp.echoservlet.html.Element;

/** The server-side peer of a component: it puts the component into the page's element tree. */
public abstract class ComponentPeer implements Serializable {

    private static final AtomicLong _oNextId = new AtomicLong();

    private final Id _oId = new Id("E_" + _oNextId.incrementAndGet());
    private Component _oComponent = null;
    private boolean _bRegistered = false;
    private boolean _bRedrawNeeded = true;

    public ComponentPeer() {
    }

    /** Attaches the peer to its component, then calls registered(). */
    public void register(Component c) {
        _oComponent = c;
        _bRegistered = true;
        registered();
    }

    /** Calls unregistered(), then detaches the peer. */
    public void unregister() {
        unregistered();
        _bRegistered = false;
    }

    public Component getComponent() {
        return _oComponent;
    }

    public Id getId() {
        return _oId;
    }

    public boolean isRegistered() {
        return _bRegistered;
    }

    /** Marks the component to be drawn again at the next answer to the browser. */
    public void redraw() {
        _bRedrawNeeded = true;
    }

    public boolean isRedrawNeeded() {
        return _bRedrawNeeded;
    }

    /** Told once the peer is attached; a peer adds its listeners here. */
    public void registered() {
        _bRedrawNeeded = true;
    }

    /** Told before the peer is detached; a peer removes its listeners here. */
    public void unregistered() {
        _bRedrawNeeded = false;
    }

    public abstract void render(RenderingContext rc, Element parent);
}
