/*
 * Stand-in for the Echo 1 File Transfer library (nextapp.echo.filetransfer), which no registry serves:
 * it keeps the properties and listeners of the upload and download components and fires the
 * listeners as the library does. It renders no HTML.
 */
package nextapp.echo.filetransfer;

import java.io.InputStream;

import nextapp.echo.Component;
import nextapp.echo.filetransfer.event.UploadEvent;
import nextapp.echo.filetransfer.event.UploadListener;

/** A file chooser; a file that arrives (upload) is handed to the upload listener. */
public class UploadSelect extends Component {

    private UploadListener _oUploadListener = null;
    private boolean _bSendButtonDisplayed = true;
    private String _stEnabledSendButtonText = "Send";
    private String _stDisabledSendButtonText = "Sending...";
    private boolean _bActive = true;
    private int _iWidth = -1;
    private int _iHeight = -1;

    public UploadSelect() {
    }

    public UploadListener getUploadListener() {
        return _oUploadListener;
    }

    public void setUploadListener(UploadListener l) {
        _oUploadListener = l;
    }

    public boolean isSendButtonDisplayed() {
        return _bSendButtonDisplayed;
    }

    public void setSendButtonDisplayed(boolean b) {
        _bSendButtonDisplayed = b;
    }

    public String getEnabledSendButtonText() {
        return _stEnabledSendButtonText;
    }

    public String getDisabledSendButtonText() {
        return _stDisabledSendButtonText;
    }

    public boolean isActive() {
        return _bActive;
    }

    public void setActive(boolean b) {
        _bActive = b;
    }

    public int getWidth() {
        return _iWidth;
    }

    public void setWidth(int width) {
        _iWidth = width;
    }

    public int getHeight() {
        return _iHeight;
    }

    public void setHeight(int height) {
        _iHeight = height;
    }

    /**
     * A file arrives from the browser. An inactive select refuses it (invalidFileUpload), an
     * active one hands it to fileUpload.
     */
    public void upload(String fileName, String contentType, InputStream in) {
        if (_oUploadListener == null) {
            return;
        }
        UploadEvent e = new UploadEvent(this, fileName, contentType, in);
        if (_bActive && isEnabled()) {
            _oUploadListener.fileUpload(e);
        } else {
            _oUploadListener.invalidFileUpload(e);
        }
    }
}
