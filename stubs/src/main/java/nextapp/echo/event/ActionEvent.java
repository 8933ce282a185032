/*
 * Stand-in for Echo 1 (nextapp.echo), which no registry serves: it keeps the properties, children and
 * listeners of the components the admin UI builds, and fires listeners as the framework does. It
 * renders no HTML.
 */
package nextapp.echo.event;

import java.util.EventObject;

public class ActionEvent extends EventObject {

    private final String _stCommand;

    public ActionEvent(Object source, String command) {
        super(source);
        _stCommand = command;
    }

    public String getActionCommand() {
        return _stCommand;
    }
}
