/*
 * Stand-in for Echo 1 (nextapp.echoservlet), which no registry serves: the servlet that hosts the
 * application instances, and the peer classes that the project's own peers extend. It renders no
 * components to HTML; the element classes only hold what a peer puts into them.
 */
package nextapp.echoservlet.html;

/** A script element holding scripts. */
public class ScriptElement extends Element {

    public ScriptElement() {
        super("script");
    }

    public void add(Script script) {
        addText(script.toString());
    }
}
