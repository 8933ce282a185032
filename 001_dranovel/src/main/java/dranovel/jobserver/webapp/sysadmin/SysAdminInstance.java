package dranovel.jobserver.webapp.sysadmin;

import echopoint.PushButton;

import nextapp.echo.ContentPane;
import nextapp.echo.Filler;
import nextapp.echo.Window;
import nextapp.echo.event.ActionEvent;
import nextapp.echo.event.ActionListener;

import dranovel.jobserver.access.ServerTxException;
import dranovel.jobserver.access.UserAccess;
import dranovel.jobserver.core.acl.RegionView;
import dranovel.jobserver.webapp.common.AppErrorLabel;
import dranovel.jobserver.webapp.common.AppLog;
import dranovel.jobserver.webapp.common.EJobTitlePane;
import dranovel.wgf.base.AuthEchoServer;
import dranovel.wgf.base.AuthInstance;
import dranovel.wgf.base.CardLayoutContainer;

/**
 * The System Admin module of one user: the partitions tab (JobProcPanelTab) and the Mesos admin
 * tab, each shown only with its rights. Partition rights: REGION_PARTITION views the dashboard,
 * REGION_PARTITION_EDIT also edits and kills, REGION_PARTITION_ADV adds the advanced options,
 * REGION_SERVERCONTROL the engine buttons; REGION_MESOSADMIN_VIEW/EDIT view and edit Mesos. A user
 * with none of them gets only a refusal.
 */
class SysAdminInstance extends AuthInstance implements ActionListener {
    /** The text shown to a user without rights to any of this module's screens. */
    static final String NO_RIGHTS_MSG = "You do not have rights to System Administration";

    private CardLayoutContainer _oTabs = new CardLayoutContainer();
    private JobProcPanelTab _oJobProcTab = null;
    private PushButton _oPartitionsBtn = new PushButton("Partitions");
    private PushButton _oMesosBtn = new PushButton("Mesos Admin");

    public SysAdminInstance(AuthEchoServer server) {
        super(server);
    }

    @Override
    public Window init() {
        ContentPane oAppPane = new ContentPane();

        AppErrorLabel oErrorMsg = new AppErrorLabel();
        try {
            UserAccess oRights = new UserAccess();
            boolean bPartEdit = oRights.haveRightsToRegionCache(RegionView.REGION_PARTITION_EDIT);
            boolean bPartAdv = oRights.haveRightsToRegionCache(RegionView.REGION_PARTITION_ADV);
            boolean bPartView = bPartEdit || bPartAdv || oRights.haveRightsToRegionCache(RegionView.REGION_PARTITION);
            boolean bMesosEdit = oRights.haveRightsToRegionCache(RegionView.REGION_MESOSADMIN_EDIT);
            boolean bMesosView = bMesosEdit || oRights.haveRightsToRegionCache(RegionView.REGION_MESOSADMIN_VIEW);

            boolean bSysAdmin = oRights.haveRightsToRegionCache(RegionView.REGION_JOB_SYSADMIN);
            if (bSysAdmin && bPartView) {
                _oJobProcTab = new JobProcPanelTab(this, bPartAdv, bPartEdit,
                        oRights.haveRightsToRegionCache(RegionView.REGION_SERVERCONTROL));
                _oTabs.addView(_oJobProcTab, "partitions");
            }
            if (bSysAdmin && bMesosView) {
                _oTabs.addView(new MesosAdminTab(this, bMesosEdit), "mesos");
            }
            if (bSysAdmin && bPartView && bMesosView) {
                _oPartitionsBtn.addActionListener(this);
                _oMesosBtn.addActionListener(this);
                oAppPane.add(_oPartitionsBtn);
                oAppPane.add(Filler.createHorizontalStrut(5));
                oAppPane.add(_oMesosBtn);
            }
            if (_oTabs.selectView("partitions") == null && _oTabs.selectView("mesos") == null) {
                oErrorMsg.showText(NO_RIGHTS_MSG);
            }
        } catch (ServerTxException e) {
            AppLog.logMsg(oErrorMsg, e);
        }
        oAppPane.add(oErrorMsg);
        oAppPane.add(_oTabs);
        return EJobTitlePane.moduleWindow(this, "System Admin", "sysadmin2", oAppPane);
    }

    /** The partitions tab; null for a user without partition rights. */
    public JobProcPanelTab getJobProcTab() {
        return _oJobProcTab;
    }

    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == _oPartitionsBtn) {
            _oTabs.selectView("partitions");
        } else if (event.getSource() == _oMesosBtn) {
            _oTabs.selectView("mesos");
        }
    }
}
