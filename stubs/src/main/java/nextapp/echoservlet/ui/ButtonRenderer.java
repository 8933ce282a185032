/*
 * Stand-in for Echo 1 (nextapp.echoservlet), which no registry serves: the servlet that hosts the
 * application instances, and the peer classes that the project's own peers extend. It renders no
 * components to HTML; the element classes only hold what a peer puts into them.
 */
package nextapp.echoservlet.ui;

import nextapp.echo.AbstractButton;
import nextapp.echoservlet.RenderingContext;
import nextapp.echoservlet.html.Element;

/** Builds a button's element: its text, with the peer's script action on click when active. */
public class ButtonRenderer {

    public static Element getElement(RenderingContext rc, AbstractButtonUI peer) {
        AbstractButton button = (AbstractButton) peer.getComponent();
        Element e = new Element("span");
        e.addAttribute("id", peer.getId().toString());
        if (button.getToolTipText() != null) {
            e.addAttribute("title", button.getToolTipText());
        }
        if (peer.isRenderedActive()) {
            String action = peer.getScriptAction(rc);
            if (action != null) {
                e.addAttribute("onclick", action);
            }
        }
        if (button.getText() != null) {
            e.addText(button.getText());
        }
        return e;
    }
}
