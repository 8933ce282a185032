/*
 * Stand-in for Echo 1 (nextapp.echoservlet), which no registry serves: the servlet that hosts the
 * application instances, and the peer classes that the project's own peers extend. It renders no
 * components to HTML; the element classes only hold what a peer puts into them.
 */
package nextapp.echoservlet.ui;

import nextapp.echoservlet.ComponentPeer;
import nextapp.echoservlet.ContentPaneUI;
import nextapp.echoservlet.RenderingContext;
import nextapp.echoservlet.html.Element;

/** The peer of a button: a click runs its script action. */
public class AbstractButtonUI extends ComponentPeer {

    /** Whether the button was drawn enabled, so that it takes clicks. */
    protected boolean renderedActive = false;

    public AbstractButtonUI() {
    }

    public boolean isRenderedActive() {
        return renderedActive;
    }

    /** The script a click runs: it sends the button's action to the server. */
    public String getScriptAction(RenderingContext rc) {
        rc.getDocument().addScriptInclude(ContentPaneUI.SERVICE_CONTENT_PANE_SCRIPT);
        return ContentPaneUI.getScriptSetAction("'" + getId() + "'", "'click'");
    }

    public void render(RenderingContext rc, Element parent) {
        renderedActive = getComponent().isEnabled();
        parent.add(ButtonRenderer.getElement(rc, this));
    }
}
