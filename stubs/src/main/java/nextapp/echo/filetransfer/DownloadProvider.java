/*
 * Stand-in for the Echo 1 File Transfer library (nextapp.echo.filetransfer), which no registry serves:
 * it keeps the properties and listeners of the upload and download components and fires the
 * listeners as the library does. It renders no HTML.
 */
package nextapp.echo.filetransfer;

import java.io.IOException;
import java.io.OutputStream;

/** The content of a download. */
public interface DownloadProvider {

    String getContentType();

    String getFileName();

    int getSize();

    void writeFile(OutputStream out) throws IOException;
}
