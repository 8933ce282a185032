/*
 * Lets an administrator add and delete partitions. Each time the view is selected, it reads the
 * partition list and shows one checkbox per partition. The checkboxes and the partition list are
 * kept as two index-aligned lists, and delete relies on that match. Add checks the name and thread
 * count before it calls createTX, delete calls deleteTX for each checked box, and after either
 * action the list is read again. Back marks the dashboard dirty and switches the card view.
 */
package dranovel.jobserver.webapp.sysadmin;

import java.util.ArrayList;
import java.util.List;

import echopoint.PushButton;

import nextapp.echo.CheckBox;
import nextapp.echo.Filler;
import nextapp.echo.Grid;
import nextapp.echo.Label;
import nextapp.echo.Panel;
import nextapp.echo.TextField;
import nextapp.echo.event.ActionEvent;
import nextapp.echo.event.ActionListener;

import dranovel.jobserver.access.DomainProcAccess;
import dranovel.jobserver.core.flow.WbMgrInfo;
import dranovel.jobserver.webapp.common.AppErrorLabel;
import dranovel.jobserver.webapp.common.AppLog;
import dranovel.jobserver.webapp.common.AppTitlePanel;
import dranovel.wgf.base.SelectableViewListener;

/**
 * The "Add/Rmv Partitions" view of the partitions tab: adds a partition of a name and thread
 * size (local, or one that runs on agents), and deletes the checked ones (refused while the
 * engine runs or the partition has running jobs). Back returns to the dashboard.
 */
class JobProcAddRmvPanel extends Panel implements ActionListener, SelectableViewListener
{
    /**
     * The owning tab, used to switch views and to mark the dashboard for redraw.
     */
    private final JobProcPanelTab _oJobProcMain;

    private Grid _oListGrid = new Grid();
    /**
     * Entry i of this list is the checkbox for entry i of _oPartitions; listPartitions rebuilds
     * both lists together.
     */
    private List<CheckBox> _oDeleteBoxes = new ArrayList<CheckBox>();
    /**
     * If a fetch fails, this keeps the previous list while the checkbox list is left empty, so a
     * delete then finds nothing to act on.
     */
    private List<WbMgrInfo> _oPartitions = new ArrayList<WbMgrInfo>();
    private TextField _oNameField = new TextField();
    private TextField _oSizeField = new TextField();
    private CheckBox _oClusterBox = new CheckBox("Runs on agents");
    private PushButton _oAddBtn = new PushButton("Add Partition");
    private PushButton _oDeleteBtn = new PushButton("Delete Selected");
    private PushButton _oBackBtn = new PushButton("<--Back");
    private AppErrorLabel _oErrorMsg = new AppErrorLabel();

    JobProcAddRmvPanel(JobProcPanelTab oJobProcMain)
    {
        _oJobProcMain = oJobProcMain;
        setHorizontalAlignment(2);
        add(new AppTitlePanel("Add/Remove Partitions"));
        add(_oListGrid);
        add(_oDeleteBtn);
        add(Filler.createVerticalStrut(20));
        Grid oNewGrid = new Grid();
        oNewGrid.add(0, 0, new Label("New partition name:"));
        oNewGrid.add(1, 0, _oNameField);
        oNewGrid.add(0, 1, new Label("Job threads:"));
        oNewGrid.add(1, 1, _oSizeField);
        oNewGrid.add(1, 2, _oClusterBox);
        add(oNewGrid);
        add(_oAddBtn);
        add(Filler.createVerticalStrut(10));
        add(_oBackBtn);
        // Hidden until an action or a failed load has something to report.
        _oErrorMsg.hide();
        add(_oErrorMsg);
        _oAddBtn.addActionListener(this);
        _oDeleteBtn.addActionListener(this);
        _oBackBtn.addActionListener(this);
    }

    /**
     * Works only when the view is becoming visible, so each visit shows the current partitions.
     */
    public void selectionChange(boolean bSelected)
    {
        if (!bSelected)
            return;
        _oErrorMsg.hide();
        listPartitions();
    }

    private void listPartitions()
    {
        // The grid and checkboxes are cleared before the fetch, so a failed fetch leaves an empty
        // list and not a stale one.
        _oListGrid.removeAll();
        _oDeleteBoxes.clear();
        try
        {
            _oPartitions = new DomainProcAccess().getDpInfoListRO();
            for (int i = 0; i < _oPartitions.size(); i++)
            {
                CheckBox oBox = new CheckBox(_oPartitions.get(i).getName());
                _oDeleteBoxes.add(oBox);
                _oListGrid.add(0, i, oBox);
            }
        }
        catch (Exception e)
        {
            AppLog.logMsg(_oErrorMsg, e);
        }
    }

    /**
     * Synchronized so two actions on this panel cannot interleave their reads of the two lists.
     */
    public synchronized void actionPerformed(ActionEvent e)
    {
        _oErrorMsg.hide();
        try
        {
            if (e.getSource() == _oBackBtn)
            {
                // Marks the dashboard dirty so it shows partitions that were added or deleted
                // here.
                _oJobProcMain.setJobProvViewDirty();
                _oJobProcMain.selectView("View Partitions");
                // Returns early, so the list is not reloaded for a view that is being left.
                return;
            }
            if (e.getSource() == _oAddBtn)
            {
                String stName = _oNameField.getText().trim();
                int iSize;
                try
                {
                    iSize = Integer.parseInt(_oSizeField.getText().trim());
                }
                catch (NumberFormatException eNum)
                {
                    // Input that is not a number counts as 0, so it fails the check below; for
                    // example "abc" becomes 0 and is refused, while " 4 " is trimmed to 4.
                    iSize = 0;
                }
                // Zero and negative thread counts are refused just like a blank name.
                if (stName.length() == 0 || iSize < 1)
                {
                    _oErrorMsg.showText("A new partition needs a name and at least one job thread");
                    return;
                }
                // The third argument is the "Runs on agents" checkbox, which is not reset after
                // adding.
                new DomainProcAccess().createTX(stName, iSize, _oClusterBox.isSelected());
                // The fields are cleared only when createTX returns, so a thrown error keeps what
                // the user typed.
                _oNameField.setText("");
                _oSizeField.setText("");
            }
            else if (e.getSource() == _oDeleteBtn)
            {
                // Each checked partition is deleted on its own, so a refused one does not stop the
                // loop.
                for (int i = 0; i < _oDeleteBoxes.size(); i++)
                {
                    if (!_oDeleteBoxes.get(i).isSelected())
                        continue;
                    // Finds the partition through the same index as its checkbox, which relies on
                    // the two lists still matching. Result codes: -1 means the partition has
                    // running jobs, -2 means the engine is running, and any other result shows no
                    // message.
                    int iRes = new DomainProcAccess().deleteTX(_oPartitions.get(i).getGrpId());
                    if (iRes == -1)
                        _oErrorMsg.showText("Partition " + _oPartitions.get(i).getName() + " still has running jobs");
                    else if (iRes == -2)
                        _oErrorMsg.showText("Stop the JobServer engine before deleting partitions");
                }
            }
        }
        catch (Exception eAction)
        {
            // An exception ends the delete loop at that partition; deletions already done are
            // kept.
            AppLog.logMsg(_oErrorMsg, eAction);
        }
        // Always reloads, so the grid shows the stored state and earlier checks are cleared.
        listPartitions();
    }
}
