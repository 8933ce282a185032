/*
 * Stand-in for Echo 1 (nextapp.echo), which no registry serves: it keeps the properties, children and
 * listeners of the components the admin UI builds, and fires listeners as the framework does. It
 * renders no HTML.
 */
package nextapp.echo;

/** A set of named property values that Component.applyStyle copies onto a component. */
public interface Style {

    boolean hasAttribute(String name);

    Object getAttribute(String name);

    int getIntegerAttribute(String name);
}
