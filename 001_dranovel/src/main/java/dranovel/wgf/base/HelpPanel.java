package dranovel.wgf.base;

import nextapp.echo.Panel;

/**
 * A "Help" link that opens the screen's help page in a popup window of the given size.
 */
public class HelpPanel extends Panel {

    public HelpPanel(String stHelpUrl, int iHeight, int iWidth) {
        setHorizontalAlignment(8);
        LinkButton oLink = new LinkButton("Help", stHelpUrl);
        oLink.setHeight(iHeight);
        oLink.setWidth(iWidth);
        add(oLink);
    }
}
