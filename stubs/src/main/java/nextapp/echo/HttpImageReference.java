/*
 * Stand-in for Echo 1 (nextapp.echo), which no registry serves: it keeps the properties, children and
 * listeners of the components the admin UI builds, and fires listeners as the framework does. It
 * renders no HTML.
 */
package nextapp.echo;

/** An image that the browser fetches from a URI. */
public class HttpImageReference extends ImageReference {

    private final String _stUri;
    private final int _iWidth;
    private final int _iHeight;

    public HttpImageReference(String uri, int width, int height) {
        _stUri = uri;
        _iWidth = width;
        _iHeight = height;
    }

    public String getUri() {
        return _stUri;
    }

    public int getWidth() {
        return _iWidth;
    }

    public int getHeight() {
        return _iHeight;
    }
}
