/*
 * Draws a PreTagContainer as a pre element tagged with the peer's id, appended to the parent;
 * register passes the component's class name to the peer binding loader.
 */
package dranovel.wgf.base;

import nextapp.echoservlet.ComponentPeer;
import nextapp.echoservlet.EchoServer;
import nextapp.echoservlet.RenderingContext;
import nextapp.echoservlet.html.Element;

/**
 * Rendering peer for PreTagContainer.
 */
public class PreTagContainerUI extends ComponentPeer {

    public void render(RenderingContext rc, Element parent) {
        Element element = new Element("pre");
        element.addAttribute("id", getId().toString());
        parent.add(element);
    }

    public static void register() {
        EchoServer.loadPeerBindings("dranovel.wgf.base.PreTagContainer");
    }
}
