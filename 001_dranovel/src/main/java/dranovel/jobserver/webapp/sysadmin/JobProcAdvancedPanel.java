/*
 * Builds an Echo web panel for viewing and changing advanced partition options: the scheduler's
 * default scan thread count, whether each partition gets its own scheduler, and whether each scan
 * thread has dedicated database resources. The layout is built lazily on first selection through
 * selectionChange, which then reloads the values from SchedulerAccess and DomainProcAccess. Button
 * and checkbox events come back through actionPerformed, which hides all message labels, saves
 * through the same access classes and reloads the checkbox state. The scan thread box is shown
 * only while a single scheduler serves all partitions.
 */
package dranovel.jobserver.webapp.sysadmin;

import echopoint.GroupBox;
import echopoint.PushButton;

import nextapp.echo.CheckBox;
import nextapp.echo.Container;
import nextapp.echo.Filler;
import nextapp.echo.Grid;
import nextapp.echo.Insets;
import nextapp.echo.Label;
import nextapp.echo.Panel;
import nextapp.echo.TextField;
import nextapp.echo.event.ActionEvent;
import nextapp.echo.event.ActionListener;

import dranovel.jobserver.access.DomainProcAccess;
import dranovel.jobserver.access.SchedulerAccess;
import dranovel.jobserver.access.ServerTxException;
import dranovel.jobserver.core.view.AdvPartitionModel;
import dranovel.jobserver.webapp.common.AppErrorLabel;
import dranovel.jobserver.webapp.common.AppLog;
import dranovel.jobserver.webapp.common.AppStatusLabel;
import dranovel.jobserver.webapp.common.AppTitlePanel;
import dranovel.jobserver.webapp.common.LookFeel;
import dranovel.wgf.base.AuthInstance;
import dranovel.wgf.base.SelectableViewListener;

/**
 * Acts as its own action listener for every button and checkbox, and as a selectable view listener
 * so the hosting tab can tell it when it becomes selected.
 */
class JobProcAdvancedPanel
    extends Panel
    implements ActionListener, SelectableViewListener {

    private JobProcAdvancedPanel() {
    }

    /**
     * Keeps the hosting tab so the Back button can switch views and saves can flag the tab. Only
     * the three option controls get listeners here; Refresh and Back get theirs in generateGUI, so
     * they do nothing until the layout is built.
     */
    public JobProcAdvancedPanel(AuthInstance oAppInstance, JobProcPanelTab oJobProcMain) {

        _oAppInstance = oAppInstance;
        _oJobProcMain = oJobProcMain;

        add(Filler.createVerticalStrut(5));

        setHorizontalAlignment(2);

        _oSharedDbBox.addActionListener(this);
        _oSaveScanThreadsBtn.addActionListener(this);
        _oSchedPerPartitionBox.addActionListener(this);
    }

    /**
     * Builds the whole layout once; selectionChange guards the call with _bGuiGenerated, since a
     * second call would add every component again. The scan thread box sits inside
     * _oScanThreadsContainer so its visibility can be switched as one unit.
     */
    private void generateGUI() {

        add(Filler.createVerticalStrut(10));

        AppTitlePanel oTitlePanel = new AppTitlePanel("Advanced Partition Options");
        add(oTitlePanel);

        add(Filler.createVerticalStrut(25));

        Grid oScanThreadsLayoutGrid = new Grid();

        _oScanThreadsContainer.add(Filler.createVerticalStrut(30));
        _oScanThreadsContainer.add(oScanThreadsLayoutGrid);

        GroupBox oScanThreadsBox = new GroupBox();
        oScanThreadsLayoutGrid.add(0, 0, oScanThreadsBox);
        oScanThreadsBox.setTitle("Scheduler Scan Threads");
        oScanThreadsBox.setInsets(new Insets(10));

        Grid oScanThreadsGrid = null;

        oScanThreadsGrid = new Grid();
        oScanThreadsBox.add(oScanThreadsGrid);

        Label oLabel = new Label("(System currently configured to use one Scheduler for all Partitions)");
        oLabel.setFont(LookFeel.SMALL_HEADER_FONT);

        Grid.Cell oCell = null;
        oCell = oScanThreadsGrid.add(0, 0, oLabel);
        oCell.setColumnSpan(2);
        oCell.setHorizontalAlignment(4);

        oScanThreadsGrid.add(0, 1, Filler.createVerticalStrut(25));

        oCell = oScanThreadsGrid.add(0, 2,new Label("Number of Scan Threads used by Scheduler: "));
        oCell.add(_oDefaultScanThreads);
        oCell.setColumnSpan(2);

        oScanThreadsBox.add(Filler.createVerticalStrut(10));
        oScanThreadsBox.add(_oSaveScanThreadsBtn);
        oScanThreadsBox.add(Filler.createHorizontalStrut(4));
        oScanThreadsBox.add(_oErrorScanThreadsLabel);
        oScanThreadsBox.add(_oStatusScanThreadsLabel);

        Grid oOtherOptionsLayoutGrid = new Grid();

        oOtherOptionsLayoutGrid.add(0, 0, _oOtherOptionsBox);
        // The options box is added to the panel before the scan thread container, so it appears
        // above it even though the scan box was built first.
        add(oOtherOptionsLayoutGrid);

        // Add scan threads only ... can unhide based on partition configuration ...
        add(_oScanThreadsContainer);

        // Build grid to hold other options ...
        Grid oOtherOptionsGrid = null;
        oOtherOptionsGrid = new Grid();

        _oOtherOptionsBox.add(oOtherOptionsGrid);
        _oOtherOptionsBox.setTitle("Set Partition Advanced Options");
        _oOtherOptionsBox.setInsets(new Insets(10));

        Label oIdleLabel = new Label("(Note, changes made here require JobServer to be in IDLE state)");
        oIdleLabel.setFont(LookFeel.SMALL_HEADER_FONT);
        
        oCell = oOtherOptionsGrid.add(0,0,oIdleLabel);
        oCell.setHorizontalAlignment(4);
        oOtherOptionsGrid.add(0, 1, Filler.createVerticalStrut(25));
        oOtherOptionsGrid.add(0, 2, _oSchedPerPartitionBox);
        oOtherOptionsGrid.add(0, 3, Filler.createVerticalStrut(4));
        oOtherOptionsGrid.add(0, 4, _oSharedDbBox);
        oOtherOptionsGrid.add(0,5, Filler.createHorizontalStrut(500));

        _oOtherOptionsBox.add(Filler.createVerticalStrut(20));
        _oOtherOptionsBox.add(_oErrorPerPartitionLabel);
        _oOtherOptionsBox.add(_oStatusPerPartitionLabel);

        // Add buttons etc
        add(Filler.createVerticalStrut(20));

        _oRefreshBtn.addActionListener(this);
        _oBackBtn.addActionListener(this);

        add(_oBackBtn);
        add(Filler.createHorizontalStrut(5));
        add(_oRefreshBtn);

        add(Filler.createVerticalStrut(20));

        // Later selections skip the build and only refresh the values.
        _bGuiGenerated = true;
    }

    /**
     * Only a true selection does anything. Messages left over from the previous visit are hidden
     * first, then the layout is built if needed and values are reloaded from the server.
     */
    public void selectionChange(boolean bSelected) {

        if (bSelected) {

            _oErrorScanThreadsLabel.hide();
            _oStatusScanThreadsLabel.hide();
            _oErrorPerPartitionLabel.hide();
            _oStatusPerPartitionLabel.hide();

            if (!_bGuiGenerated) {
                generateGUI();
            }

            updateContent();
        }
    }

    /**
     * Synchronized so events on the same panel cannot interleave saves and reloads. Each event
     * starts by hiding all four message labels, so only the outcome of this action is shown.
     */
    public synchronized void actionPerformed(ActionEvent evt) {

        _oErrorScanThreadsLabel.hide();
        _oStatusScanThreadsLabel.hide();
        _oErrorPerPartitionLabel.hide();
        _oStatusPerPartitionLabel.hide();

        if (evt.getSource() == _oRefreshBtn) {
            updateContent();
        }
        else if (evt.getSource() == _oBackBtn) {
            _oJobProcMain.selectView("View Partitions");
        }

        else if (evt.getSource() == _oSaveScanThreadsBtn) {

            try {

                saveScanThreadContent();
                _oStatusScanThreadsLabel.show();

            }
            catch (ServerTxException ex) {
                // The failure goes to the scan thread error label; the field keeps whatever the
                // user typed.
                AppLog.logMsg(_oErrorScanThreadsLabel, ex);
            }
        }

        else if ((evt.getSource() == _oSharedDbBox) ||
                 (evt.getSource() == _oSchedPerPartitionBox)) {

            try {

                // Both checkboxes are saved together as one model, whichever one was clicked.
                boolean bIsStable = savePerSchedContent();

                // The hosting tab is flagged before the reload, even when the server refused the
                // change.
                _oJobProcMain.setJobProvViewDirty();

                // Reloading from the server means that when the change was refused, the checkboxes
                // return to the stored values instead of showing the rejected ones.
                updateContentPerPartition();

                // A false result from the update is reported as the server not being idle.
                if (!bIsStable) {
                    _oErrorPerPartitionLabel.showText("JobServer must be in IDLE state for changes to be allowed");
                }
                else {
                    _oStatusPerPartitionLabel.show();
                }
            }
            catch (ServerTxException ex) {
                AppLog.logMsg(_oErrorPerPartitionLabel, ex);
            }
        }

        else if (evt.getSource() == _oSchedPerPartitionBox) {

            if (_oSchedPerPartitionBox.isSelected()) {

                if (_oScanThreadsContainer.isVisible()) {
                    _oScanThreadsContainer.setVisible(false);
                }
            }
            else {
                if (!_oScanThreadsContainer.isVisible()) {
                    _oScanThreadsContainer.setVisible(true);
                }
            }
        }
    }

    /**
     * Fills the scan thread field from SchedulerAccess, then syncs the two checkboxes.
     */
    private void updateContent() {

        SchedulerAccess oScheduler = new SchedulerAccess();

        int iDefaultScanSize = oScheduler.getDefaultSchedulerThreadSize();

        _oDefaultScanThreads.setText(String.valueOf(iDefaultScanSize));

        updateContentPerPartition();
    }

    /**
     * Syncs both checkboxes with the stored options and shows the scan thread box only when one
     * scheduler serves all partitions, since per-partition schedulers have their own scan threads.
     * On ServerTxException the controls keep their current state and the error label shows the
     * message.
     */
    private void updateContentPerPartition() {

        try {

            DomainProcAccess oDomainProvAccess = new DomainProcAccess();
            AdvPartitionModel oPartitionAdvOpts = oDomainProvAccess.getPartitionAdvancedOptionsRO();

            if (oPartitionAdvOpts.isSchedulerPerPartition()) {

                _oSchedPerPartitionBox.setSelected(true);

                if (_oScanThreadsContainer.isVisible()) {
                    _oScanThreadsContainer.setVisible(false);
                }
            }
            else {

                _oSchedPerPartitionBox.setSelected(false);
                if (!_oScanThreadsContainer.isVisible()) {
                    _oScanThreadsContainer.setVisible(true);
                }
            }

            if (oPartitionAdvOpts.isSchedulerSharedDBCon()) {
                _oSharedDbBox.setSelected(true);
            }
            else {
                _oSharedDbBox.setSelected(false);
            }

        }
        catch (ServerTxException ex) {
            AppLog.logMsg(_oErrorPerPartitionLabel, ex);
        }
    }

    /**
     * Parses the field and sends the count to the scheduler. Null text becomes "2"; unparseable
     * text such as "abc" resets the field to "2" and saves 2. Parsing neither trims nor
     * range-checks, so " 4" fails and saves 2, while "0" or "-1" is sent unchanged.
     */
    private void saveScanThreadContent() throws ServerTxException {

        SchedulerAccess oScheduler = new SchedulerAccess();

        String sNewSchedSize = _oDefaultScanThreads.getText();
        if (sNewSchedSize == null) {
            sNewSchedSize = "2";
        }

        // This starting value survives a failed parse, so the saved size matches the reset field.
        int iDefaultScanSize = 2;

        try {
            iDefaultScanSize = Integer.parseInt(sNewSchedSize);
        }
        catch (NumberFormatException ex) {
            // Fall back to the default size
            _oDefaultScanThreads.setText("2");
        }

        oScheduler.setDefaultSchedulerThreadSize(iDefaultScanSize);
    }

    /**
     * Builds a model from the two checkbox states and submits it, returning the server's result,
     * which actionPerformed reads as false when the server was not idle.
     */
    private boolean savePerSchedContent() throws ServerTxException {

        boolean bIsSchedPerPartition = _oSchedPerPartitionBox.isSelected();
        boolean bIsSharedDbCon = _oSharedDbBox.isSelected();

        AdvPartitionModel oPartitionAdvOpts = new AdvPartitionModel(bIsSchedPerPartition, bIsSharedDbCon);
        DomainProcAccess oDomainAccess = new DomainProcAccess();

        return oDomainAccess.updatePartitionAdvancedOptionsTX(oPartitionAdvOpts);
    }

    private AuthInstance _oAppInstance = null;
    private JobProcPanelTab _oJobProcMain = null;

    /**
     * Set by generateGUI and read by selectionChange so the layout is built only once.
     */
    private boolean _bGuiGenerated = false;

    /**
     * Holds the scan thread box; hidden whenever the scheduler-per-partition option is on.
     */
    private Container _oScanThreadsContainer = new Container();

    private GroupBox _oOtherOptionsBox = new GroupBox();

    private PushButton _oSaveScanThreadsBtn = new PushButton("Save");
    private PushButton _oRefreshBtn = new PushButton("Refresh");
    private PushButton _oBackBtn = new PushButton("<--Back");

    /**
     * Five columns wide; its text is parsed by saveScanThreadContent and refilled by
     * updateContent.
     */
    private TextField _oDefaultScanThreads = new TextField(5);
    private String    _oDefaultScanThreadsCache = null;

    private CheckBox  _oSchedPerPartitionBox = new CheckBox("Scheduler Per Partition - Each Partition is assigned its own Scheduler thread (and its own scan paths/threads)");
    private CheckBox  _oSharedDbBox = new CheckBox("Database Resource Per Scan Thread - Each scan thread uses its own dedicated database resources");
       
    /**
     * Each section has its own error and status label, so a save in one section reports only
     * there; all four are hidden at the start of each event.
     */
    private AppErrorLabel _oErrorScanThreadsLabel = new AppErrorLabel();
    private AppStatusLabel _oStatusScanThreadsLabel = new AppStatusLabel();

    private AppErrorLabel _oErrorPerPartitionLabel = new AppErrorLabel();
    private AppStatusLabel _oStatusPerPartitionLabel = new AppStatusLabel();

}
