/*
 * Edits the settings of the partition chosen on the dashboard. Each time the view is selected, it
 * loads the stored detail for the tab's selected id and fills the fields from it. Save first
 * parses the three numeric fields. It then compares them with the loaded detail and calls only the
 * size, state, local state and cluster type updates whose values changed. The attribute update is
 * always sent. Finally it reloads, so the next Save compares against the newly stored values.
 */
package dranovel.jobserver.webapp.sysadmin;

import echopoint.PushButton;

import nextapp.echo.CheckBox;
import nextapp.echo.Filler;
import nextapp.echo.Grid;
import nextapp.echo.Label;
import nextapp.echo.Panel;
import nextapp.echo.SelectField;
import nextapp.echo.TextField;
import nextapp.echo.event.ActionEvent;
import nextapp.echo.event.ActionListener;

import dranovel.jobserver.access.DomainProcAccess;
import dranovel.jobserver.core.flow.WbMgrDetail;
import dranovel.jobserver.webapp.common.AppErrorLabel;
import dranovel.jobserver.webapp.common.AppLog;
import dranovel.jobserver.webapp.common.AppStatusLabel;
import dranovel.jobserver.webapp.common.AppTitlePanel;
import dranovel.wgf.base.SelectableViewListener;

/**
 * The "Edit Partitions" view of the partitions tab: the partition picked on the dashboard, its
 * thread sizes, job processing (all and local), cluster type, alert addresses and external JVM
 * settings. Save applies what changed; Back returns to the dashboard.
 */
class JobProcEditPanel extends Panel implements ActionListener, SelectableViewListener
{
    /**
     * Chooser labels, index-aligned with EXT_JVM_MODE_VALUES.
     */
    private static final String[] EXT_JVM_MODES = {"Each job chooses", "All jobs in a shared JVM", "All jobs in an isolated JVM"};
    /**
     * Must stay in ascending order, because the load uses binarySearch to turn a stored mode into
     * a chooser index.
     */
    private static final int[] EXT_JVM_MODE_VALUES = {0, 2, 3};

    private final JobProcPanelTab _oJobProcMain;
    /**
     * Stays null until the view is first selected; Save reads its id and current values, so a load
     * must happen first.
     */
    private WbMgrDetail _oDetail = null;

    private Label _oNameLabel = new Label();
    private TextField _oSizeField = new TextField();
    private TextField _oLocalSizeField = new TextField();
    private CheckBox _oEnabledBox = new CheckBox("Job processing enabled");
    private CheckBox _oLocalEnabledBox = new CheckBox("Local job processing enabled");
    /**
     * The chooser's position is used as an index into DomainProcAccess.ClusterType.values() when
     * saving, so the order of the two must match; position 2 is the Mesos case and position 1 the
     * agents case.
     */
    private SelectField _oClusterChooser = new SelectField(new String[] {"Local", "Distributed (agents)", "Mesos"});
    private TextField _oAlertField = new TextField();
    private SelectField _oExtJvmChooser = new SelectField(EXT_JVM_MODES);
    private TextField _oExtJvmMemField = new TextField();
    private TextField _oJvmOptionsField = new TextField();
    private PushButton _oSaveBtn = new PushButton("Save");
    private PushButton _oBackBtn = new PushButton("<--Back");
    private AppErrorLabel _oErrorMsg = new AppErrorLabel();
    private AppStatusLabel _oStatusMsg = new AppStatusLabel("Partition saved");

    JobProcEditPanel(JobProcPanelTab oJobProcMain)
    {
        _oJobProcMain = oJobProcMain;
        setHorizontalAlignment(2);
        add(new AppTitlePanel("Edit Partition"));
        add(_oNameLabel);
        Grid oGrid = new Grid();
        // Index-aligned with arFields; the two checkbox rows get blank labels because each
        // checkbox carries its own text.
        String[] arLabels = {"Maximum job threads:", "Maximum local job threads:", "", "", "Cluster type:", "Alert e-mail addresses:",
                "External JVM:", "External JVM max memory (MB):", "Other JVM options:"};
        Object[] arFields = {_oSizeField, _oLocalSizeField, _oEnabledBox, _oLocalEnabledBox, _oClusterChooser, _oAlertField,
                _oExtJvmChooser, _oExtJvmMemField, _oJvmOptionsField};
        for (int i = 0; i < arLabels.length; i++)
        {
            oGrid.add(0, i, new Label(arLabels[i]));
            oGrid.add(1, i, (nextapp.echo.Component) arFields[i]);
        }
        add(oGrid);
        add(Filler.createVerticalStrut(10));
        add(_oBackBtn);
        add(Filler.createHorizontalStrut(5));
        add(_oSaveBtn);
        _oErrorMsg.hide();
        _oStatusMsg.hide();
        add(_oErrorMsg);
        add(_oStatusMsg);
        _oSaveBtn.addActionListener(this);
        _oBackBtn.addActionListener(this);
    }

    /**
     * Loads again each time the view becomes visible, so a partition chosen since the last visit,
     * or a change made elsewhere, is shown.
     */
    public void selectionChange(boolean bSelected)
    {
        if (!bSelected)
            return;
        _oErrorMsg.hide();
        _oStatusMsg.hide();
        try
        {
            _oDetail = new DomainProcAccess().getDpDetailRO(_oJobProcMain.getSelectedJP());
            _oNameLabel.setText("Partition: " + _oDetail.getName());
            _oSizeField.setText(String.valueOf(_oDetail.getSize()));
            _oLocalSizeField.setText(String.valueOf(_oDetail.getLocalMaxSize()));
            // The checkbox shows the opposite of the frozen flag, so it is checked when processing
            // is enabled.
            _oEnabledBox.setSelected(!_oDetail.isFrozen());
            _oLocalEnabledBox.setSelected(!_oDetail.isLocalFrozen());
            // When both flags are set, Mesos takes precedence over agents and selects index 2.
            _oClusterChooser.setSelectedIndex(_oDetail.isMesosEnabled() ? 2 : _oDetail.isUseRemoteAgents() ? 1 : 0);
            _oAlertField.setText(_oDetail.getAlertAddresses() == null ? "" : _oDetail.getAlertAddresses());
            // A mode not in the table makes binarySearch return a negative number, which is raised
            // to 0. For example, mode 1 returns -2, so "Each job chooses" is shown; mode 3 returns
            // 2.
            _oExtJvmChooser.setSelectedIndex(Math.max(0, java.util.Arrays.binarySearch(EXT_JVM_MODE_VALUES, _oDetail.getExtJvmMode())));
            _oExtJvmMemField.setText(String.valueOf(_oDetail.getExtJvmMaxMem()));
            _oJvmOptionsField.setText(_oDetail.getOtherJvmOptions() == null ? "" : _oDetail.getOtherJvmOptions());
        }
        catch (Exception e)
        {
            AppLog.logMsg(_oErrorMsg, e);
        }
    }

    public synchronized void actionPerformed(ActionEvent e)
    {
        _oErrorMsg.hide();
        _oStatusMsg.hide();
        if (e.getSource() == _oBackBtn)
        {
            _oJobProcMain.setJobProvViewDirty();
            _oJobProcMain.selectView("View Partitions");
            return;
        }
        // Taken from the loaded detail, so Save always acts on the partition last loaded, not on
        // the tab's current selection.
        long lId = _oDetail.getGrpId();
        int iSize, iLocalSize, iExtJvmMem;
        try
        {
            iSize = Integer.parseInt(_oSizeField.getText().trim());
            iLocalSize = Integer.parseInt(_oLocalSizeField.getText().trim());
            iExtJvmMem = Integer.parseInt(_oExtJvmMemField.getText().trim());
        }
        catch (NumberFormatException eNum)
        {
            // If any one of the three numbers fails to parse, nothing at all is saved.
            _oErrorMsg.showText("Thread sizes and memory must be numbers");
            return;
        }
        try
        {
            DomainProcAccess oDp = new DomainProcAccess();
            // Sent only when either size differs from the loaded value.
            if (iSize != _oDetail.getSize() || iLocalSize != _oDetail.getLocalMaxSize())
                oDp.updateSizeTX(lId, iSize, iLocalSize);
            // A checkbox equal to the frozen flag means the user changed it. For example, when the
            // partition is frozen and the box is checked, 1 is sent; when it is not frozen and the
            // box is unchecked, 2 is sent.
            if (_oEnabledBox.isSelected() == _oDetail.isFrozen())
                oDp.updateStateTX(lId, _oEnabledBox.isSelected() ? 1 : 2);
            if (_oLocalEnabledBox.isSelected() == _oDetail.isLocalFrozen())
                oDp.updateLocalStateTX(lId, _oLocalEnabledBox.isSelected() ? 1 : 2);
            // Chooser position 0, 1 or 2 picks the enum constant at that index.
            DomainProcAccess.ClusterType eType = DomainProcAccess.ClusterType.values()[_oClusterChooser.getSelectedIndex()];
            // The stored type is worked out in the same order as in selectionChange, and the
            // update is sent only when it differs; -1 is passed as the third argument.
            if (eType != (_oDetail.isMesosEnabled() ? DomainProcAccess.ClusterType.MESOS
                    : _oDetail.isUseRemoteAgents() ? DomainProcAccess.ClusterType.AGENT : DomainProcAccess.ClusterType.LOCAL))
                oDp.updateClusterTypeTX(lId, eType, -1);
            // Attributes are sent even when none of them changed; the chooser index is mapped back
            // to its stored mode value.
            oDp.updateAttributesTX(lId, new WbMgrDetail(lId, _oAlertField.getText().trim(),
                    EXT_JVM_MODE_VALUES[_oExtJvmChooser.getSelectedIndex()], iExtJvmMem, _oJvmOptionsField.getText().trim()));
            // Reloads, so the fields and _oDetail show what is now stored.
            selectionChange(true);
            _oStatusMsg.show();
        }
        catch (Exception eSave)
        {
            // Updates that succeeded before a failing one are not undone here.
            AppLog.logMsg(_oErrorMsg, eSave);
        }
    }
}
