package dranovel.jobserver.webapp.track;

import nextapp.echo.ContainerPane;
import nextapp.echo.ContentPane;
import nextapp.echo.Window;

import dranovel.jobserver.webapp.common.EJobTitlePane;
import dranovel.jobserver.webapp.common.LookFeel;
import dranovel.wgf.base.AuthEchoServer;
import dranovel.wgf.base.AuthInstance;

/**
 * The Job Tracker module of one user: a window with the product's title bar over the tracker tab
 * (JobLogPanelTab), where runs are searched, paged, killed, deleted and reported.
 */
class TrackInstance extends AuthInstance {
    private JobLogPanelTab _oTrackerTab = null;

    public TrackInstance(AuthEchoServer server) {
        super(server);
    }

    @Override
    public Window init() {
        Window oWindow = new Window("JobServer Job Tracker");

        ContainerPane oMainContainer = new ContainerPane();
        oMainContainer.setOrientation(1);

        ContainerPane oMainTitle = new ContainerPane();
        oMainTitle.add(new EJobTitlePane(this, "Job Tracker", "track2", "track2"));

        ContentPane oAppPane = new ContentPane();
        oAppPane.setBackground(LookFeel.APP_BG_COLOR);
        _oTrackerTab = new JobLogPanelTab(this);
        oAppPane.add(_oTrackerTab);

        ContainerPane oAppContainer = new ContainerPane();
        oAppContainer.setOrientation(0);
        oAppContainer.add(oAppPane);

        oMainContainer.add(oMainTitle);
        oMainContainer.add(oAppContainer);
        oWindow.setContent(oMainContainer);
        return oWindow;
    }

    /** The tracker tab of this module. */
    public JobLogPanelTab getTrackerTab() {
        return _oTrackerTab;
    }
}
