/*
 * Renders an upload selector as an iframe whose page is served by a lazily built MyUploadForm.
 * render sizes the iframe from the MyUploadSelect component and points it at the form's service
 * URI, so getForm must produce the same form for each call. register binds this peer to
 * MyUploadSelect by class name.
 */
package dranovel.wgf.base;

import nextapp.echoservlet.ClientObjects;
import nextapp.echoservlet.ComponentStyle;
import nextapp.echoservlet.EchoServer;
import nextapp.echoservlet.RenderingContext;
import nextapp.echoservlet.filetransferui.UploadForm;
import nextapp.echoservlet.filetransferui.UploadSelectUI;
import nextapp.echoservlet.html.Element;

public class MyUploadSelectUI extends UploadSelectUI{

	private static final long serialVersionUID = 1L;


    public MyUploadSelectUI() {
        super();
        // Clearing the inherited form makes the first getForm call build a MyUploadForm in its
        // place.
        form = null;
    }

    /**
     * @see nextapp.echoservlet.filetransferui.UploadSelectUI#getForm()
     */
    public UploadForm getForm() {
        if (form == null) {
            // Built once and kept, so each later render links to the same form service.
            form = new MyUploadForm(this);
        }
        return form;
    }

    /**
     * @see nextapp.echoservlet.ComponentPeer#render(RenderingContext, Element)
     */
    @Override
    public void render(RenderingContext rc, Element parent) {
        MyUploadSelect uploadSelect = (MyUploadSelect) getComponent();
        ComponentStyle.forComponent(this, true);
        Element iframe = new Element("iframe");
        iframe.setWhitespaceRelevant(true);
        // A width or height of zero or less adds no attribute.
        int width = uploadSelect.getWidth();
        if (width > 0) {
            iframe.addAttribute("width", width);
        }
        int height = uploadSelect.getHeight();
        if (height > 0) {
            iframe.addAttribute("height", height);
        }
        iframe.addAttribute("frameBorder", "0");
        iframe.addAttribute("seamless");
        iframe.addAttribute("scrolling", "no");
        iframe.addAttribute("src", ClientObjects.getServiceUri(rc.getConnection(), getForm()));
        parent.add(iframe);
        rc.getDocument().setCursorOnNewLine(false);
    }

    /**
     * Loads the peer bindings for <code>MyUploadSelect</code>.
     */
    public static void register() {
        EchoServer.loadPeerBindings("dranovel.wgf.base.MyUploadSelect");
    }
}
