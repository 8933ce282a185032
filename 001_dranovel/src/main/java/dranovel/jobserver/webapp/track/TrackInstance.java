package dranovel.jobserver.webapp.track;

import nextapp.echo.ContentPane;
import nextapp.echo.Window;

import dranovel.jobserver.core.acl.RegionView;
import dranovel.jobserver.webapp.common.EJobTitlePane;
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
        Window oRefused = EJobTitlePane.noRightsWindow(this, "Job Tracker", "track2", RegionView.REGION_JOB_TRACKER);
        if (oRefused != null) {
            return oRefused;
        }
        ContentPane oAppPane = new ContentPane();
        _oTrackerTab = new JobLogPanelTab(this);
        oAppPane.add(_oTrackerTab);
        return EJobTitlePane.moduleWindow(this, "Job Tracker", "track2", oAppPane);
    }

    /** The tracker tab of this module. */
    public JobLogPanelTab getTrackerTab() {
        return _oTrackerTab;
    }
}
