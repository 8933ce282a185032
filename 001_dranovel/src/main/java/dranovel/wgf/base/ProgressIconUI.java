/*
 * Draws a ProgressIcon as a span element tagged with the peer's id; register passes the
 * component's class name to the Echo servlet's peer binding loader.
 */
package dranovel.wgf.base;

import nextapp.echoservlet.ComponentPeer;
import nextapp.echoservlet.EchoServer;
import nextapp.echoservlet.RenderingContext;
import nextapp.echoservlet.html.Element;

/**
 * Rendering peer for ProgressIcon.
 */
public class ProgressIconUI extends ComponentPeer {

    public void render(RenderingContext rc, Element parent) {
        Element element = new Element("span");
        element.addAttribute("id", getId().toString());
        String text = ((ProgressIcon) getComponent()).getText();
        // A null text leaves the span without content instead of failing.
        if (text != null) {
            element.addText(text);
        }
        parent.add(element);
    }

    public static void register() {
        EchoServer.loadPeerBindings("dranovel.wgf.base.ProgressIcon");
    }
}
