/*
 * Stand-in for Echo 1 (nextapp.echoservlet), which no registry serves: the servlet that hosts the
 * application instances, and the peer classes that the project's own peers extend. It renders no
 * components to HTML; the element classes only hold what a peer puts into them.
 */
package nextapp.echoservlet;

import java.io.IOException;

import nextapp.echoservlet.util.ContentType;

/** The content pane's script: it sends an action of a component to the server. */
public class ContentPaneUI {

    public static final Service SERVICE_CONTENT_PANE_SCRIPT = new Service() {

        private final Id _oId = new Id("Echo.ContentPane");

        public Id getId() {
            return _oId;
        }

        public void service(Connection conn) throws IOException {
            conn.setContentType(ContentType.TEXT_JAVASCRIPT);
            conn.getWriter().println("function E_setAction(id, action) {"
                    + " parent.E_action = id + ':' + action; parent.document.forms[0].submit(); }");
        }
    };

    /** The script call that sends the action of the component with the given id. */
    public static String getScriptSetAction(String idJsExpr, String actionJsExpr) {
        return "E_setAction(" + idJsExpr + ", " + actionJsExpr + ");";
    }
}
