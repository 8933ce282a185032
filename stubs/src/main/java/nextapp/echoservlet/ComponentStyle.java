/*
 * Stand-in for Echo 1 (nextapp.echoservlet), which no registry serves: the servlet that hosts the
 * application instances, and the peer classes that the project's own peers extend. It renders no
 * components to HTML; the element classes only hold what a peer puts into them.
 */
package nextapp.echoservlet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nextapp.echo.Component;
import nextapp.echo.Font;

/** The CSS properties of a component, as one style rule for the element types added. */
public class ComponentStyle {

    /** Flag bits of properties left out: the foreground, the background, the font. */
    public static final int NO_FOREGROUND = 1;
    public static final int NO_BACKGROUND = 2;
    public static final int NO_FONT = 4;

    private final Map<String, String> _oAttributes = new LinkedHashMap<String, String>();
    private final List<String> _oElementTypes = new ArrayList<String>();

    public static ComponentStyle forComponent(ComponentPeer peer) {
        return forComponent(peer, 0);
    }

    /** With inherit true the font is left to the parent. */
    public static ComponentStyle forComponent(ComponentPeer peer, boolean inherit) {
        return forComponent(peer, inherit ? NO_FONT : 0);
    }

    public static ComponentStyle forComponent(ComponentPeer peer, int flags) {
        ComponentStyle style = new ComponentStyle();
        Component c = peer.getComponent();
        if ((flags & NO_FOREGROUND) == 0 && c.getForeground() != null) {
            style.addAttribute("color", c.getForeground().toString());
        }
        if ((flags & NO_BACKGROUND) == 0 && c.getBackground() != null) {
            style.addAttribute("background-color", c.getBackground().toString());
        }
        if ((flags & NO_FONT) == 0 && c.getFont() != null) {
            Font f = c.getFont();
            style.addAttribute("font-family", String.join(",", f.getTypeface()));
            style.addAttribute("font-size", f.getSize() + "pt");
            if ((f.getStyle() & Font.BOLD) != 0) {
                style.addAttribute("font-weight", "bold");
            }
            if ((f.getStyle() & Font.ITALIC) != 0) {
                style.addAttribute("font-style", "italic");
            }
            if ((f.getStyle() & Font.UNDERLINE) != 0) {
                style.addAttribute("text-decoration", "underline");
            }
        }
        return style;
    }

    public void addAttribute(String name, String value) {
        _oAttributes.put(name, value);
    }

    public boolean hasAttributes() {
        return !_oAttributes.isEmpty();
    }

    public void addElementType(String type) {
        _oElementTypes.add(type);
    }

    /** The rule, with %CLASS% where the document puts the class name. */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (_oElementTypes.isEmpty()) {
            sb.append(".%CLASS%");
        }
        for (int i = 0; i < _oElementTypes.size(); i++) {
            sb.append(i == 0 ? "" : ",").append(_oElementTypes.get(i)).append(".%CLASS%");
        }
        sb.append('{');
        for (Map.Entry<String, String> e : _oAttributes.entrySet()) {
            sb.append(e.getKey()).append(':').append(e.getValue()).append(';');
        }
        return sb.append('}').toString();
    }
}
