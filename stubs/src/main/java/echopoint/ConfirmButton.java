/*
 * Stand-in for EchoPoint 1 (echopoint), which no registry serves: it keeps the properties, children
 * and listeners of the components the admin UI builds, and fires listeners as the library does. It
 * renders no HTML.
 */
package echopoint;

/**
 * A button that asks the user to confirm its message first; doAction() is the confirmed click,
 * cancel() the refused one, which fires nothing.
 */
public class ConfirmButton extends PushButton {

    private String _stMessage = null;
    private boolean _bCancelled = false;

    public ConfirmButton() {
    }

    public ConfirmButton(String text) {
        super(text);
    }

    public String getMessage() {
        return _stMessage;
    }

    public void setMessage(String message) {
        _stMessage = message;
    }

    /** The user refuses the confirmation: the click is dropped. */
    public void cancel() {
        _bCancelled = true;
    }

    /** True when the last click was refused. */
    public boolean isCancelled() {
        return _bCancelled;
    }

    public void doAction() {
        _bCancelled = false;
        super.doAction();
    }
}
