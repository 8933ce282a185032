/*
 * Stand-in for Echo 1 (nextapp.echoservlet), which no registry serves: the servlet that hosts the
 * application instances, and the peer classes that the project's own peers extend. It renders no
 * components to HTML; the element classes only hold what a peer puts into them.
 */
package nextapp.echoservlet;

import nextapp.echoservlet.html.Element;

/** An empty element of a fixed size. */
public class LayoutStrut {

    public static Element createElement(Connection conn, int width, int height) {
        Element e = new Element("div");
        e.addAttribute("style", "width:" + width + "px;height:" + height + "px");
        return e;
    }
}
