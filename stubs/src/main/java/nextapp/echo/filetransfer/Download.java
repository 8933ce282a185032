/*
 * Stand-in for the Echo 1 File Transfer library (nextapp.echo.filetransfer), which no registry serves:
 * it keeps the properties and listeners of the upload and download components and fires the
 * listeners as the library does. It renders no HTML.
 */
package nextapp.echo.filetransfer;

import nextapp.echo.Component;

/** Added to a container, it offers its provider's content to the browser once. */
public class Download extends Component {

    private final DownloadProvider _oProvider;
    private final boolean _bActive;

    public Download(DownloadProvider provider, boolean active) {
        _oProvider = provider;
        _bActive = active;
    }

    public DownloadProvider getProvider() {
        return _oProvider;
    }

    public boolean isActive() {
        return _bActive;
    }
}
