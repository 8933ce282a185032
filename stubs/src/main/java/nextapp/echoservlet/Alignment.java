/*
 * Stand-in for Echo 1 (nextapp.echoservlet), which no registry serves: the servlet that hosts the
 * application instances, and the peer classes that the project's own peers extend. It renders no
 * components to HTML; the element classes only hold what a peer puts into them.
 */
package nextapp.echoservlet;

/** A peer that tells its parent how to align its cell. */
public interface Alignment {

    int getHorizontalAlignment();

    int getVerticalAlignment();
}
