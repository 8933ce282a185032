package org.nortera.services.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Class ServiceThreadLocalRequest provides a mechanism to store the HTTP Servlet Request
 * associated with the request being processed in the web service's thread. The stored
 * request is inherited by threads created from that thread.
 */
public class ServiceThreadLocalRequest {

    private ServiceThreadLocalRequest() {
    }

    /**
     * Child threads copy the value present when they are created; later setRequest calls here do
     * not reach them.
     */
    private static ThreadLocal servletRequest = new InheritableThreadLocal();

    public static HttpServletRequest getRequest() {
        // Null if nothing was set or inherited on this thread.
        return (HttpServletRequest) servletRequest.get();
    }

    public static void setRequest(HttpServletRequest theRequest) {
        servletRequest.set(theRequest);
    }
}
