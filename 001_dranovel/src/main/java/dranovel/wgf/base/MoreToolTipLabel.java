package dranovel.wgf.base;

/**
 * A short text with more behind it: the label shows the text, and its tooltip holds the details
 * (a failure message, the user who started a run, a kill request).
 */
public class MoreToolTipLabel extends ToolTipLabel {

    public MoreToolTipLabel(String stText, String stMore) {
        super(stText, stMore);
    }
}
