/*
 * Stand-in for Echo 1 (nextapp.echo), which no registry serves: it keeps the properties, children and
 * listeners of the components the admin UI builds, and fires listeners as the framework does. It
 * renders no HTML.
 */
package nextapp.echo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Radio buttons of which at most one is selected. */
public class ButtonGroup implements Serializable {

    private final List<RadioButton> _oButtons = new ArrayList<RadioButton>();

    public ButtonGroup() {
    }

    public void add(RadioButton button) {
        _oButtons.add(button);
        button.setGroup(this);
        if (button.isSelected()) {
            selected(button);
        }
    }

    void selected(RadioButton button) {
        for (RadioButton b : _oButtons) {
            if (b != button && b.isSelected()) {
                b.setSelected(false);
            }
        }
    }
}
