/*
 * Stand-in for Echo 1 (nextapp.echo), which no registry serves: it keeps the properties, children and
 * listeners of the components the admin UI builds, and fires listeners as the framework does. It
 * renders no HTML.
 */
package nextapp.echo;

public class Label extends Component {

    public static final String TEXT_CHANGED_PROPERTY = "text";

    private String _stText = null;

    public Label() {
    }

    public Label(String text) {
        _stText = text;
    }

    public String getText() {
        return _stText;
    }

    public void setText(String text) {
        String old = _stText;
        _stText = text;
        firePropertyChange(TEXT_CHANGED_PROPERTY, old, text);
    }
}
