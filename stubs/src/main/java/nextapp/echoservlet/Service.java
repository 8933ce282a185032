/*
 * Stand-in for Echo 1 (nextapp.echoservlet), which no registry serves: the servlet that hosts the
 * application instances, and the peer classes that the project's own peers extend. It renders no
 * components to HTML; the element classes only hold what a peer puts into them.
 */
package nextapp.echoservlet;

import java.io.IOException;

/** Something the browser requests by id: a script, a form, an upload receiver. */
public interface Service {

    Id getId();

    void service(Connection conn) throws IOException;
}
