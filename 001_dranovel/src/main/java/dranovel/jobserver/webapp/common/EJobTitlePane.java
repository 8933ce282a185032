package dranovel.jobserver.webapp.common;

import nextapp.echo.Label;
import nextapp.echo.Panel;

import dranovel.wgf.base.AuthInstance;
import dranovel.wgf.acl.User;

/**
 * The product's title bar over a module: the module's title and the logged-in user. The two names
 * that follow the title name the module's icon and the module (both "rights2" for the rights
 * module); this title bar shows neither.
 */
public class EJobTitlePane extends Panel {

    public EJobTitlePane(AuthInstance oInstance, String stTitle, String stIcon, String stModule) {
        setBackground(LookFeel.TOOLBAR_BG_COLOR);
        Label oTitle = new Label(stTitle);
        oTitle.setFont(LookFeel.TITLE_FONT);
        add(oTitle);
        User oUser = oInstance.getUser();
        if (oUser != null) {
            add(new Label("User: " + oUser.getName()));
        }
    }
}
