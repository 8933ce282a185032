package dranovel.jobserver.webapp.common;

import nextapp.echo.Label;
import nextapp.echo.Panel;

/**
 * The title of a screen, in the header font.
 */
public class AppTitlePanel extends Panel {

    public AppTitlePanel(String stTitle) {
        Label oTitle = new Label(stTitle);
        oTitle.setFont(LookFeel.HEADER_FONT);
        add(oTitle);
    }
}
