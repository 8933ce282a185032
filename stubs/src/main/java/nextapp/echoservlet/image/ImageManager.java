/*
 * Stand-in for Echo 1 (nextapp.echoservlet), which no registry serves: the servlet that hosts the
 * application instances, and the peer classes that the project's own peers extend. It renders no
 * components to HTML; the element classes only hold what a peer puts into them.
 */
package nextapp.echoservlet.image;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import nextapp.echo.HttpImageReference;
import nextapp.echo.ImageReference;
import nextapp.echoservlet.ClientObjects;
import nextapp.echoservlet.Connection;
import nextapp.echoservlet.ComponentPeer;

/** The images of one peer, by key, and the URIs the browser loads them from. */
public class ImageManager implements Serializable {

    private final ComponentPeer _oPeer;
    private final Map<String, ImageReference> _oImages = new HashMap<String, ImageReference>();

    public ImageManager(ComponentPeer peer) {
        _oPeer = peer;
    }

    /** A null image removes the key. */
    public void setImage(String key, ImageReference image) {
        if (image == null) {
            _oImages.remove(key);
        } else {
            _oImages.put(key, image);
        }
    }

    public ImageReference getImage(String key) {
        return _oImages.get(key);
    }

    /** An HTTP image's own URI; any other image is served by the peer's URI, or null without image. */
    public String getImageUri(Connection conn, String key) {
        ImageReference image = _oImages.get(key);
        if (image == null) {
            return null;
        } else if (image instanceof HttpImageReference) {
            return ((HttpImageReference) image).getUri();
        }
        return conn.getRequest().getRequestURI() + "?serviceId=" + _oPeer.getId() + "&image=" + key;
    }
}
