/*
 * Shows, for the user picked in the RightsInstance's main view, one check box per job group and
 * per partition plus two all-or-nothing boxes. populateWidgets reads the user's rights and the
 * full group and partition lists from the server, keeps the held ids as the baseline and rebuilds
 * both grids. save compares the boxes against that baseline and sends only the differences, after
 * which the panel reloads, so the new state becomes the baseline. Refresh reloads and drops
 * unsaved ticks; the panel loads again on selection only when the picked user has changed.
 */
package dranovel.jobserver.webapp.rights;

import echopoint.PushButton;

import java.util.ArrayList;
import java.util.List;

import nextapp.echo.CheckBox;
import nextapp.echo.Filler;
import nextapp.echo.Grid;
import nextapp.echo.Insets;
import nextapp.echo.Label;
import nextapp.echo.Panel;
import nextapp.echo.event.ActionEvent;
import nextapp.echo.event.ActionListener;

import dranovel.jobserver.access.DomainProcAccess;
import dranovel.jobserver.access.ServerTxException;
import dranovel.jobserver.access.UserAccess;
import dranovel.jobserver.core.acl.JobGroupModel;
import dranovel.jobserver.core.acl.UserModel;
import dranovel.jobserver.core.flow.WbMgrInfo;
import dranovel.jobserver.webapp.common.AppErrorLabel;
import dranovel.jobserver.webapp.common.AppLog;
import dranovel.jobserver.webapp.common.AppStatusLabel;
import dranovel.wgf.base.SelectableViewListener;

/**
 * Panel for editing one user's job rights: the right to all job groups or to single groups, and
 * the right to all partitions or to single partitions. Save stores the differences from what was
 * loaded.
 */
public class JobRightsPanel extends Panel
	implements ActionListener, SelectableViewListener {
	/**
	 * Gives the user picked in the main view and the view switch used by Back.
	 */
	private RightsInstance _oAppInstance = null;
	private PushButton _oBackBtn = new PushButton("<--Back");
	private PushButton _oRefreshBtn = new PushButton("Refresh");
	private PushButton _oSaveBtn = new PushButton("Save");
	private CheckBox _oAllGroupsBox = new CheckBox("All Job Groups");
	private CheckBox _oAllPartitionsBox = new CheckBox("All Partitions");
	private Grid _oGroupGrid = new Grid();
	private Grid _oPartitionGrid = new Grid();
	private AppErrorLabel _oErrorMsg = new AppErrorLabel();
	private AppStatusLabel _oStatusMsg =
	new AppStatusLabel("Changes applied! - Active users must log off " +
	"for changes to take effect");
	/** User whose rights are shown; null until the panel is first selected. */
	private String _stUsername = null;
	/** The rights as loaded, and one check box per job group and per partition, by id. */
	private boolean _bAllGroups = false;
	private boolean _bAllPartitions = false;
	/**
	 * Ids and boxes are parallel lists: index i of each is the same group, in the order it was
	 * added to the grid.
	 */
	private List<Long> _oGroupIds = new ArrayList<Long>();
	private List<CheckBox> _oGroupBoxes = new ArrayList<CheckBox>();
	/**
	 * Groups the user held at the last load; the baseline save compares against.
	 */
	private List<Long> _oUserGroups = new ArrayList<Long>();
	private List<Long> _oPartitionIds = new ArrayList<Long>();
	private List<CheckBox> _oPartitionBoxes = new ArrayList<CheckBox>();
	/**
	 * Partitions the user held at the last load.
	 */
	private List<Long> _oUserPartitions = new ArrayList<Long>();
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	public JobRightsPanel(RightsInstance instance) {
		_oAppInstance = instance;

		setInsets(new Insets(10, 5));
		setHorizontalAlignment(2);

		_oBackBtn.addActionListener(this);
		_oRefreshBtn.addActionListener(this);
		_oSaveBtn.addActionListener(this);

		add(_oBackBtn);
		add(Filler.createHorizontalStrut(5));
		add(_oRefreshBtn);
		add(Filler.createHorizontalStrut(5));
		add(_oSaveBtn);
		add(Filler.createVerticalStrut(4));
		add(new Label(" "));
		add(_oErrorMsg);
		add(_oStatusMsg);
		add(Filler.createVerticalStrut(20));
		add(_oAllGroupsBox);
		add(_oGroupGrid);
		add(Filler.createVerticalStrut(20));
		add(_oAllPartitionsBox);
		add(_oPartitionGrid);
	} //end constructor
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	public void actionPerformed(ActionEvent oActionEvent) {
		_oErrorMsg.hide();
		_oStatusMsg.hide();
		if (oActionEvent.getSource() == _oBackBtn) {
			// Leaves any unsaved ticks in place; they are lost only on the next load.
			_oAppInstance.selectView("main");
		} else if (oActionEvent.getSource() == _oRefreshBtn) {
			try {
				populateWidgets();
			} catch (ServerTxException oException) {
				AppLog.logMsg(_oErrorMsg, oException);
			}
		} else if (oActionEvent.getSource() == _oSaveBtn) {
			try {
				save();
				// Reloading after save makes the stored rights the new baseline, so a second Save
				// sends nothing.
				populateWidgets();
				// Shown only when both save and reload succeeded; a failure goes to the error
				// label instead.
				_oStatusMsg.show();
			} catch (ServerTxException oException) {
				AppLog.logMsg(_oErrorMsg, oException);
			}
		}
	} //end actionPerformed
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	// Loads the rights of the user selected in the main panel, when that user changed
	public void selectionChange(boolean bSelected) {
		if (bSelected) {
			String stSelectedUser = _oAppInstance.getSelectedUser();
			// A first selection or a different user loads; reselecting the same user keeps the
			// boxes as they are, unsaved ticks included.
			if (_stUsername == null || !stSelectedUser.equals(_stUsername)) {
				_stUsername = stSelectedUser;
				try {
					populateWidgets();
				} catch (ServerTxException oException) {
					AppLog.logMsg(_oErrorMsg, oException);
				}
			}
		}
	} //end selectionChange
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	private void populateWidgets() throws ServerTxException {
		UserAccess oUserAccess = new UserAccess();
		UserModel oUser = oUserAccess.getUser(_stUsername);
		// A box is ticked only when the stored flag equals UserModel.ON.
		_bAllGroups = UserModel.ON.equals(oUser.iAllJobGroups);
		_bAllPartitions = UserModel.ON.equals(oUser.iAllPartitions);
		_oAllGroupsBox.setSelected(_bAllGroups);
		_oAllPartitionsBox.setSelected(_bAllPartitions);

		_oUserGroups = oUserAccess.getUserJobGroups(_stUsername);
		// The lists and grids are cleared before refilling, so reloads never add rows twice.
		_oGroupIds.clear();
		_oGroupBoxes.clear();
		_oGroupGrid.removeAll();
		List aGroups = oUserAccess.getAvailableJobGroups(null);
		for (int i = 0; i < aGroups.size(); i++) {
			JobGroupModel oGroup = (JobGroupModel) aGroups.get(i);
			// Each group's row number is its position in the server's list.
			addRow(_oGroupGrid, i, oGroup.stName, oGroup.lId, _oUserGroups, _oGroupIds, _oGroupBoxes);
		}

		_oUserPartitions = new DomainProcAccess().getPartitionUserList(_stUsername);
		_oPartitionIds.clear();
		_oPartitionBoxes.clear();
		_oPartitionGrid.removeAll();
		List<WbMgrInfo> aPartitions = new DomainProcAccess().getDpInfoListRO(DomainProcAccess.DB_READ);
		for (int i = 0; i < aPartitions.size(); i++) {
			WbMgrInfo oPartition = aPartitions.get(i);
			addRow(_oPartitionGrid, i, oPartition.getName(), oPartition.getGrpId(), _oUserPartitions,
				_oPartitionIds, _oPartitionBoxes);
		}
	}
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	private void addRow(Grid oGrid, int row, String stName, long id, List<Long> aHeld,
			List<Long> aIds, List<CheckBox> aBoxes) {
		CheckBox oBox = new CheckBox();
		// A box starts ticked when its id is among the ids the user holds.
		oBox.setSelected(aHeld.contains(Long.valueOf(id)));
		oGrid.add(0, row, oBox);
		oGrid.add(1, row, new Label(stName));
		aIds.add(Long.valueOf(id));
		aBoxes.add(oBox);
	}
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	// Stores what changed since the rights were loaded
	private void save() throws ServerTxException {
		UserAccess oUserAccess = new UserAccess();
		// An all-box is sent only when its state differs from what was loaded.
		if (_oAllGroupsBox.isSelected() != _bAllGroups) {
			if (_oAllGroupsBox.isSelected()) {
				oUserAccess.addRightToAllJobGroups(_stUsername);
			} else {
				oUserAccess.removeRightToAllJobGroups(_stUsername);
			}
		}
		if (_oAllPartitionsBox.isSelected() != _bAllPartitions) {
			if (_oAllPartitionsBox.isSelected()) {
				oUserAccess.addRightToAllPartitions(_stUsername);
			} else {
				oUserAccess.removeRightToAllPartitions(_stUsername);
			}
		}
		// Adds and removals for groups are worked out from the same baseline before either is
		// sent.
		ArrayList aAdd = changed(_oGroupIds, _oGroupBoxes, _oUserGroups, true);
		ArrayList aDel = changed(_oGroupIds, _oGroupBoxes, _oUserGroups, false);
		if (!aAdd.isEmpty()) {
			oUserAccess.addUserJobGroupAssocation(_stUsername, aAdd);
		}
		if (!aDel.isEmpty()) {
			oUserAccess.deleteUserJobGroupAssocation(_stUsername, aDel);
		}
		aAdd = changed(_oPartitionIds, _oPartitionBoxes, _oUserPartitions, true);
		aDel = changed(_oPartitionIds, _oPartitionBoxes, _oUserPartitions, false);
		// Empty lists are not sent, so an unchanged grid costs no server call.
		if (!aAdd.isEmpty()) {
			oUserAccess.addUserPartitionAssocation(_stUsername, aAdd);
		}
		if (!aDel.isEmpty()) {
			oUserAccess.deleteUserPartitionAssocation(_stUsername, aDel);
		}
	}
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	// The ids now ticked and not held before (bTicked), or held before and now not ticked
	private ArrayList changed(List<Long> aIds, List<CheckBox> aBoxes, List<Long> aHeld, boolean bTicked) {
		ArrayList aIdsChanged = new ArrayList();
		for (int i = 0; i < aIds.size(); i++) {
			// Example: ids [5, 7, 9], held [7, 9], boxes for 5 and 7 ticked. With bTicked true, 5
			// is ticked and not held, so it is added, while 7 is ticked but already held and
			// skipped. With bTicked false, 9 is unticked and held, so it is removed. Result: add
			// [5], remove [9].
			if (aBoxes.get(i).isSelected() == bTicked && aHeld.contains(aIds.get(i)) != bTicked) {
				aIdsChanged.add(aIds.get(i));
			}
		}
		return aIdsChanged;
	}
}
