/*
 * Builds the search panel, a row of action buttons and a create row, and routes every button click
 * through actionPerformed. Each click first clears the previous error, status and download, then
 * runs one action; an AppErrorException or ServerTxException from any action ends up as text in
 * the error label. The "import" and "edit job" views are built on first use, registered with the
 * EditorInstance's card layout, and reused after that. The job picked in the search panel is the
 * selection that EditorInstance.getSelectedJob and the actions here both read.
 */
package dranovel.jobserver.webapp.editor;

import echopoint.ConfirmButton;
import echopoint.HorizontalPanel;
import echopoint.PushButton;

import nextapp.echo.Container;
import nextapp.echo.Filler;
import nextapp.echo.Label;
import nextapp.echo.Panel;
import nextapp.echo.SelectField;
import nextapp.echo.TextField;
import nextapp.echo.event.ActionEvent;
import nextapp.echo.event.ActionListener;
import nextapp.echo.filetransfer.Download;

import dranovel.jobserver.access.DomainProcAccess;
import dranovel.jobserver.access.JobAccess;
import dranovel.jobserver.access.SchedulerAccess;
import dranovel.jobserver.access.ServerStateException;
import dranovel.jobserver.access.ServerTxException;
import dranovel.jobserver.access.UserAccess;
import dranovel.jobserver.core.acl.RegionView;
import dranovel.jobserver.core.flow.dba.JobModelRO;
import dranovel.jobserver.core.flow.dba.JobModelRaw;
import dranovel.jobserver.webapp.common.AppErrorException;
import dranovel.jobserver.webapp.common.AppErrorLabel;
import dranovel.jobserver.webapp.common.AppLog;
import dranovel.jobserver.webapp.common.AppStatusLabel;
import dranovel.jobserver.webapp.common.AppTitlePanel;
import dranovel.jobserver.webapp.common.JobGuiUtil;
import dranovel.jobserver.webapp.common.SearchMainPanel;

/**
 * The editor's "main" view: find a job (or app) and edit it (EditJobPanel), create a new one,
 * export it as a .jobx file, delete it (a job only once retired), or import a .jobx file
 * (ImportJobPanel).
 */
public class EditorMainPanel extends Panel implements ActionListener {
	/**
	 * Owning editor, used for the mode, the logged-in user and the card-layout views.
	 */
	private EditorInstance _oAppInstance = null;
	/**
	 * "App" or "Job", built into every button label and message so one panel serves both editors.
	 */
	private String _stKind = null;
	private SearchMainPanel _oSearchPanel = null;
	private TextField _oNewNameField = new TextField(30);
	private PushButton _oCreateBtn = null;
	private PushButton _oEditBtn = null;
	private PushButton _oExportBtn = null;
	private ConfirmButton _oDeleteBtn = null;
	private PushButton _oImportBtn = null;
	/**
	 * Holds the Download of the latest export; it is emptied at the start of every action, so an
	 * earlier download is not offered again.
	 */
	private Container _oDownloadContainer = new Container();
	private AppErrorLabel _oErrorLabel = new AppErrorLabel();
	private AppStatusLabel _oStatusLabel = new AppStatusLabel();

	public EditorMainPanel(EditorInstance oAppInstance) {
		_oAppInstance = oAppInstance;
		_stKind = oAppInstance.isAppMode() ? "App" : "Job";
		setHorizontalAlignment(2);
		add(new AppTitlePanel("Search " + _stKind + "s"));
		add(Filler.createVerticalStrut(10));
		_oSearchPanel = new SearchMainPanel(oAppInstance, _stKind);
		add(_oSearchPanel);
		add(Filler.createVerticalStrut(10));

		_oEditBtn = new PushButton("Edit " + _stKind);
		_oExportBtn = new PushButton("Export " + _stKind);
		_oDeleteBtn = new ConfirmButton("Delete " + _stKind);
		_oDeleteBtn.setMessage("Are you sure you want to delete this " + _stKind.toLowerCase() + "?");
		_oImportBtn = new PushButton("Import " + _stKind);
		HorizontalPanel oHPanel = new HorizontalPanel();
		oHPanel.setCellSpacing(10);
		oHPanel.add(_oEditBtn);
		oHPanel.add(_oExportBtn);
		oHPanel.add(_oDeleteBtn);
		oHPanel.add(_oImportBtn);
		add(oHPanel);
		add(Filler.createVerticalStrut(15));

		_oCreateBtn = new PushButton("Create " + _stKind);
		oHPanel = new HorizontalPanel();
		oHPanel.setCellSpacing(10);
		oHPanel.add(new Label("New " + _stKind + " Name:"));
		oHPanel.add(_oNewNameField);
		oHPanel.add(_oCreateBtn);
		add(oHPanel);
		add(_oErrorLabel);
		add(_oStatusLabel);
		add(_oDownloadContainer);

		// All five buttons share this panel as their listener; actionPerformed tells them apart by
		// event source.
		_oEditBtn.addActionListener(this);
		_oExportBtn.addActionListener(this);
		_oDeleteBtn.addActionListener(this);
		_oImportBtn.addActionListener(this);
		_oCreateBtn.addActionListener(this);
	}

	public SearchMainPanel getSearchPanel() {
		return _oSearchPanel;
	}

	/** True in the App editor: imports read apps. */
	public boolean isApp() {
		return _oAppInstance.isAppMode();
	}

	/** An imported job joins the search list, picked. */
	public void importNewJob(long lJobId, String stName) {
		_oSearchPanel.addJob(lJobId, stName);
	}

	public void actionPerformed(ActionEvent e) {
		// Clearing old messages here means only the result of the current click is shown.
		_oErrorLabel.hide();
		_oStatusLabel.hide();
		_oDownloadContainer.removeAll();
		try {
			if (e.getSource() == _oCreateBtn) {
				createJob();
			} else if (e.getSource() == _oImportBtn) {
				// Rights are checked before the view is built, so a user without the import region
				// never gets the panel.
				checkRights(isApp() ? RegionView.REGION_APP_IMPORT : RegionView.REGION_JOB_EDITOR_IMPORT, "import");
				// selectView returns null only when the view was never added; the panel is then
				// built and added once, and later clicks just select it again.
				if (_oAppInstance.selectView("import") == null) {
					_oAppInstance.addView(new ImportJobPanel(_oAppInstance, this), "import");
					_oAppInstance.selectView("import");
				}
			} else if (e.getSource() == _oEditBtn) {
				// Called only for its check: it throws when nothing is picked, so the edit view
				// never opens without a selection.
				selectedJob();
				editJob();
			} else if (e.getSource() == _oExportBtn) {
				// Checks run in order: a job must be picked, then the export right held; only then
				// is the export file written.
				long lJobId = selectedJob();
				checkRights(isApp() ? RegionView.REGION_APP_EXPORT : RegionView.REGION_JOB_EDITOR_EXPORT, "export");
				String stPath = new JobAccess().createExportDownloadFile(lJobId, isApp());
				// A null path means the server had no such job to export.
				if (stPath == null)
					throw new AppErrorException(_stKind + " not found - may no longer exist");
				// The file is offered as generic binary, under its own file name, through
				// JSDownloadProvider.
				_oDownloadContainer.add(new Download(new JSDownloadProvider(stPath, "application/octet-stream"), true));
				_oStatusLabel.showText("Exported " + _stKind + ": " + _oSearchPanel.getSelectedJobName());
			} else if (e.getSource() == _oDeleteBtn) {
				deleteJob();
			}
		} catch (AppErrorException oEx) {
			// Both exception types are reported the same way, in this panel's error label.
			AppLog.logMsg(_oErrorLabel, oEx);
		} catch (ServerTxException oEx) {
			AppLog.logMsg(_oErrorLabel, oEx);
		}
	}

	private long selectedJob() throws AppErrorException {
		// -1 is the search panel's value for no selection.
		long lJobId = _oSearchPanel.getSelectedJob();
		if (lJobId == -1)
			throw new AppErrorException("Select a " + _stKind.toLowerCase() + " first");
		return lJobId;
	}

	private void checkRights(String stRegion, String stWhat) throws AppErrorException, ServerTxException {
		// Rights are asked of the server on each click, for the current user and the region chosen
		// by mode.
		if (!new UserAccess().haveRightsToRegion(_oAppInstance.getUser().getName(), stRegion))
			throw new AppErrorException("No rights to " + stWhat);
	}

	/** Opens the attributes of the picked job; the view is made once. */
	private void editJob() {
		if (_oAppInstance.selectView("edit job") == null) {
			_oAppInstance.addView(new EditJobPanel(_oAppInstance, _oSearchPanel), "edit job");
			_oAppInstance.selectView("edit job");
		}
	}

	/**
	 * Adds a job of the typed name, in the first group and partition the user may use, and opens
	 * it for editing.
	 */
	private void createJob() throws AppErrorException, ServerTxException {
		// A null field is treated as empty and spaces are trimmed, so a blank name is refused.
		String stName = _oNewNameField.getText() == null ? "" : _oNewNameField.getText().trim();
		if (stName.length() == 0)
			throw new AppErrorException("Must specify a name");
		// The SelectField is thrown away; only the returned group ids are used, and the new job
		// takes the first one.
		long[] arGroups = JobGuiUtil.generateJobGroupModel(new SelectField(), false);
		if (arGroups.length == 0)
			throw new AppErrorException("User does not have rights to any Groups");
		JobModelRaw oRaw = new JobModelRaw();
		oRaw.stName = stName;
		oRaw.lJobGroup = arGroups[0];
		// Only jobs get a partition; an app is created with no resource group set.
		if (!isApp()) {
			long[] arPartitions = JobGuiUtil.generateProcDomainModel(new SelectField(), false);
			if (arPartitions.length == 0)
				throw new AppErrorException("User does not have rights to any Partitions");
			oRaw.lResourceGrp = arPartitions[0];
		}
		long lJobId = new JobAccess().createJobTX(oRaw, isApp());
		// The name field is emptied and the new id added to the search list before the edit view
		// opens on it.
		_oNewNameField.setText("");
		_oSearchPanel.addJob(lJobId, stName);
		editJob();
	}

	/** Deletes the picked job, which must be retired first (an app needs not). */
	private void deleteJob() throws AppErrorException, ServerTxException {
		long lJobId = selectedJob();
		// Deleting an app needs the app-edit region; deleting a job needs the job-delete region.
		checkRights(isApp() ? RegionView.REGION_APP_EDIT : RegionView.REGION_JOB_EDITOR_DELETE, "delete");
		if (!isApp()) {
			JobModelRO oJob = null;
			try {
				oJob = new SchedulerAccess().getJobModelRO(lJobId, DomainProcAccess.DB_READ);
			} catch (ServerStateException oEx) {
				// the stored model is read, the server's state does not matter
			}
			if (oJob != null && oJob.getRetired() == 1)
				throw new AppErrorException("Retire the job before deleting it");
		}
		// The name is read before the delete, because removeJob drops it from the list.
		String stName = _oSearchPanel.getSelectedJobName();
		new JobAccess().deleteJobTX(lJobId);
		_oSearchPanel.removeJob(lJobId);
		_oStatusLabel.showText("Deleted " + _stKind + ": " + stName);
	}
}
