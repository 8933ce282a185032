/*
 * Stand-in for Echo 1 (nextapp.echoservlet), which no registry serves: the servlet that hosts the
 * application instances, and the peer classes that the project's own peers extend. It renders no
 * components to HTML; the element classes only hold what a peer puts into them.
 */
package nextapp.echoservlet.html;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An element of a page: its name, attributes and content (elements and text). */
public class Element {

    private final String _stName;
    private final boolean _bClosingTag;
    private final Map<String, String> _oAttributes = new LinkedHashMap<String, String>();
    private final List<Object> _oContent = new ArrayList<Object>();
    private boolean _bWhitespaceRelevant = false;

    public Element(String name) {
        this(name, true);
    }

    /** An element without a closing tag (img, input) holds no content. */
    public Element(String name, boolean closingTag) {
        _stName = name;
        _bClosingTag = closingTag;
    }

    public String getName() {
        return _stName;
    }

    public void add(Element e) {
        _oContent.add(e);
    }

    public void insert(int index, Element e) {
        _oContent.add(index, e);
    }

    public void addText(String text) {
        _oContent.add(text);
    }

    public void addAttribute(String name, String value) {
        _oAttributes.put(name, value);
    }

    public void addAttribute(String name, int value) {
        _oAttributes.put(name, Integer.toString(value));
    }

    /** An attribute without a value. */
    public void addAttribute(String name) {
        _oAttributes.put(name, null);
    }

    public String getAttribute(String name) {
        return _oAttributes.get(name);
    }

    public boolean isWhitespaceRelevant() {
        return _bWhitespaceRelevant;
    }

    public void setWhitespaceRelevant(boolean b) {
        _bWhitespaceRelevant = b;
    }

    public List<Object> getContent() {
        return _oContent;
    }

    public void render(PrintWriter pw) {
        pw.print('<');
        pw.print(_stName);
        for (Map.Entry<String, String> a : _oAttributes.entrySet()) {
            pw.print(' ');
            pw.print(a.getKey());
            if (a.getValue() != null) {
                pw.print("=\"" + Html.encode(a.getValue()) + '"');
            }
        }
        pw.print('>');
        if (!_bClosingTag) {
            return;
        }
        boolean script = _stName.equals("script") || _stName.equals("style");
        for (Object o : _oContent) {
            if (o instanceof Element) {
                ((Element) o).render(pw);
            } else {
                pw.print(script ? o.toString() : Html.encode(o.toString()));
            }
        }
        pw.print("</" + _stName + '>');
    }
}
