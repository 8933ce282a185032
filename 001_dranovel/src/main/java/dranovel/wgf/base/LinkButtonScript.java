package dranovel.wgf.base;

import java.io.IOException;

import nextapp.echoservlet.Connection;
import nextapp.echoservlet.Id;
import nextapp.echoservlet.Service;
import nextapp.echoservlet.util.ContentType;

/**
 * The script that LinkButton's click handler calls: open_win(url, name, features) opens the URL
 * in the named popup window and brings it to the front.
 */
public class LinkButtonScript {

    public static final Service SERVICE_OPEN_WINDOW_SCRIPT = new Service() {

        private final Id _oId = new Id("dranovel.wgf.base.LinkButtonScript");

        public Id getId() {
            return _oId;
        }

        public void service(Connection conn) throws IOException {
            conn.setContentType(ContentType.TEXT_JAVASCRIPT);
            conn.getWriter().println("function open_win(url, name, features) {"
                    + " var w = window.open(url, name, features); if (w) { w.focus(); } return w; }");
        }
    };
}
