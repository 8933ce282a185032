/*
 * Stand-in for the Echo 1 File Transfer library (nextapp.echo.filetransfer), which no registry serves:
 * it keeps the properties and listeners of the upload and download components and fires the
 * listeners as the library does. It renders no HTML.
 */
package nextapp.echo.filetransfer.event;

import java.util.EventListener;

public interface UploadListener extends EventListener {

    void fileUpload(UploadEvent e);

    void invalidFileUpload(UploadEvent e);
}
