/*
 * Stand-in for Echo 1 (nextapp.echo), which no registry serves: it keeps the properties, children and
 * listeners of the components the admin UI builds, and fires listeners as the framework does. It
 * renders no HTML.
 */
package nextapp.echo.event;

import java.util.EventObject;

public class WindowEvent extends EventObject {

    public WindowEvent(Object source) {
        super(source);
    }
}
