/*
 * Wraps one file path; the framework asks for type, name and size, then calls writeFile to stream
 * the bytes.
 */
package dranovel.jobserver.webapp.editor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import nextapp.echo.filetransfer.DownloadProvider;

/**
 * Offers a file of the server for download, under its own name and the given content type.
 */
public class JSDownloadProvider implements DownloadProvider
{
    private File _oFile = null;
    private String _stContentType = null;

    public JSDownloadProvider(String stFullPath, String stContentType)
    {
        _oFile = new File(stFullPath);
        _stContentType = stContentType;
    }

    public String getContentType()
    {
        return _stContentType;
    }

    public String getFileName()
    {
        // Name only, without folders, so the download carries the file's own name.
        return _oFile.getName();
    }

    public int getSize()
    {
        return (int) _oFile.length();
    }

    public void writeFile(OutputStream oOut) throws IOException
    {
        // The input is closed in finally even when a read or write fails; the output stream
        // belongs to the caller and stays open.
        InputStream oIn = new FileInputStream(_oFile);
        try
        {
            // Copies in 8192-byte chunks and writes only the bytes each read returned.
            byte[] arBuf = new byte[8192];
            int iRead;
            while ((iRead = oIn.read(arBuf)) != -1)
            {
                oOut.write(arBuf, 0, iRead);
            }
        }
        finally
        {
            oIn.close();
        }
    }
}
