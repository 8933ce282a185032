/*
 * Renders a ServerSideGWTCustomizer as an iframe and redraws it when the component reports a
 * property change. registered adds this peer as the component's listener and unregistered removes
 * it, so each redraw only occurs between those two calls. register binds this peer to the
 * component class.
 */
package dranovel.wgf.base;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import nextapp.echoservlet.ComponentPeer;
import nextapp.echoservlet.EchoServer;
import nextapp.echoservlet.RenderingContext;
import nextapp.echoservlet.html.Element;

public class ServerSideGWTCustomizerUI extends ComponentPeer implements PropertyChangeListener {

    public ServerSideGWTCustomizerUI() {
    }

    public void propertyChange(PropertyChangeEvent event) {
        // Any change event redraws, whichever property changed.
        redraw();
    }

    public static void register() {
        EchoServer.loadPeerBindings("dranovel.wgf.base.ServerSideGWTCustomizer");
    }

    public void registered() {
        getComponent().addPropertyChangeListener(this);
    }

    public void render(RenderingContext rc, Element parent) {
        ServerSideGWTCustomizer windowPaneComp = (ServerSideGWTCustomizer) getComponent();

        Element iframe = new Element("iframe");
        // Name, src and frameborder are always written. The other attributes appear only when the
        // component's value is non-null.
        iframe.addAttribute("name", windowPaneComp.getGwtIFrameName());
        iframe.addAttribute("src", windowPaneComp.getFrameSrc());
        iframe.addAttribute("frameborder", "0");
        if (windowPaneComp.getWidth() != null) {
            iframe.addAttribute("width", windowPaneComp.getWidth());
        }
        if (windowPaneComp.getHeight() != null) {
            iframe.addAttribute("height", windowPaneComp.getHeight());
        }
        if (windowPaneComp.getScrolling() != null) {
            iframe.addAttribute("scrolling", windowPaneComp.getScrolling());
        }
        // The overflow style is built twice, once for the test and once for the attribute value.
        if (windowPaneComp.getIframeOverflowStyle() != null) {
            iframe.addAttribute("style", windowPaneComp.getIframeOverflowStyle());
        }
        // Zero margins make the framed page start at the iframe's edge.
        iframe.addAttribute("marginheight", "0");
        iframe.addAttribute("marginwidth", "0");
        parent.add(iframe);
    }

    public void unregistered() {
        getComponent().removePropertyChangeListener(this);
    }
}
