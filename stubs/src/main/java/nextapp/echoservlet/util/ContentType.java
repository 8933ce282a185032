/*
 * Stand-in for Echo 1 (nextapp.echoservlet), which no registry serves: the servlet that hosts the
 * application instances, and the peer classes that the project's own peers extend. It renders no
 * components to HTML; the element classes only hold what a peer puts into them.
 */
package nextapp.echoservlet.util;

public class ContentType {

    public static final ContentType TEXT_HTML = new ContentType("text/html");
    public static final ContentType TEXT_JAVASCRIPT = new ContentType("text/javascript");

    private final String _stMimeType;

    public ContentType(String mimeType) {
        _stMimeType = mimeType;
    }

    public String getMimeType() {
        return _stMimeType;
    }
}
