package dranovel.jobserver.webapp.common;

import dranovel.wgf.base.ToolTipLabel;

/**
 * A field's label whose tooltip shows the field's stored value, set as the screen loads it.
 */
public class TooltipLabel extends ToolTipLabel {

    public TooltipLabel(String stText) {
        super(stText, null);
    }

    public void setTooltip(String stToolTip) {
        setToolTipText(stToolTip);
    }
}
