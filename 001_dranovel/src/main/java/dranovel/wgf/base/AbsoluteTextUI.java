/*
 * Turns an AbsoluteText into a div that carries the peer's id and the label's text, and loads the
 * peer bindings for that component class through EchoServer.
 */
package dranovel.wgf.base;

import nextapp.echoservlet.ComponentPeer;
import nextapp.echoservlet.EchoServer;
import nextapp.echoservlet.RenderingContext;
import nextapp.echoservlet.html.Element;

/**
 * Rendering peer for AbsoluteText.
 */
public class AbsoluteTextUI extends ComponentPeer {

    public void render(RenderingContext rc, Element parent) {
        Element element = new Element("div");
        element.addAttribute("id", getId().toString());
        String text = ((AbsoluteText) getComponent()).getText();
        // Null text leaves an empty div, which is still added with its id.
        if (text != null) {
            element.addText(text);
        }
        parent.add(element);
    }

    public static void register() {
        EchoServer.loadPeerBindings("dranovel.wgf.base.AbsoluteText");
    }
}
