/*
 * Stand-in for Echo 1 (nextapp.echo), which no registry serves: it keeps the properties, children and
 * listeners of the components the admin UI builds, and fires listeners as the framework does. It
 * renders no HTML.
 */
package nextapp.echo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DefaultSelectFieldModel implements SelectFieldModel, Serializable {

    private final List<Object> _oItems;

    public DefaultSelectFieldModel(Object[] items) {
        _oItems = new ArrayList<Object>(Arrays.asList(items));
    }

    public int size() {
        return _oItems.size();
    }

    public Object get(int index) {
        return _oItems.get(index);
    }

    public int indexOf(Object item) {
        return _oItems.indexOf(item);
    }

    public void remove(Object item) {
        _oItems.remove(item);
    }
}
