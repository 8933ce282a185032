/*
 * Stand-in for Echo 1 (nextapp.echoservlet), which no registry serves: the servlet that hosts the
 * application instances, and the peer classes that the project's own peers extend. It renders no
 * components to HTML; the element classes only hold what a peer puts into them.
 */
package nextapp.echoservlet;

/** A service that also takes an action sent from the browser. */
public interface Action extends Service {

    void clientAction(String parameter);
}
