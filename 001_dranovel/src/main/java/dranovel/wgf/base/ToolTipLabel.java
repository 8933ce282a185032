package dranovel.wgf.base;

import nextapp.echo.Label;

/**
 * A label whose tooltip (shown when the pointer rests on it) gives more about its text.
 */
public class ToolTipLabel extends Label {

    private String _stToolTip = null;

    public ToolTipLabel(String stText, String stToolTip) {
        super(stText);
        _stToolTip = stToolTip;
    }

    /** The tooltip text. */
    public String getToolTipText() {
        return _stToolTip;
    }

    public void setToolTipText(String stToolTip) {
        _stToolTip = stToolTip;
    }
}
