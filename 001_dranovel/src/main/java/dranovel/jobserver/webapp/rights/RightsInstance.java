package dranovel.jobserver.webapp.rights;

import nextapp.echo.Component;
import nextapp.echo.ContainerPane;
import nextapp.echo.Panel;
import nextapp.echo.Window;

import dranovel.jobserver.core.acl.RegionView;
import dranovel.jobserver.webapp.common.EJobTitlePane;
import dranovel.wgf.base.AuthEchoServer;
import dranovel.wgf.base.AuthInstance;

/**
 *
 * Implements the main class for Job Server Rights Management module
 *
 */
class RightsInstance extends AuthInstance {
    /**
     * The window and main pane exist only after init, so selectView, addView and getSelectedUser
     * may be called only after init has run.
     */
    private Window window;
    private RightsAppPane _oMainAppPane = null;
    private boolean _bIsEditProfileApp = false;

    public RightsInstance(AuthEchoServer server) {
        super(server);
    }

    /**
     * Passing true opens the module on the logged-in user's own profile. The one-argument
     * constructor leaves it false, which gives the full user list.
     */
    public RightsInstance(AuthEchoServer server, boolean isEditProfile) {
        super(server);
        _bIsEditProfileApp = isEditProfile;
    }

    @Override
    public Window init() {
        // the profile screen is every user's own; the user list needs the User Rights right
        if (!_bIsEditProfileApp) {
            Window oRefused = EJobTitlePane.noRightsWindow(this, "User Rights", "rights2", RegionView.REGION_JOB_RIGHTS);
            if (oRefused != null) {
                return oRefused;
            }
        }
        this.window = new Window("JobServer User Rights");

        // Main content pane
        ContainerPane mainContainer = new ContainerPane();
        mainContainer.setOrientation(1);

        // Main Title Bar - EJobTitle
        ContainerPane mainTitle = new ContainerPane();
        // The window title bar and the pane title in RightsAppPane choose their text from the same
        // flag, so the two agree.
        String title = "User Rights";
        if (_bIsEditProfileApp) {
            title = "User Profile";
        }
        mainTitle.add(new EJobTitlePane(this, title, "rights2", "rights2"));

        // Create main application content pane
        ContainerPane appContainer = new ContainerPane();
        appContainer.setOrientation(0);

        // Add Application panel
        _oMainAppPane = new RightsAppPane(this);
        appContainer.add(_oMainAppPane);

        // Add title and content panes to main container
        mainContainer.add(mainTitle);
        mainContainer.add(appContainer);

        // Finally add content to window
        this.window.setContent(mainContainer);
        return this.window;
    }

    /**
     * Selects a child view pane, by name. Programmatic access to
     * CardLayoutContainer select view.
     *
     * @param viewId
     */
    public Component selectView(String viewId) {
        // A null result is taken by RightsMainPanel to mean no view with that name has been added
        // yet.
        return _oMainAppPane.getCardLayoutContainer().selectView(viewId);
    }

    /**
     * Adds another view to this container, with the specified name.
     *
     * @param component
     * @param viewId
     */
    public void addView(Panel component, String viewId) {
        _oMainAppPane.getCardLayoutContainer().addView(component, viewId);
    }

    /**
     * @return The current selected user, from main application
     */
    public String getSelectedUser() {
        return _oMainAppPane.getSelectedUser();
    }

    /**
     * Check to see is the application is for editing the user's own profile
     * @return _bIsEditProfileApp
     */
    public boolean isEditUserProfile() {
        return _bIsEditProfileApp;
    }
}
