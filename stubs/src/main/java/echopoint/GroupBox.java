/*
 * Stand-in for EchoPoint 1 (echopoint), which no registry serves: it keeps the properties, children
 * and listeners of the components the admin UI builds, and fires listeners as the library does. It
 * renders no HTML.
 */
package echopoint;

import nextapp.echo.Panel;

/** A panel drawn with a border and a title. */
public class GroupBox extends Panel {

    private String _stTitle = null;

    public GroupBox() {
    }

    public String getTitle() {
        return _stTitle;
    }

    public void setTitle(String title) {
        String old = _stTitle;
        _stTitle = title;
        firePropertyChange("title", old, title);
    }
}
