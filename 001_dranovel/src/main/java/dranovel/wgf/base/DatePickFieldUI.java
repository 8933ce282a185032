/*
 * Draws a DatePickField as an HTML input element tagged with the peer's id; register passes the
 * component's class name to the Echo servlet's peer binding loader.
 */
package dranovel.wgf.base;

import nextapp.echoservlet.ComponentPeer;
import nextapp.echoservlet.EchoServer;
import nextapp.echoservlet.RenderingContext;
import nextapp.echoservlet.html.Element;

/**
 * Rendering peer for DatePickField.
 */
public class DatePickFieldUI extends ComponentPeer {

    public void render(RenderingContext rc, Element parent) {
        Element element = new Element("input");
        element.addAttribute("id", getId().toString());
        String text = ((DatePickField) getComponent()).getText();
        // With no text the value attribute is left off, so the input starts blank.
        if (text != null) {
            element.addAttribute("value", text);
        }
        parent.add(element);
    }

    public static void register() {
        EchoServer.loadPeerBindings("dranovel.wgf.base.DatePickField");
    }
}
