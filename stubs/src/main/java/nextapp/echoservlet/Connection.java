/*
 * Stand-in for Echo 1 (nextapp.echoservlet), which no registry serves: the servlet that hosts the
 * application instances, and the peer classes that the project's own peers extend. It renders no
 * components to HTML; the element classes only hold what a peer puts into them.
 */
package nextapp.echoservlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.echoservlet.util.ContentType;

/** One request and its response. */
public class Connection {

    private final HttpServletRequest _oRequest;
    private final HttpServletResponse _oResponse;

    public Connection(HttpServletRequest req, HttpServletResponse resp) {
        _oRequest = req;
        _oResponse = resp;
    }

    public HttpServletRequest getRequest() {
        return _oRequest;
    }

    public HttpServletResponse getResponse() {
        return _oResponse;
    }

    public void setContentType(ContentType type) {
        _oResponse.setContentType(type.getMimeType());
    }

    public PrintWriter getWriter() throws IOException {
        return _oResponse.getWriter();
    }
}
