/*
 * Stand-in for Echo 1 (nextapp.echo), which no registry serves: it keeps the properties, children and
 * listeners of the components the admin UI builds, and fires listeners as the framework does. It
 * renders no HTML.
 */
package nextapp.echo;

/** A multi-line text field. */
public class TextArea extends TextField {

    private int _iRows = -1;

    public TextArea() {
    }

    public TextArea(int columns, int rows) {
        super(columns);
        _iRows = rows;
    }

    public int getRows() {
        return _iRows;
    }

    public void setRows(int rows) {
        _iRows = rows;
    }
}
