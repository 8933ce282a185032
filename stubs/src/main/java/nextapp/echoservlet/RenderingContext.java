/*
 * Stand-in for Echo 1 (nextapp.echoservlet), which no registry serves: the servlet that hosts the
 * application instances, and the peer classes that the project's own peers extend. It renders no
 * components to HTML; the element classes only hold what a peer puts into them.
 */
package nextapp.echoservlet;

/** What a peer renders into: the request and the document. */
public class RenderingContext {

    private final Connection _oConnection;
    private final HtmlDocument _oDocument;

    public RenderingContext(Connection conn, HtmlDocument doc) {
        _oConnection = conn;
        _oDocument = doc;
    }

    public Connection getConnection() {
        return _oConnection;
    }

    public HtmlDocument getDocument() {
        return _oDocument;
    }
}
