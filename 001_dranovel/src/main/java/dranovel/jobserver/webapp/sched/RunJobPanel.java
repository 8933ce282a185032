/*
 * Builds an Echo panel for starting one job by hand, showing its name, id and description plus an
 * optional effective date range, a priority, input properties, upload files and an email flag.
 * When the view is selected, selectionChange reads the selected job id and, only if it changed,
 * resets every input and loads the description through SchedulerAccess. The confirmed run button
 * gathers the maps from RunPropertyPanel and RunUploadPanel and passes them to run, which parses
 * the dates, resolves the email address, calls JobAccess.runJobTX and turns negative result codes
 * into exceptions. Which constructor was used decides whether the back button and job lookup go
 * through a ConfigSchedTab or through the AuthInstance and breadcrumb.
 */
package dranovel.jobserver.webapp.sched;

import echopoint.ConfirmButton;
import echopoint.HorizontalPanel;
import echopoint.PushButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import nextapp.echo.Button;
import nextapp.echo.CheckBox;
import nextapp.echo.DefaultSelectFieldModel;
import nextapp.echo.Filler;
import nextapp.echo.Grid;
import nextapp.echo.Insets;
import nextapp.echo.Label;
import nextapp.echo.Panel;
import nextapp.echo.SelectField;
import nextapp.echo.TextArea;
import nextapp.echo.event.ActionEvent;
import nextapp.echo.event.ActionListener;

import dranovel.jobserver.access.JobAccess;
import dranovel.jobserver.access.SchedulerAccess;
import dranovel.jobserver.access.ServerStateException;
import dranovel.jobserver.access.ServerTxException;
import dranovel.jobserver.access.UserAccess;
import dranovel.jobserver.core.acl.UserModel;
import dranovel.jobserver.core.flow.dba.JobModelRO;
import dranovel.jobserver.util.FileBufferWrapper;
import dranovel.jobserver.webapp.common.AppBaseException;
import dranovel.jobserver.webapp.common.AppErrorException;
import dranovel.jobserver.webapp.common.AppErrorLabel;
import dranovel.jobserver.webapp.common.AppLog;
import dranovel.jobserver.webapp.common.AppMsgControlException;
import dranovel.jobserver.webapp.common.AppStatusLabel;
import dranovel.jobserver.webapp.common.AppTitlePanel;
import dranovel.jobserver.webapp.common.BreadCrum;
import dranovel.jobserver.webapp.common.JScriptDateField;
import dranovel.jobserver.webapp.common.MyTimeField;
import dranovel.jobserver.webapp.common.NameValueLabel;
import dranovel.wgf.base.AuthInstance;
import dranovel.wgf.base.HelpPanel;
import dranovel.wgf.base.SelectableViewListener;

/**
 * Panel used to submit a Job manually for running
 */
public class RunJobPanel extends Panel implements ActionListener, SelectableViewListener {
	private AuthInstance _oAppInstance = null;
	/**
	 * Set only by the SchedInstance constructor; when null, back navigation uses the breadcrumb
	 * and the selected job comes from the AuthInstance.
	 */
	private ConfigSchedTab _oMainContainer = null;
	private BreadCrum _oGoBackCrum = null;
	private ConfirmButton _oRunBtn = null;
	private Label _oModifySaveRunOrLabel = new Label(" OR ");
	private PushButton _oBackBtn = null;
	private CheckBox _oEmailMeCheckBox = new CheckBox("Send me email when job finishes running");

	/**
	 * Holds -1 until a job is selected; selectionChange compares against it, so the first
	 * selection of any other id triggers a full reset.
	 */
	private long _lCurrentJobId = -1;
	private NameValueLabel _oJobIdLabel = new NameValueLabel("ID: ");
	private NameValueLabel _oJobNameLabel = new NameValueLabel("Job Name: ");
	private TextArea _oJobDesc = new TextArea();
	/**
	 * run parses the date field text and the time field text joined by one space, so both fields
	 * together must match this month-day-year plus 12-hour time with AM/PM pattern.
	 */
	private SimpleDateFormat _oDateFormat = new SimpleDateFormat("MMM d, yyyy hh:mm a");

	private AppErrorLabel _oMsgErrorLabel = new AppErrorLabel();
	private AppStatusLabel _oMsgStatusLabel = new AppStatusLabel("Success - Job posted to JobServer for running with run id: ");

	/**
	 * The unprefixed date/time pair is the effective end of the range; the "Prior" pair below is
	 * the effective start.
	 */
	private JScriptDateField _oEffDateField = null;
	private MyTimeField _oEffTimeField = null;

	private JScriptDateField _oEffPriorDateField = null;
	private MyTimeField _oEffPriorTimeField = null;

	private SelectField _oPriorityChooser = new SelectField();

	private PushButton _oAddPropertyBtn = new PushButton("More Inputs");
	private PushButton _oAddUploadFileBtn = new PushButton("More Files");
	/**
	 * Both panels start with one row; the "More Inputs" and "More Files" buttons append rows.
	 */
	private RunPropertyPanel _oRunPropertyPanel = new RunPropertyPanel(1);
	private RunUploadPanel _oRunUploadPanel = new RunUploadPanel(1);

	private Button _oClearPropertiesBtn = new PushButton("Clear All");

	private CheckBox _oViewDateRangeCBox = new CheckBox("Configure Optional Date Range");

	private Label _oUploadFileNameLabel = new Label();

	private Grid _oDateGrid = null;

	/**
	 * Constructor.
	 * 
	 * @param oAppInstance
	 * @param oGoBackCrum
	 */
	public RunJobPanel(AuthInstance oAppInstance, BreadCrum oGoBackCrum) {
		// With this constructor _oMainContainer stays null, so actionPerformed sends the back
		// button to _oGoBackCrum.goBack().
		_oAppInstance = oAppInstance;
		_oGoBackCrum = oGoBackCrum;
		this.initGUI();
	}

	/**
	 * Constructor.
	 * 
	 * @param oAppInstance
	 * @param oMainContainer
	 */
	public RunJobPanel(SchedInstance oAppInstance, ConfigSchedTab oMainContainer) {
		// With a container set, the back button selects its "search" view and selectionChange
		// reads the job id from it, though the job name still comes from the instance.
		_oAppInstance = oAppInstance;
		_oMainContainer = oMainContainer;
		this.initGUI();
	}

	/**
	 * Initialize the GUI.
	 */
	private void initGUI() {
		this.setHorizontalAlignment(2);

		this.add(new HelpPanel("help-docs/jobSchedRunJob-help.html", 580, 570));
		this.add(Filler.createVerticalStrut(5));

		this.add(new AppTitlePanel("Manually Run Job"));

		this.add(Filler.createVerticalStrut(10));

		_oBackBtn = new PushButton("<-- Back To Search");
		_oBackBtn.addActionListener(this);
		this.add(_oBackBtn);

		this.add(Filler.createVerticalStrut(15));

		Grid oTempGrid = null;
		oTempGrid = new Grid();
		oTempGrid.setCellMargin(5);

		this.add(oTempGrid);

		// JOB ID
		oTempGrid.add(0, 0, _oJobNameLabel).add(Filler.createHorizontalStrut(10));
		oTempGrid.add(1, 0, _oJobIdLabel).add(Filler.createHorizontalStrut(10));
		Grid.Cell oCell = oTempGrid.add(2, 0, new Label("Description"));
		oCell.add(Filler.createVerticalStrut(1));
		oCell.add(_oJobDesc);
		_oJobDesc.setColumns(55);
		_oJobDesc.setRows(3);
		oCell.add(Filler.createVerticalStrut(10));

		this.add(_oViewDateRangeCBox);

		_oDateGrid = new Grid();
		// Hiding the grid only affects display; run parses these fields on every run, so their
		// default values are sent even when the range was never shown.
		_oDateGrid.setVisible(false);
		_oDateGrid.setCellMargin(5);
		this.add(_oDateGrid);

		// JScriptDateField
		_oEffDateField = new JScriptDateField(Calendar.getInstance());
		// selectionChange resets both time fields to this same "12:00 AM" text when the job
		// changes.
		_oEffTimeField = new MyTimeField("12:00 AM");

		_oEffPriorDateField = new JScriptDateField(Calendar.getInstance());
		_oEffPriorTimeField = new MyTimeField("12:00 AM");

		Grid.Cell oTempCell = null;
		oTempCell = _oDateGrid.add(0, 0, new Label("(Specify Optional Effective Time Range)"));
		oTempCell.setInsets(new Insets(0, 10, 0, 10));
		oTempCell.setHorizontalAlignment(4);
		oTempCell.setColumnSpan(4);

		_oDateGrid.add(0, 1, new Label("Effective Start Time:"));
		_oDateGrid.add(2, 1, new Label("Effective End Time:"));

		// The start pair takes columns 0 and 1 and the end pair columns 2 and 3, each laid out
		// under the header labels of row 1.
		_oDateGrid.add(0, 2, _oEffPriorDateField).setInsets(new Insets(0, 0, 5, 0));
		_oDateGrid.add(1, 2, _oEffPriorTimeField).setInsets(new Insets(0, 0, 30, 0));

		_oDateGrid.add(2, 2, _oEffDateField).setInsets(new Insets(0, 0, 5, 0));
		_oDateGrid.add(3, 2, _oEffTimeField).setInsets(new Insets(0, 0, 30, 0));

		this.add(Filler.createVerticalStrut(15));

		// Horizontal Panel
		HorizontalPanel oHPanel = new HorizontalPanel();
		oHPanel.setHorizontalAlignment(16);
		this.add(oHPanel);

		Panel oLeftPanel = new Panel();
		oLeftPanel.setHorizontalAlignment(16);
		oHPanel.add(oLeftPanel);

		oLeftPanel.add(new Label("(Priority)"));
		oLeftPanel.add(Filler.createVerticalStrut(1));
		oLeftPanel.add(_oPriorityChooser);

		oHPanel.add(Filler.createHorizontalStrut(20));

		Panel oRightPanel = new Panel();
		oRightPanel.setHorizontalAlignment(4);
		oHPanel.add(oRightPanel);

		oRightPanel.add(new Label("(Job Input Properties)"));
		oRightPanel.add(Filler.createVerticalStrut(4));
		oRightPanel.add(_oRunPropertyPanel);
		oRightPanel.add(Filler.createVerticalStrut(3));
		oRightPanel.add(_oAddPropertyBtn);
		_oAddPropertyBtn.addActionListener(this);

		oRightPanel.add(Filler.createVerticalStrut(15));
		oRightPanel.add(new Label("(Job Upload Files)"));
		oRightPanel.add(Filler.createVerticalStrut(4));
		oRightPanel.add(_oRunUploadPanel);
		oRightPanel.add(Filler.createVerticalStrut(3));
		oRightPanel.add(_oAddUploadFileBtn);
		_oAddUploadFileBtn.addActionListener(this);

		this.add(Filler.createVerticalStrut(15));

		this.add(_oEmailMeCheckBox);

		this.add(Filler.createVerticalStrut(15));

		// The confirmation message is shown before the action reaches actionPerformed, so a
		// cancelled prompt starts no run.
		_oRunBtn = new ConfirmButton("Run Job Now!");
		_oRunBtn.setMessage("Are you sure you want to run this Job?");
		_oRunBtn.addActionListener(this);
		_oClearPropertiesBtn.addActionListener(this);
		_oViewDateRangeCBox.addActionListener(this);

		HorizontalPanel oBtnPanel = null;
		oBtnPanel = new HorizontalPanel();
		oBtnPanel.setCellSpacing(10);
		this.add(oBtnPanel);

		oBtnPanel.add(_oRunBtn);

		oBtnPanel.add(_oClearPropertiesBtn);

		this.add(Filler.createVerticalStrut(4));
		this.add(Filler.createHorizontalStrut(7));
		this.add(_oMsgStatusLabel);
		this.add(_oMsgErrorLabel);

		this.add(Filler.createVerticalStrut(10));

		// priority choices: "Default" followed by 1..20
		String sStringList[] = new String[21];
		// The list index equals the priority number for entries 1 to 20, so choosing "7" selects
		// index 7 and runJobTX receives 7; index 0 is sent as -1.
		sStringList[0] = "Default";
		for (int i = 1; i < sStringList.length; i++) {
			sStringList[i] = String.valueOf(i);
		}
		DefaultSelectFieldModel model = new DefaultSelectFieldModel(sStringList);

		_oPriorityChooser.setModel(model);
		_oPriorityChooser.setSelectedIndex(0);
	}

	/**
	 * Perform an action.
	 * 
	 * @param e The event
	 */
	public synchronized void actionPerformed(ActionEvent e) {
		// Both message labels are hidden first so only the outcome of the current action is
		// visible afterwards.
		_oMsgErrorLabel.hide();
		_oMsgStatusLabel.hide();

		if (e.getSource() == _oBackBtn) {
			if (_oMainContainer != null) {
				_oMainContainer.selectView("search");
			} else {
				_oGoBackCrum.goBack();
			}
		} else if (e.getSource() == _oRunBtn) {
			try {
				Map<String, Object> propertyMap = null;
				Map<String, FileBufferWrapper> uploadedFileMap = null;
				try {
					propertyMap = (Map<String, Object>) _oRunPropertyPanel.getPropertyMap();
					uploadedFileMap = _oRunUploadPanel.getPropertyMap();
				} catch (ProperyMapException oExx) {
					throw new AppErrorException(oExx.getMessage());
				}
				long lRunId = this.run(propertyMap, uploadedFileMap);

				// Reached only when run returned an id other than -1, -2 or -3, because those
				// codes throw inside run.
				_oMsgStatusLabel.showText("Success - Job posted to JobServer for running with run id: " + lRunId);
			} catch (AppBaseException oEx) {
				// On any failure the status label stays hidden and the message is written to the
				// error label.
				AppLog.logMsg(_oMsgErrorLabel, oEx);
			} catch (ServerTxException oEx) {
				AppLog.logMsg(_oMsgErrorLabel, oEx);
			}
		} else if (e.getSource() == _oAddPropertyBtn) {
			_oRunPropertyPanel.addRow();
		} else if (e.getSource() == _oAddUploadFileBtn) {
			_oRunUploadPanel.addRow();
		} else if (e.getSource() == _oViewDateRangeCBox) {
			// Toggling the checkbox changes only visibility; values already entered in the date
			// grid are kept.
			if (_oViewDateRangeCBox.isSelected()) {
				_oDateGrid.setVisible(true);
			} else {
				_oDateGrid.setVisible(false);
			}
		} else if (e.getSource() == _oClearPropertiesBtn) {
			_oRunPropertyPanel.clearProperties();
			// Passing the current id keeps the upload panel on the same job while its rows are
			// emptied and its temporary upload folder for that job is deleted.
			_oRunUploadPanel.clearProperties(_lCurrentJobId);
		}
	}

	/**
	 * Handles a change of the selection of this view.
	 * 
	 * @param bSelected TRUE if the item is selected
	 * @see dranovel.wgf.base.SelectableViewListener#selectionChange(boolean)
	 */
	public void selectionChange(boolean bSelected) {
		// Deselection changes nothing, so entered values survive switching away and back.
		if (bSelected) {
			if (_oMsgErrorLabel.isVisible()) {
				_oMsgErrorLabel.setVisible(false);
			}

			long lSelectedJob = -1;
			if (_oMainContainer != null) {
				lSelectedJob = _oMainContainer.getSelectedJob();
			} else {
				lSelectedJob = _oAppInstance.getSelectedJob();
			}

			// Reselecting the same job keeps the user's inputs; for example, returning to job 12
			// keeps its properties, while switching to 13 clears them.
			if (_lCurrentJobId != lSelectedJob) {
				_lCurrentJobId = lSelectedJob;
				// 1 - resets date fields
				_oEffDateField.setSelectedDate(Calendar.getInstance());
				_oEffPriorDateField.setSelectedDate(Calendar.getInstance());
				_oEffTimeField.setText("12:00 AM");
				_oEffPriorTimeField.setText("12:00 AM");
				_oJobIdLabel.setText(String.valueOf(_lCurrentJobId));
				_oJobNameLabel.setText(_oAppInstance.getSelectedJobName());
				_oRunPropertyPanel.clearProperties();

				// The upload panel deletes the temporary folder of the previous job before
				// adopting the new id.
				_oRunUploadPanel.clearProperties(_lCurrentJobId);

				_oEmailMeCheckBox.setSelected(false);

				SchedulerAccess oSchedulerAccess = new SchedulerAccess();
				JobModelRO oJobModelRO = null;

				try {
					// On a server error the description keeps its previous text and the error is
					// logged to the error label; the remaining resets still run.
					oJobModelRO = oSchedulerAccess.getJobModelRO(_lCurrentJobId, 1);
					_oJobDesc.setText(oJobModelRO.getDescr());
				} catch (ServerTxException oEx) {
					AppLog.logMsg(_oMsgErrorLabel, oEx);
				} catch (ServerStateException oEx) {
					AppLog.logMsg(_oMsgErrorLabel, oEx);
				}

				// Priority goes back to "Default", which run sends as -1.
				_oPriorityChooser.setSelectedIndex(0);
			}
		}
	}

	/**
	 * Run the job.
	 * 
	 * @param oPropertyMap The property map
	 * @param oUploadedFileMap The uploaded files by property name
	 * @return The run id
	 * @throws ServerTxException   Thrown on server communication error
	 * @throws AppMsgControlException
	 * @throws AppErrorException   Thrown on input validation error
	 */
	private long run(Map<String, Object> oPropertyMap, Map<String, FileBufferWrapper> oUploadedFileMap)
			throws ServerTxException, AppMsgControlException, AppErrorException {
		// Both dates are always produced here; runJobTX receives the end date before the start
		// date.
		Date dtEffEnd = null;
		Date dtEffStart = null;
		String sUserEmail = null; // no email by default
		// validate all date fields parse
		try {
			// A ParseException in either field ends the run with a validation error before any
			// server call is made.
			dtEffEnd = _oDateFormat.parse(_oEffDateField.getText() + " " + _oEffTimeField.getText());
			dtEffStart = _oDateFormat.parse(_oEffPriorDateField.getText() + " " + _oEffPriorTimeField.getText());
		} catch (ParseException pe) {
			throw new AppErrorException("Date/Time fields not formatted properly");
		}

		UserAccess oUserAccess = new UserAccess();
		UserModel oUserModel;
		
		JobAccess oRunJob = new JobAccess();
		
		long lRunId = -1;

		try {
			// The email address is looked up by the logged-in user's name and used only if it is
			// non-blank and contains '@'; otherwise the run proceeds with no email and no message.
			if (_oEmailMeCheckBox.isSelected()) {
				oUserModel = oUserAccess.getUser(_oAppInstance.getUser().getName());

				if (oUserModel.stEmail != null && oUserModel.stEmail.trim().length() != 0) {
					// poor validation
					if (oUserModel.stEmail.contains("@")) {
						sUserEmail = oUserModel.stEmail;
					}
				}
			} else {
				// user does not want to be sent an email
				sUserEmail = null;
			}

			if (_oPriorityChooser.getSelectedIndex() == 0) {
				lRunId = oRunJob.runJobTX(_lCurrentJobId, dtEffEnd, dtEffStart, _oAppInstance.getUser().getName(),
						sUserEmail, -1, oPropertyMap, oUploadedFileMap);
			} else {
				lRunId = oRunJob.runJobTX(_lCurrentJobId, dtEffEnd, dtEffStart, _oAppInstance.getUser().getName(),
						sUserEmail, _oPriorityChooser.getSelectedIndex(), oPropertyMap, oUploadedFileMap);

			}
			// runJobTX signals failure through negative ids: -1 means the server is not running,
			// -2 the job was not found and -3 the one-at-a-time restriction; any other value is
			// returned as the run id.
			if (lRunId == -1) {
				throw new AppMsgControlException("Not able to run Job: Server Not Running");
			} else if (lRunId == -2) {
				throw new AppErrorException("Job not found - may no longer exist");
			} else if (lRunId == -3) {
				throw new AppErrorException("Job not run - One-At-A-Time Restriction");
			}
		} catch (ServerStateException ex) {
			throw new AppMsgControlException("Not able to run Job: Server Not Running");
		}
		return lRunId;
	}

}
