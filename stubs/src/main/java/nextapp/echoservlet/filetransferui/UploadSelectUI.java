/*
 * Stand-in for Echo 1 (nextapp.echoservlet), which no registry serves: the servlet that hosts the
 * application instances, and the peer classes that the project's own peers extend. It renders no
 * components to HTML; the element classes only hold what a peer puts into them.
 */
package nextapp.echoservlet.filetransferui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import nextapp.echo.filetransfer.UploadSelect;
import nextapp.echoservlet.ClientObjects;
import nextapp.echoservlet.ComponentPeer;
import nextapp.echoservlet.Connection;
import nextapp.echoservlet.Id;
import nextapp.echoservlet.RenderingContext;
import nextapp.echoservlet.Service;
import nextapp.echoservlet.html.Element;

/**
 * The peer of an upload select: an iframe holding its form; the form posts the file (field
 * E_upfile) to the receiver, which hands it to the component.
 */
public class UploadSelectUI extends ComponentPeer implements Serializable {

    protected UploadForm form = null;

    private final Service _oReceiver = new Service() {

        private final Id _oId = new Id(UploadSelectUI.this.getId() + "_receiver");

        public Id getId() {
            return _oId;
        }

        public void service(Connection conn) throws IOException {
            String type = conn.getRequest().getContentType();
            int b = type == null ? -1 : type.indexOf("boundary=");
            if (b < 0) {
                throw new IOException("Not a multipart upload");
            }
            byte[] body = readAll(conn.getRequest().getInputStream());
            // ISO-8859-1 maps each byte to one char, so text offsets are byte offsets.
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + type.substring(b + 9).replace("\"", "").trim();
            int start = text.indexOf("name=\"E_upfile\"");
            if (start < 0) {
                throw new IOException("No file field E_upfile in the upload");
            }
            int headerEnd = text.indexOf("\r\n\r\n", start);
            String header = text.substring(start, headerEnd);
            int end = text.indexOf("\r\n" + delimiter, headerEnd);
            String fileName = null;
            int f = header.indexOf("filename=\"");
            if (f >= 0) {
                fileName = header.substring(f + 10, header.indexOf('"', f + 10));
            }
            String contentType = null;
            int c = header.indexOf("Content-Type:");
            if (c >= 0) {
                contentType = header.substring(c + 13).split("\r\n")[0].trim();
            }
            InputStream in = new ByteArrayInputStream(body, headerEnd + 4, end - headerEnd - 4);
            ((UploadSelect) getComponent()).upload(fileName, contentType, in);
            getForm().submitController();
            getForm().service(conn);
        }
    };

    public UploadSelectUI() {
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public UploadForm getForm() {
        if (form == null) {
            form = new UploadForm(this);
        }
        return form;
    }

    /** The service that takes the posted file. */
    public Service getReceiver() {
        return _oReceiver;
    }

    public void render(RenderingContext rc, Element parent) {
        Element iframe = new Element("iframe");
        iframe.addAttribute("src", ClientObjects.getServiceUri(rc.getConnection(), getForm()));
        parent.add(iframe);
    }
}
