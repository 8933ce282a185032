/*
 * Stand-in for Echo 1 (nextapp.echoservlet), which no registry serves: the servlet that hosts the
 * application instances, and the peer classes that the project's own peers extend. It renders no
 * components to HTML; the element classes only hold what a peer puts into them.
 */
package nextapp.echoservlet.filetransferui;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;

import nextapp.echoservlet.Action;
import nextapp.echoservlet.ClientObjects;
import nextapp.echoservlet.Connection;
import nextapp.echoservlet.HtmlDocument;
import nextapp.echoservlet.Id;
import nextapp.echoservlet.html.Element;
import nextapp.echoservlet.util.ContentType;

/** The form page of an upload select: a file field that posts to the peer's receiver. */
public class UploadForm implements Action, Serializable {

    private final UploadSelectUI _oPeer;
    private final Id _oId;
    private boolean _bSubmitController = false;

    public UploadForm(UploadSelectUI peer) {
        _oPeer = peer;
        _oId = new Id(peer.getId() + "_form");
    }

    public Id getId() {
        return _oId;
    }

    /** An action from the page clears the pending notice of a received file. */
    public void clientAction(String parameter) {
        _bSubmitController = false;
    }

    /** Called once a file has arrived: the next page tells the application. */
    public void submitController() {
        _bSubmitController = true;
    }

    public boolean isSubmitController() {
        return _bSubmitController;
    }

    public void service(Connection conn) throws IOException {
        HtmlDocument doc = HtmlDocument.create(conn);
        Element form = new Element("form");
        form.addAttribute("method", "POST");
        form.addAttribute("enctype", "multipart/form-data");
        form.addAttribute("action", ClientObjects.getServiceUri(conn, _oPeer.getReceiver()));
        Element field = new Element("input", false);
        field.addAttribute("type", "file");
        field.addAttribute("name", "E_upfile");
        form.add(field);
        doc.getBodyElement().add(form);
        conn.setContentType(ContentType.TEXT_HTML);
        PrintWriter pw = conn.getWriter();
        doc.render(pw);
        pw.flush();
    }
}
