/*
 * Stand-in for the Echo 1 File Transfer library (nextapp.echo.filetransfer), which no registry serves:
 * it keeps the properties and listeners of the upload and download components and fires the
 * listeners as the library does. It renders no HTML.
 */
package nextapp.echo.filetransfer.event;

import java.io.InputStream;
import java.util.EventObject;

public class UploadEvent extends EventObject {

    private final String _stFileName;
    private final String _stContentType;
    private final transient InputStream _oIn;

    public UploadEvent(Object source, String fileName, String contentType, InputStream in) {
        super(source);
        _stFileName = fileName;
        _stContentType = contentType;
        _oIn = in;
    }

    /** The name as the browser sends it (some send the whole client path). */
    public String getFileName() {
        return _stFileName;
    }

    public String getContentType() {
        return _stContentType;
    }

    public InputStream getInputStream() {
        return _oIn;
    }
}
