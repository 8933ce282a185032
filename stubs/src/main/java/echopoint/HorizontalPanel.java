/*
 * Stand-in for EchoPoint 1 (echopoint), which no registry serves: it keeps the properties, children
 * and listeners of the components the admin UI builds, and fires listeners as the library does. It
 * renders no HTML.
 */
package echopoint;

import nextapp.echo.Panel;

/** A panel that lays out its children side by side. */
public class HorizontalPanel extends Panel {

    private int _iCellSpacing = 0;

    public HorizontalPanel() {
    }

    public int getCellSpacing() {
        return _iCellSpacing;
    }

    public void setCellSpacing(int spacing) {
        _iCellSpacing = spacing;
    }
}
