/*
 * Stand-in for Echo 1 (nextapp.echoservlet), which no registry serves: the servlet that hosts the
 * application instances, and the peer classes that the project's own peers extend. It renders no
 * components to HTML; the element classes only hold what a peer puts into them.
 */
package nextapp.echoservlet;

import java.io.Serializable;

public class Id implements Serializable {

    private final String _stId;

    public Id(String id) {
        _stId = id;
    }

    public String toString() {
        return _stId;
    }

    public boolean equals(Object o) {
        return o instanceof Id && ((Id) o)._stId.equals(_stId);
    }

    public int hashCode() {
        return _stId.hashCode();
    }
}
