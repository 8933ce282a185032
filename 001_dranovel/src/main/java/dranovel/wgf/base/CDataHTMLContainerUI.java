/*
 * Draws a CDataHTMLContainer into the page as a div element tagged with the peer's id, appended to
 * the parent; register passes the component's class name to the Echo servlet's peer binding
 * loader.
 */
package dranovel.wgf.base;

import nextapp.echoservlet.ComponentPeer;
import nextapp.echoservlet.EchoServer;
import nextapp.echoservlet.RenderingContext;
import nextapp.echoservlet.html.Element;

/**
 * Rendering peer for CDataHTMLContainer.
 */
public class CDataHTMLContainerUI extends ComponentPeer {

    public void render(RenderingContext rc, Element parent) {
        Element element = new Element("div");
        element.addAttribute("id", getId().toString());
        parent.add(element);
    }

    public static void register() {
        EchoServer.loadPeerBindings("dranovel.wgf.base.CDataHTMLContainer");
    }
}
