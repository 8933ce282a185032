/*
 * Stand-in for Echo 1 (nextapp.echo), which no registry serves: it keeps the properties, children and
 * listeners of the components the admin UI builds, and fires listeners as the framework does. It
 * renders no HTML.
 */
package nextapp.echo;

import java.io.Serializable;

/** An image shown by a component; a size of -1 leaves it to the browser. */
public abstract class ImageReference implements Serializable {

    public abstract int getWidth();

    public abstract int getHeight();
}
