/*
 * Stand-in for Echo 1 (nextapp.echoservlet), which no registry serves: the servlet that hosts the
 * application instances, and the peer classes that the project's own peers extend. It renders no
 * components to HTML; the element classes only hold what a peer puts into them.
 */
package nextapp.echoservlet;

/** Addresses of the services the browser requests. */
public class ClientObjects {

    /** The servlet's own URI with the service's id as parameter "serviceId". */
    public static String getServiceUri(Connection conn, Service service) {
        return conn.getRequest().getRequestURI() + "?serviceId=" + service.getId();
    }
}
