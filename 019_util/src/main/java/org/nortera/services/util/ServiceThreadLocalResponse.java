package org.nortera.services.util;

import javax.servlet.http.HttpServletResponse;

/**
 * Class ServiceThreadLocalResponse provides a mechanism to store the HTTP Servlet Response
 * associated with the request being processed in the web service's thread. The stored
 * response is inherited by threads created from that thread.
 */
public class ServiceThreadLocalResponse {

    private ServiceThreadLocalResponse() {
    }

    /**
     * Child threads copy the value present when they are created; later setResponse calls here do
     * not reach them.
     */
    private static ThreadLocal servletResponse = new InheritableThreadLocal();

    public static HttpServletResponse getResponse() {
        // Null if nothing was set or inherited on this thread.
        return (HttpServletResponse) servletResponse.get();
    }

    public static void setResponse(HttpServletResponse theResponse) {
        servletResponse.set(theResponse);
    }
}
