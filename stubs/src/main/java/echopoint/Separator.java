/*
 * Stand-in for EchoPoint 1 (echopoint), which no registry serves: it keeps the properties, children
 * and listeners of the components the admin UI builds, and fires listeners as the library does. It
 * renders no HTML.
 */
package echopoint;

import nextapp.echo.Component;

/** A horizontal rule. */
public class Separator extends Component {

    private final int _iSize;

    public Separator() {
        _iSize = 1;
    }

    public int getSize() {
        return _iSize;
    }
}
