/*
 * Stand-in for Echo 1 (nextapp.echoservlet), which no registry serves: the servlet that hosts the
 * application instances, and the peer classes that the project's own peers extend. It renders no
 * components to HTML; the element classes only hold what a peer puts into them.
 */
package nextapp.echoservlet;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nextapp.echoservlet.html.Element;

/** A page: its styles, scripts and body element. */
public class HtmlDocument {

    private final Connection _oConnection;
    private final Element _oHead = new Element("head");
    private final Element _oBody = new Element("body");
    private final Map<String, String> _oStyles = new LinkedHashMap<String, String>();
    private final List<Service> _oScriptIncludes = new ArrayList<Service>();
    private boolean _bCursorOnNewLine = true;

    private HtmlDocument(Connection conn) {
        _oConnection = conn;
    }

    public static HtmlDocument create(Connection conn) {
        return new HtmlDocument(conn);
    }

    /** Adds a style rule and returns its class name; equal rules share one class. */
    public String addStyle(ComponentStyle style) {
        String rule = style.toString();
        String name = _oStyles.get(rule);
        if (name == null) {
            name = "s" + _oStyles.size();
            _oStyles.put(rule, name);
        }
        return name;
    }

    public boolean isCursorOnNewLine() {
        return _bCursorOnNewLine;
    }

    public void setCursorOnNewLine(boolean b) {
        _bCursorOnNewLine = b;
    }

    public void addScriptInclude(Service service) {
        if (!_oScriptIncludes.contains(service)) {
            _oScriptIncludes.add(service);
        }
    }

    /** Adds a script to the head (0), the start (1) or the end (2) of the body. */
    public void addScript(String script, int where) {
        Element e = new Element("script");
        e.addText(script);
        if (where == 0) {
            _oHead.add(e);
        } else if (where == 1) {
            _oBody.insert(0, e);
        } else {
            _oBody.add(e);
        }
    }

    public Element getBodyElement() {
        return _oBody;
    }

    public void render(PrintWriter pw) {
        pw.print("<html>");
        for (Service s : _oScriptIncludes) {
            Element e = new Element("script");
            e.addAttribute("src", ClientObjects.getServiceUri(_oConnection, s));
            _oHead.insert(0, e);
        }
        if (!_oStyles.isEmpty()) {
            Element style = new Element("style");
            for (Map.Entry<String, String> en : _oStyles.entrySet()) {
                style.addText(en.getKey().replace("%CLASS%", en.getValue()));
            }
            _oHead.add(style);
        }
        _oHead.render(pw);
        _oBody.render(pw);
        pw.print("</html>");
    }
}
