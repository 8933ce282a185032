package dranovel.jobserver.webapp.common;

import nextapp.echo.ContainerPane;
import nextapp.echo.ContentPane;
import nextapp.echo.Label;
import nextapp.echo.Panel;
import nextapp.echo.Window;

import dranovel.jobserver.access.ServerTxException;
import dranovel.jobserver.access.UserAccess;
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

    /**
     * The window "JobServer &lt;title&gt;" of a module: this title bar over the module's pane, which
     * gets the application background.
     */
    public static Window moduleWindow(AuthInstance oInstance, String stTitle, String stIcon, ContentPane oAppPane) {
        Window oWindow = new Window("JobServer " + stTitle);

        ContainerPane oMainContainer = new ContainerPane();
        oMainContainer.setOrientation(1);

        ContainerPane oMainTitle = new ContainerPane();
        oMainTitle.add(new EJobTitlePane(oInstance, stTitle, stIcon, stIcon));

        oAppPane.setBackground(LookFeel.APP_BG_COLOR);
        ContainerPane oAppContainer = new ContainerPane();
        oAppContainer.setOrientation(0);
        oAppContainer.add(oAppPane);

        oMainContainer.add(oMainTitle);
        oMainContainer.add(oAppContainer);
        oWindow.setContent(oMainContainer);
        return oWindow;
    }

    /**
     * For a session user without the module's application right (stRegion, a RegionView region;
     * admin holds every one), the module's window with only "You do not have rights to
     * &lt;title&gt;"; null when the user holds it.
     */
    public static Window noRightsWindow(AuthInstance oInstance, String stTitle, String stIcon, String stRegion) {
        try {
            if (new UserAccess().haveRightsToRegionCache(stRegion)) {
                return null;
            }
        } catch (ServerTxException e) {
            // no session user: refused like a user without the right
        }
        AppErrorLabel oMsg = new AppErrorLabel();
        oMsg.showText("You do not have rights to " + stTitle);
        ContentPane oPane = new ContentPane();
        oPane.add(oMsg);
        return moduleWindow(oInstance, stTitle, stIcon, oPane);
    }
}
