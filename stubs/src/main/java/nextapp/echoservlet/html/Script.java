/*
 * Stand-in for Echo 1 (nextapp.echoservlet), which no registry serves: the servlet that hosts the
 * application instances, and the peer classes that the project's own peers extend. It renders no
 * components to HTML; the element classes only hold what a peer puts into them.
 */
package nextapp.echoservlet.html;

/** Lines of a script, each with its indent level. */
public class Script {

    private final StringBuilder _oText = new StringBuilder();

    public Script() {
    }

    public void add(int indent, String line) {
        for (int i = 0; i < indent; i++) {
            _oText.append("    ");
        }
        _oText.append(line).append('\n');
    }

    /** Escapes a text for use inside a double-quoted script string. */
    public static String encodeQuotedString(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\u003c"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    public String toString() {
        return _oText.toString();
    }
}
