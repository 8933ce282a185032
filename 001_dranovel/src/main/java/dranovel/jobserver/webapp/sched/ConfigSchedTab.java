package dranovel.jobserver.webapp.sched;

import echopoint.HorizontalPanel;
import echopoint.PushButton;

import java.util.ArrayList;
import java.util.List;

import nextapp.echo.Container;
import nextapp.echo.DefaultSelectFieldModel;
import nextapp.echo.Filler;
import nextapp.echo.Label;
import nextapp.echo.Panel;
import nextapp.echo.SelectField;
import nextapp.echo.TextField;
import nextapp.echo.event.ActionEvent;
import nextapp.echo.event.ActionListener;

import dranovel.jobserver.access.SchedulerAccess;
import dranovel.jobserver.access.ServerTxException;
import dranovel.jobserver.access.UserAccess;
import dranovel.jobserver.core.acl.RegionView;
import dranovel.jobserver.core.flow.dba.JobModelRO;
import dranovel.jobserver.core.flow.dba.JobModelW;
import dranovel.jobserver.webapp.common.AppErrorException;
import dranovel.jobserver.webapp.common.AppErrorLabel;
import dranovel.jobserver.webapp.common.AppLog;
import dranovel.jobserver.webapp.common.AppStatusLabel;
import dranovel.jobserver.webapp.common.AppTitlePanel;
import dranovel.wgf.base.CardLayoutContainer;

/**
 * The scheduler's job tab: the "search" view finds the jobs the user may see and picks one; from
 * there the "run" view runs it by hand (RunJobPanel) and the "schedule" view edits its advanced
 * schedule rules (AdvancedPatternContainer) and saves them to the job and the scheduler.
 */
public class ConfigSchedTab extends Panel implements ActionListener {
	private SchedInstance _oAppInstance = null;
	private CardLayoutContainer _oCardLayout = new CardLayoutContainer();

	// search view
	private TextField _oSearchField = new TextField("*", 30);
	private PushButton _oSearchBtn = new PushButton("Search");
	private SelectField _oJobChooser = new SelectField();
	private PushButton _oRunViewBtn = new PushButton("Run Job");
	private PushButton _oSchedViewBtn = new PushButton("Schedule Rules");
	private AppErrorLabel _oSearchErrorLabel = new AppErrorLabel();
	// the jobs listed in the chooser, same index
	private List<JobModelRO> _oJobList = new ArrayList<JobModelRO>();
	private long _lSelectedJob = -1;
	private String _sSelectedJobName = null;

	// schedule view
	private Label _oSchedJobLabel = new Label();
	private Container _oPatternHolder = new Container();
	private AdvancedPatternContainer _oPatternContainer = null;
	private PushButton _oSchedBackBtn = new PushButton("<-- Back To Search");
	private PushButton _oSaveSchedBtn = new PushButton("Save Schedule");
	private AppErrorLabel _oSchedErrorLabel = new AppErrorLabel();
	private AppStatusLabel _oSchedStatusLabel = new AppStatusLabel("Schedule saved");

	public ConfigSchedTab(SchedInstance oAppInstance) {
		_oAppInstance = oAppInstance;
		this.setHorizontalAlignment(2);
		this.add(_oCardLayout);

		Panel oSearchPanel = new Panel();
		oSearchPanel.setHorizontalAlignment(2);
		oSearchPanel.add(new AppTitlePanel("Search Jobs"));
		oSearchPanel.add(Filler.createVerticalStrut(10));
		HorizontalPanel oHPanel = new HorizontalPanel();
		oHPanel.setCellSpacing(10);
		oHPanel.add(new Label("Job Name or ID:"));
		oHPanel.add(_oSearchField);
		oHPanel.add(_oSearchBtn);
		oSearchPanel.add(oHPanel);
		oSearchPanel.add(Filler.createVerticalStrut(10));
		oSearchPanel.add(_oJobChooser);
		oSearchPanel.add(Filler.createVerticalStrut(10));
		oHPanel = new HorizontalPanel();
		oHPanel.setCellSpacing(10);
		oHPanel.add(_oRunViewBtn);
		oHPanel.add(_oSchedViewBtn);
		oSearchPanel.add(oHPanel);
		oSearchPanel.add(_oSearchErrorLabel);
		_oSearchBtn.addActionListener(this);
		_oSearchField.addActionListener(this);
		_oRunViewBtn.addActionListener(this);
		_oSchedViewBtn.addActionListener(this);
		_oJobChooser.setModel(new DefaultSelectFieldModel(new String[0]));

		Panel oSchedPanel = new Panel();
		oSchedPanel.setHorizontalAlignment(2);
		oSchedPanel.add(new AppTitlePanel("Advanced Schedule Rules"));
		oSchedPanel.add(Filler.createVerticalStrut(10));
		oSchedPanel.add(_oSchedBackBtn);
		oSchedPanel.add(Filler.createVerticalStrut(10));
		oSchedPanel.add(_oSchedJobLabel);
		oSchedPanel.add(_oPatternHolder);
		oSchedPanel.add(_oSaveSchedBtn);
		oSchedPanel.add(_oSchedStatusLabel);
		oSchedPanel.add(_oSchedErrorLabel);
		_oSchedBackBtn.addActionListener(this);
		_oSaveSchedBtn.addActionListener(this);

		_oCardLayout.addView(oSearchPanel, "search");
		_oCardLayout.addView(new RunJobPanel(oAppInstance, this), "run");
		_oCardLayout.addView(oSchedPanel, "schedule");
		_oCardLayout.selectView("search");
	}

	/**
	 * Shows the named view: "search", "run" or "schedule".
	 */
	public void selectView(String sView) {
		_oCardLayout.selectView(sView);
	}

	/**
	 * @return the id of the job picked in the search view, -1 before one is picked
	 */
	public long getSelectedJob() {
		return _lSelectedJob;
	}

	/**
	 * @return the name of the job picked in the search view
	 */
	public String getSelectedJobName() {
		return _sSelectedJobName;
	}

	public void actionPerformed(ActionEvent e) {
		_oSearchErrorLabel.hide();
		_oSchedErrorLabel.hide();
		_oSchedStatusLabel.hide();
		try {
			if (e.getSource() == _oSearchBtn || e.getSource() == _oSearchField) {
				search();
			} else if (e.getSource() == _oRunViewBtn) {
				pickJob(RegionView.REGION_SCHED_RUNJOB, "run");
				selectView("run");
			} else if (e.getSource() == _oSchedViewBtn) {
				pickJob(RegionView.REGION_SCHED_EDITOR, "edit schedules");
				openSchedule();
			} else if (e.getSource() == _oSchedBackBtn) {
				selectView("search");
			} else if (e.getSource() == _oSaveSchedBtn) {
				saveSchedule();
			}
		} catch (AppErrorException oEx) {
			AppLog.logMsg(e.getSource() == _oSaveSchedBtn ? _oSchedErrorLabel : _oSearchErrorLabel, oEx);
		} catch (ServerTxException oEx) {
			AppLog.logMsg(e.getSource() == _oSaveSchedBtn ? _oSchedErrorLabel : _oSearchErrorLabel, oEx);
		}
	}

	/** Lists the jobs whose name or id matches the search text and that the user may see. */
	private void search() throws AppErrorException, ServerTxException {
		_oJobList = new SchedulerAccess().searchJobModelListRO(_oSearchField.getText().trim(),
				_oAppInstance.getUser().getName(), -1, -1, 101);
		String[] sNames = new String[_oJobList.size()];
		for (int i = 0; i < sNames.length; i++) {
			sNames[i] = _oJobList.get(i).getName() + " (" + _oJobList.get(i).getJobId() + ")";
		}
		_oJobChooser.setModel(new DefaultSelectFieldModel(sNames));
		_oJobChooser.setSelectedIndex(sNames.length == 0 ? -1 : 0);
		if (sNames.length == 0) {
			throw new AppErrorException("No jobs found");
		}
	}

	/**
	 * Takes the job chosen in the list as the selected job, when the user holds the right to the
	 * screen that is to open.
	 */
	private void pickJob(String sRegion, String sWhat) throws AppErrorException, ServerTxException {
		int iIdx = _oJobChooser.getSelectedIndex();
		if (iIdx < 0 || iIdx >= _oJobList.size()) {
			throw new AppErrorException("Select a job first");
		}
		if (!new UserAccess().haveRightsToRegion(_oAppInstance.getUser().getName(), sRegion)) {
			throw new AppErrorException("No rights to " + sWhat);
		}
		_lSelectedJob = _oJobList.get(iIdx).getJobId();
		_sSelectedJobName = _oJobList.get(iIdx).getName();
	}

	/** Shows the selected job's stored schedule rules. */
	private void openSchedule() {
		_oPatternHolder.removeAll();
		_oPatternContainer = new AdvancedPatternContainer(_oAppInstance, _lSelectedJob);
		_oPatternHolder.add(_oPatternContainer);
		_oSchedJobLabel.setText("Job: " + _sSelectedJobName + " (ID " + _lSelectedJob + ")");
		selectView("schedule");
		try {
			_oPatternContainer.populateFromDb();
		} catch (ServerTxException oEx) {
			AppLog.logMsg(_oSchedErrorLabel, oEx);
		}
	}

	/** Stores the rules of the schedule view into the job and has the scheduler take them. */
	private void saveSchedule() throws AppErrorException, ServerTxException {
		JobModelW oModel = new JobModelW(_lSelectedJob);
		_oPatternContainer.save(oModel);
		int iResult = new SchedulerAccess().updateJobSchedTX(oModel);
		if (iResult == -1) {
			throw new AppErrorException("Schedule not saved: Server Not Running");
		} else if (iResult != 0) {
			throw new AppErrorException("Schedule not saved: job not found - may no longer exist");
		}
		_oSchedStatusLabel.show();
	}
}
