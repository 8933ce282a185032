/*
 * Shows one partition's queued runs in its own Echo window, registered with the application
 * instance. loadQueue fills the list box and _oQueued, and row i of the list is run i. In edit
 * mode, each button acts on the selected run through QueueAccess or the server interface. It then
 * redraws the dashboard and reloads the list. windowClosing clears _oWindow, which isWindowClosed
 * and closeWindow both test.
 */
package dranovel.jobserver.webapp.sysadmin;

import echopoint.ConfirmButton;
import echopoint.PushButton;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import nextapp.echo.ContentPane;
import nextapp.echo.DefaultSelectFieldModel;
import nextapp.echo.Filler;
import nextapp.echo.SelectField;
import nextapp.echo.Window;
import nextapp.echo.event.ActionEvent;
import nextapp.echo.event.ActionListener;
import nextapp.echo.event.WindowEvent;
import nextapp.echo.event.WindowListener;

import dranovel.jobserver.access.ContainerException;
import dranovel.jobserver.access.DomainProcAccess;
import dranovel.jobserver.access.QueueAccess;
import dranovel.jobserver.access.RemoteAppResourceProxy;
import dranovel.jobserver.access.ServerStateException;
import dranovel.jobserver.access.ServerTxException;
import dranovel.jobserver.core.flow.WbState;
import dranovel.jobserver.webapp.common.AppErrorLabel;
import dranovel.jobserver.webapp.common.AppLog;
import dranovel.jobserver.webapp.common.AppTitlePanel;
import dranovel.jobserver.webapp.common.LookFeel;
import dranovel.jobserver.webapp.common.NameValueLabel;
import dranovel.wgf.base.AuthInstance;
import dranovel.wgf.base.ListBoxAdv;

/**
 * Popup listing the runs queued in one partition, in queue order. In edit mode the selected run
 * can be moved to the front or back of its priority, given another priority (1..20) or deleted
 * from the queue; each change redraws the list and the dashboard behind it.
 */
class QueuePopupWindow implements ActionListener, WindowListener
{
    private AuthInstance     _oAppInstance   = null;
    /**
     * The dashboard behind the popup, redrawn after each queue change.
     */
    private JobProcViewPanel _oViewPanel     = null;
    private long             _lPartitionId   = -1;
    private boolean          _bEditMode      = false;

    /**
     * Set to null by windowClosing; isWindowClosed and closeWindow rely on that.
     */
    private Window           _oWindow        = null;
    private ListBoxAdv       _oQueueList     = new ListBoxAdv();
    /**
     * Row i of _oQueueList is entry i of this list; when it is empty, the single placeholder row
     * matches no run.
     */
    private ArrayList<WbState> _oQueued      = new ArrayList<WbState>();
    /**
     * Created only in edit mode, and the Set Priority button is wired only then, so it is read
     * only when it exists.
     */
    private SelectField      _oPrioritySelect = null;
    private PushButton       _oFrontBtn      = new PushButton("Move to Front");
    private PushButton       _oBackBtn       = new PushButton("Move to Back");
    private PushButton       _oPriorityBtn   = new PushButton("Set Priority");
    private ConfirmButton    _oDeleteBtn     = new ConfirmButton("Delete");
    private PushButton       _oRefreshBtn    = new PushButton("Refresh");
    private PushButton       _oCloseBtn      = new PushButton("Close");
    private AppErrorLabel    _oErrorMsg      = new AppErrorLabel();

    /**
     * Used only by loadQueue to format each run's scheduled time.
     */
    private SimpleDateFormat _oDateFormat    = new SimpleDateFormat("MMM d, yyyy hh:mm a");

    public QueuePopupWindow(AuthInstance oAppInstance, JobProcViewPanel oViewPanel, long lPartitionId, String stPartitionName, boolean bEditMode)
    {
        _oAppInstance = oAppInstance;
        _oViewPanel = oViewPanel;
        _lPartitionId = lPartitionId;
        _bEditMode = bEditMode;

        _oWindow = new Window("Queued Jobs: " + stPartitionName);
        _oWindow.setDefaultCloseOperation(3);
        // Registers the window listener, so closing the window from its frame also clears
        // _oWindow.
        _oWindow.addWindowListener(this);
        _oWindow.setWidth(600);
        _oWindow.setHeight(450);

        ContentPane oPane = new ContentPane();
        oPane.setBackground(LookFeel.APP_BG_COLOR);
        _oWindow.setContent(oPane);

        oPane.add(new NameValueLabel("Partition:", stPartitionName));
        oPane.add(new AppTitlePanel("Jobs Queued in Partition"));
        oPane.add(Filler.createVerticalStrut(10));
        oPane.add(_oQueueList);
        oPane.add(Filler.createVerticalStrut(10));

        if (_bEditMode)
        {
            // Entries "1" to "20" sit at indexes 0 to 19, so the selected index plus one is the
            // priority; for example, picking "5" gives index 4, and 5 is sent.
            String[] arPriorities = new String[20];
            for (int i = 0; i < 20; i++)
                arPriorities[i] = String.valueOf(i + 1);
            _oPrioritySelect = new SelectField();
            _oPrioritySelect.setModel(new DefaultSelectFieldModel(arPriorities));
            _oDeleteBtn.setMessage("Confirm deleting this Job from the queue?");

            oPane.add(_oFrontBtn);
            oPane.add(_oBackBtn);
            oPane.add(_oPrioritySelect);
            oPane.add(_oPriorityBtn);
            oPane.add(_oDeleteBtn);
            _oFrontBtn.addActionListener(this);
            _oBackBtn.addActionListener(this);
            _oPriorityBtn.addActionListener(this);
            _oDeleteBtn.addActionListener(this);
        }

        oPane.add(Filler.createVerticalStrut(20));
        oPane.add(_oCloseBtn);
        oPane.add(_oRefreshBtn);
        _oCloseBtn.addActionListener(this);
        _oRefreshBtn.addActionListener(this);
        _oErrorMsg.hide();
        oPane.add(_oErrorMsg);

        // The list is filled before the window is shown.
        loadQueue();
        _oWindow.setVisible(true);
        // The window is added to the application instance, which makes it part of the user's
        // session.
        _oAppInstance.addWindow(_oWindow);
    }

    public boolean isWindowClosed()
    {
        return _oWindow == null;
    }

    public void closeWindow()
    {
        // Does nothing once windowClosing has cleared _oWindow.
        if (_oWindow != null)
            _oWindow.userClose();
    }

    /**
     * Synchronized so that one change and its reload finish before the next action starts.
     */
    public synchronized void actionPerformed(ActionEvent event)
    {
        _oErrorMsg.hide();
        Object oSource = event.getSource();

        if (oSource == _oCloseBtn)
        {
            // Close returns without reloading the list.
            closeWindow();
            return;
        }
        // Refresh skips the edit step and goes straight to the reload at the end.
        if (oSource != _oRefreshBtn)
        {
            WbState oRun = getSelectedRun();
            if (oRun == null)
            {
                // Also reached when only the "(No Jobs Queued)" placeholder is selected; it
                // returns without a reload.
                _oErrorMsg.showText("Select a queued Job first");
                return;
            }
            try
            {
                int iRV;
                if (oSource == _oDeleteBtn)
                {
                    // Deletion returns no code, so it is treated as success (0).
                    new QueueAccess().deleteQueuedJobTX(oRun.getRunId(), _lPartitionId);
                    iRV = 0;
                }
                else if (oSource == _oPriorityBtn)
                    iRV = RemoteAppResourceProxy.getInstance().getEJServerInf().editQueuedJobPriority(_lPartitionId, oRun.getRunId(), _oPrioritySelect.getSelectedIndex() + 1);
                else
                    iRV = RemoteAppResourceProxy.getInstance().getEJServerInf().editQueuedJobOrder(_lPartitionId, oRun.getRunId(), oSource == _oFrontBtn);

                // 1: the run left the queue meanwhile; anything else but 0 failed on the server.
                if (iRV == 1)
                    _oErrorMsg.showText("Job is no longer queued");
                else if (iRV != 0)
                    _oErrorMsg.showText("JobServer could not change the queue");
            }
            catch (RemoteException e)
            {
                // A remote failure flags the proxy's server interface for reset before the error
                // is reported.
                RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
                AppLog.logMsg(_oErrorMsg, e);
            }
            catch (ContainerException e)
            {
                AppLog.logMsg(_oErrorMsg, e);
            }
            catch (ServerStateException e)
            {
                AppLog.logMsg(_oErrorMsg, e);
            }
            catch (ServerTxException e)
            {
                AppLog.logMsg(_oErrorMsg, e);
            }
            // The dashboard is redrawn after every attempted change, including failed ones,
            // because its counts may have moved.
            _oViewPanel.updateUI();
        }
        // Reached after every edit attempt and after Refresh.
        loadQueue();
    }

    /**
     * Reads the running server's queue, or the stored queue when the server is not running.
     */
    private void loadQueue()
    {
        QueueAccess oQueueAccess = new QueueAccess();
        ArrayList<WbState> oQueued;
        try
        {
            try
            {
                oQueued = oQueueAccess.getQueuedJobsRO(_lPartitionId, DomainProcAccess.SERVER_READ);
            }
            catch (ServerTxException e)
            {
                // Only a ServerTxException from the live read falls back to the stored queue.
                oQueued = oQueueAccess.getQueuedJobsRO(_lPartitionId, DomainProcAccess.DB_READ);
            }
        }
        catch (ServerTxException e)
        {
            AppLog.logMsg(_oErrorMsg, e);
            // When both reads fail, the list is empty and shows the placeholder row.
            oQueued = new ArrayList<WbState>();
        }
        _oQueued = oQueued;

        String[] arRows;
        // The placeholder adds no entry to _oQueued, so getSelectedRun returns null for it.
        if (_oQueued.isEmpty())
            arRows = new String[] {"(No Jobs Queued)"};
        else
        {
            arRows = new String[_oQueued.size()];
            for (int i = 0; i < arRows.length; i++)
            {
                WbState oRun = _oQueued.get(i);
                // The scheduled part is left out when a run has no scheduled time.
                String stSched = oRun.getSchedTime() == null ? "" : ", scheduled " + _oDateFormat.format(oRun.getSchedTime());
                // A row reads, for example, "Run 12: Nightly [Job 3], priority 5", followed by the
                // schedule when one is set.
                arRows[i] = "Run " + oRun.getRunId() + ": " + oRun.getName() + " [Job " + oRun.getId() + "], priority " + oRun.getPriority() + stSched;
            }
        }
        _oQueueList.setModel(new DefaultSelectFieldModel(arRows));
        // The first run is preselected, so the buttons act on the head of the queue until the user
        // picks another; -1 leaves the placeholder unselected.
        _oQueueList.setSelectedIndex(_oQueued.isEmpty() ? -1 : 0);
    }

    private WbState getSelectedRun()
    {
        int iIndex = _oQueueList.getSelectedIndex();
        // This bound also rejects the placeholder row, because _oQueued is empty then.
        if (iIndex < 0 || iIndex >= _oQueued.size())
            return null;
        return _oQueued.get(iIndex);
    }

    public void windowClosing(WindowEvent e)
    {
        // From here on, isWindowClosed returns true and closeWindow does nothing.
        _oWindow = null;
    }

    public void windowClosed(WindowEvent e)
    {
    }

    public void windowOpened(WindowEvent e)
    {
    }
}
