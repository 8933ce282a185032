/*
 * Builds the content pane for the rights screen. Its title reads differently when the owning
 * instance edits the logged-in user's own profile. Below the title sits a card container whose
 * first view, named "main", is the main rights panel. The pane exposes the card container and the
 * selected user so that the instance can switch views and read the current user.
 */
package dranovel.jobserver.webapp.rights;

import nextapp.echo.ContentPane;
import nextapp.echo.Filler;
import nextapp.echo.Insets;
import nextapp.echo.event.ActionEvent;
import nextapp.echo.event.ActionListener;

import dranovel.jobserver.webapp.common.AppTitlePanel;
import dranovel.jobserver.webapp.common.LookFeel;
import dranovel.wgf.base.CardLayoutContainer;

/**
 * The main Application pane for the ACL module
 *
 */
class RightsAppPane extends ContentPane implements ActionListener {
    private RightsInstance _oAppInstance = null;
    private RightsMainPanel _oRightsMainPanel = null;
    private CardLayoutContainer _oCardLayout = null;

    public RightsAppPane(RightsInstance appInstance) {
        setInsets(new Insets(10, 10));
        _oAppInstance = appInstance;

        setBackground(LookFeel.APP_BG_COLOR);

        // Add componens to main pane
        add(Filler.createVerticalStrut(5));
        String title = "User Rights Management";
        if (_oAppInstance.isEditUserProfile()) {
            title = "Edit User Profile";
        }
        AppTitlePanel titlePanel = new AppTitlePanel(title);
        add(titlePanel);

        _oCardLayout = new CardLayoutContainer();
        add(_oCardLayout);

        _oRightsMainPanel = new RightsMainPanel(_oAppInstance);
        // The "main" view is registered and selected during construction. The instance adds other
        // views later through getCardLayoutContainer, by name.
        _oCardLayout.addView(_oRightsMainPanel, "main");
        _oCardLayout.selectView("main");
    }

    @Override
    public void actionPerformed(ActionEvent event) {
    }

    /**
     * @return the _oCardLayout
     */
    public CardLayoutContainer getCardLayoutContainer() {
        return _oCardLayout;
    }

    /**
     * Get the current selected user in the main panel
     */
    public String getSelectedUser() {
        return _oRightsMainPanel.getSelectedUser();
    }
}
