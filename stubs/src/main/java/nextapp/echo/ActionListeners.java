/*
 * Stand-in for Echo 1 (nextapp.echo), which no registry serves: it keeps the properties, children and
 * listeners of the components the admin UI builds, and fires listeners as the framework does. It
 * renders no HTML.
 */
package nextapp.echo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import nextapp.echo.event.ActionEvent;
import nextapp.echo.event.ActionListener;

/** The action listeners of one component, fired in the order they were added. */
class ActionListeners implements Serializable {

    private final List<ActionListener> _oListeners = new ArrayList<ActionListener>();

    void add(ActionListener l) {
        _oListeners.add(l);
    }

    void remove(ActionListener l) {
        _oListeners.remove(l);
    }

    void fire(Object source, String command) {
        ActionEvent e = new ActionEvent(source, command);
        for (ActionListener l : new ArrayList<ActionListener>(_oListeners)) {
            l.actionPerformed(e);
        }
    }
}
