package dranovel.wgf.base;

import nextapp.echo.Component;
import nextapp.echo.Label;

/**
 * Makes labels for table cells that keep long texts short.
 */
public class LabelWrapper {

    private LabelWrapper() {
    }

    /**
     * A label of the text; a text longer than iMaxChars is cut to iMaxChars characters plus "..",
     * with the whole text as tooltip. A null text gives an empty label.
     */
    public static Component createTipLabel(String stText, int iMaxChars) {
        if (stText == null) {
            return new Label("");
        }
        if (stText.length() > iMaxChars) {
            return new ToolTipLabel(stText.substring(0, iMaxChars) + "..", stText);
        }
        return new Label(stText);
    }

    /** A label of the text with the given tooltip. */
    public static Component createTipLabel(String stText, String stToolTip) {
        return new ToolTipLabel(stText, stToolTip);
    }
}
