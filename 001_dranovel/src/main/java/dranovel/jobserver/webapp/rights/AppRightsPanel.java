/*
 * Builds an administration panel that shows one On/Off choice for each application right of a
 * single user, and writes the chosen set back to the server. The constructor lays out a
 * three-column grid. Each row pairs a label with two radio buttons joined in their own
 * ButtonGroup, and the rows are grouped into sections under header rows. selectionChange takes the
 * user named by the RightsInstance, records it in _stUsername and calls populateWidgets, which
 * asks UserAccess for that user's region list and sets every pair from it. Save calls save, which
 * collects the region constant of each pair set to On and sends that list for the same user.
 * actionPerformed also handles Back and Refresh, turns child rows Off when certain sections are
 * switched Off, and keeps the view-only and edit/view rows of the scheduler and bundle sections
 * exclusive; a user must be loaded before saving, since save uses the name recorded during the
 * load.
 */
package dranovel.jobserver.webapp.rights;

import echopoint.PushButton;

import java.util.ArrayList;

import nextapp.echo.ButtonGroup;
import nextapp.echo.Color;
import nextapp.echo.Filler;
import nextapp.echo.Grid;
import nextapp.echo.Insets;
import nextapp.echo.Label;
import nextapp.echo.Panel;
import nextapp.echo.RadioButton;
import nextapp.echo.event.ActionEvent;
import nextapp.echo.event.ActionListener;

import dranovel.jobserver.access.ServerTxException;
import dranovel.jobserver.access.UserAccess;
import dranovel.jobserver.core.acl.RegionView;
import dranovel.jobserver.webapp.common.AppErrorLabel;
import dranovel.jobserver.webapp.common.AppLog;
import dranovel.jobserver.webapp.common.AppStatusLabel;
import dranovel.jobserver.webapp.common.LookFeel;
import dranovel.wgf.base.HelpPanel;
import dranovel.wgf.base.SelectableViewListener;

public class AppRightsPanel extends Panel
	implements ActionListener, SelectableViewListener {
	/**
	 * Owner of this panel. It supplies the user name read in selectionChange and receives the
	 * switch to the "main" view when Back is pressed. Only the public constructor sets it.
	 */
	private RightsInstance _oAppInstance = null;
	/**
	 * Back, Refresh and Save are the only plain buttons. Each registers this panel as its listener
	 * in the constructor, and actionPerformed tells them apart by comparing the event source by
	 * reference.
	 */
	private PushButton _oBackBtn = new PushButton("<--Back");
	private PushButton _oRefreshBtn = new PushButton("Refresh");
	private PushButton _oSaveBtn = new PushButton("Save");
	/**
	 * Every right is a pair of fields named ...RadioOn and ...RadioOff. The constructor puts each
	 * pair into its own ButtonGroup so choosing one clears the other, populateWidgets sets both
	 * buttons explicitly, and save reads only the On button. Adding a right therefore needs a new
	 * pair here, a grid row, a branch in populateWidgets and a branch in save, or the new row will
	 * neither load nor store.
	 */
	private RadioButton _oJEditorRadioOn = new RadioButton("On");
	private RadioButton _oJEditorRadioOff = new RadioButton("Off");
	private RadioButton _oJEditorRetireDeleteRadioOn = new RadioButton("On");
	private RadioButton _oJEditorRetireDeleteRadioOff = new RadioButton("Off");
	private RadioButton _oJEditorRetireOnlyRadioOn = new RadioButton("On");
	private RadioButton _oJEditorRetireOnlyRadioOff = new RadioButton("Off");
	private RadioButton _oJEditorRunRadioOn = new RadioButton("On");
	private RadioButton _oJEditorRunRadioOff = new RadioButton("Off");
	private RadioButton _oJEditorTrackRadioOn = new RadioButton("On");
	private RadioButton _oJEditorTrackRadioOff = new RadioButton("Off");
	private RadioButton _oJEditorImportRadioOn = new RadioButton("On");
	private RadioButton _oJEditorImportRadioOff = new RadioButton("Off");
	private RadioButton _oJEditorExportRadioOn = new RadioButton("On");
	private RadioButton _oJEditorExportRadioOff = new RadioButton("Off");
	/**
	 * Job Scheduler pairs. Editor and ViewSched are kept exclusive by actionPerformed, and all
	 * eight children below the section header are switched Off when _oJSchedulerRadioOff is
	 * chosen.
	 */
	private RadioButton _oJSchedulerRadioOn = new RadioButton("On");
	private RadioButton _oJSchedulerRadioOff = new RadioButton("Off");
	private RadioButton _oJSchedulerEditorRadioOn = new RadioButton("On");
	private RadioButton _oJSchedulerEditorRadioOff = new RadioButton("Off");
	private RadioButton _oJSchedulerViewSchedRadioOn = new RadioButton("On");
	private RadioButton _oJSchedulerViewSchedRadioOff = new RadioButton("Off");
	private RadioButton _oJSchedulerRunRadioOn = new RadioButton("On");
	private RadioButton _oJSchedulerRunRadioOff = new RadioButton("Off");
	private RadioButton _oJSchedulerForecastRadioOn = new RadioButton("On");
	private RadioButton _oJSchedulerForecastRadioOff = new RadioButton("Off");
	private RadioButton _oJSchedulerStatsRadioOn = new RadioButton("On");
	private RadioButton _oJSchedulerStatsRadioOff = new RadioButton("Off");
	private RadioButton _oJSchedulerTrackRadioOn = new RadioButton("On");
	private RadioButton _oJSchedulerTrackRadioOff = new RadioButton("Off");
	private RadioButton _oJSchedulerDashViewRadioOn = new RadioButton("On");
	private RadioButton _oJSchedulerDashViewRadioOff = new RadioButton("Off");
	private RadioButton _oJSchedulerDashEditRadioOn = new RadioButton("On");
	private RadioButton _oJSchedulerDashEditRadioOff = new RadioButton("Off");
	private RadioButton _oJBeanMgrRadioOn = new RadioButton("On");
	private RadioButton _oJBeanMgrRadioOff = new RadioButton("Off");
	/**
	 * Bundle edit/view and view-only pairs. actionPerformed keeps them exclusive and switches both
	 * Off when _oJBeanMgrRadioOff is chosen.
	 */
	private RadioButton _oTaskbeanMgrEditRadioOn = new RadioButton("On");
	private RadioButton _oTaskbeanMgrEditRadioOff = new RadioButton("Off");
	private RadioButton _oTaskbeanMgrViewRadioOn = new RadioButton("On");
	private RadioButton _oTaskbeanMgrViewRadioOff = new RadioButton("Off");
	private RadioButton _oJTrackerRadioOn = new RadioButton("On");
	private RadioButton _oJTrackerRadioOff = new RadioButton("Off");
	private RadioButton _oJTrackerKillRadioOn = new RadioButton("On");
	private RadioButton _oJTrackerKillRadioOff = new RadioButton("Off");
	private RadioButton _oJTrackerDeleteRadioOn = new RadioButton("On");
	private RadioButton _oJTrackerDeleteRadioOff = new RadioButton("Off");
	private RadioButton _oJAppBuilderRadioOn = new RadioButton("On");
	private RadioButton _oJAppBuilderRadioOff = new RadioButton("Off");
	private RadioButton _oJAppBuilderEditRadioOn = new RadioButton("On");
	private RadioButton _oJAppBuilderEditRadioOff = new RadioButton("Off");
	private RadioButton _oJAppBuilderRunRadioOn = new RadioButton("On");
	private RadioButton _oJAppBuilderRunRadioOff = new RadioButton("Off");
	private RadioButton _oJAppBuilderImportRadioOn = new RadioButton("On");
	private RadioButton _oJAppBuilderImportRadioOff = new RadioButton("Off");
	private RadioButton _oJAppBuilderExportRadioOn = new RadioButton("On");
	private RadioButton _oJAppBuilderExportRadioOff = new RadioButton("Off");
	private RadioButton _oJSysAdminRadioOn = new RadioButton("On");
	private RadioButton _oJSysAdminRadioOff = new RadioButton("Off");
	private RadioButton _oJSysAdminServerControlRadioOn =
	new RadioButton("On");
	private RadioButton _oJSysAdminServerControlRadioOff =
	new RadioButton("Off");
	private RadioButton _oJSysAdminSysLogRadioOn = new RadioButton("On");
	private RadioButton _oJSysAdminSysLogRadioOff = new RadioButton("Off");
	private RadioButton _oJSysAdminPartitionRadioOn = new RadioButton("On");
	private RadioButton _oJSysAdminPartitionRadioOff =
	new RadioButton("Off");
	private RadioButton _oJSysAdminPartitionEditRadioOn =
	new RadioButton("On");
	private RadioButton _oJSysAdminPartitionEditRadioOff =
	new RadioButton("Off");
	private RadioButton _oJSysAdminPartitionAdvRadioOn =
	new RadioButton("On");
	private RadioButton _oJSysAdminPartitionAdvRadioOff =
	new RadioButton("Off");
	private RadioButton _oJSysAdminMesosAdminViewRadioOn =
	new RadioButton("On");
	private RadioButton _oJSysAdminMesosAdminViewRadioOff =
		new RadioButton("Off");
	private RadioButton _oJSysAdminMesosAdminEditRadioOn =
	new RadioButton("On");
	private RadioButton _oJSysAdminMesosAdminEditRadioOff =
	new RadioButton("Off");
	private RadioButton _oJSysAdminJobGroupRadioOn =
	new RadioButton("On");
	private RadioButton _oJSysAdminJobGroupRadioOff =
	new RadioButton("Off");
	private RadioButton _oJSysAdminDependRuleRadioOn =
	new RadioButton("On");
	private RadioButton _oJSysAdminDependRuleRadioOff =
	new RadioButton("Off");
	private RadioButton _oJSysAdminSchedulerRadioOn =
	new RadioButton("On");
	private RadioButton _oJSysAdminSchedulerRadioOff =
	new RadioButton("Off");
	private RadioButton _oJSysAdminTimeZoneRadioOn =
	new RadioButton("On");
	private RadioButton _oJSysAdminTimeZoneRadioOff =
	new RadioButton("Off");
	private RadioButton _oJSysAdminAlertsRadioOn =
	new RadioButton("On");
	private RadioButton _oJSysAdminAlertsRadioOff =
	new RadioButton("Off");
	private RadioButton _oJSysAdminAgentViewRadioOn =
	new RadioButton("On");
	private RadioButton _oJSysAdminAgentViewRadioOff =
	new RadioButton("Off");
	private RadioButton _oJSysAdminAgentEditRadioOn =
	new RadioButton("On");
	private RadioButton _oJSysAdminAgentEditRadioOff =
	new RadioButton("Off");
	private RadioButton _oJSysAdminRemoteExportAPIRadioOn =
	new RadioButton("On");
	private RadioButton _oJSysAdminRemoteExportAPIRadioOff =
	new RadioButton("Off");
	private RadioButton _oJSysAdminImportExportRadioOn =
	new RadioButton("On");
	private RadioButton _oJSysAdminImportExportRadioOff =
	new RadioButton("Off");
	private RadioButton _oJRightsRadioOn =
	new RadioButton("On");
	private RadioButton _oJRightsRadioOff =
	new RadioButton("Off");
	private RadioButton _oAuditRadioOn =
	new RadioButton("On");
	private RadioButton _oAuditRadioOff =
	new RadioButton("Off");
	private RadioButton _oJConfigRadioOn =
	new RadioButton("On");
	private RadioButton _oJConfigRadioOff =
	new RadioButton("Off");
	/**
	 * Name of the user whose rights the radios currently show and to whom save writes. It is null
	 * until the first load in selectionChange, and selectionChange restores its former value when
	 * a load throws.
	 */
	private String _stUsername = null;
	/**
	 * Both message labels are hidden at the start of every actionPerformed call, so each click
	 * shows at most the outcome of that click.
	 */
	private AppErrorLabel _oErrorMsg = new AppErrorLabel();
	/**
	 * Shown only after save returns without an exception. Its text is fixed here at construction
	 * and never changes.
	 */
	private AppStatusLabel _oStatusMsg =
	new AppStatusLabel("Changes applied! - Active users must log off " +
	"for changes to take effect");
	/**
	 * Sections alternate between these two backgrounds so the edge between neighbouring sections
	 * stays visible. App Builder, Job Scheduler, Job Tracker, User Rights and Product
	 * Configuration use _oColorTwo; Job Designer, the bundle section, System Admin and Audit Trail
	 * use _oColorOne.
	 */
	private Color _oColorOne = LookFeel.EVEN_COLOR;
	private Color _oColorTwo = LookFeel.ODD_COLOR;
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	private AppRightsPanel() {
	} //end constructor
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	public AppRightsPanel(RightsInstance instance) {
		// Keeps the owner for later calls. The constructor only builds widgets and makes no server
		// call, so the radios show no user's rights until selectionChange loads one.
		_oAppInstance = instance;

		//set the layout
		setInsets(new Insets(10, 5));
		setHorizontalAlignment(2);

		// add the help
		add(new HelpPanel("help-docs/aclAppRights-help.html",
			580, 570));

		// add action listeners
		_oBackBtn.addActionListener(this);
		_oRefreshBtn.addActionListener(this);
		_oSaveBtn.addActionListener(this);

		//add the widgets
		add(_oBackBtn);
		// Struts of 5 separate the three buttons. The vertical strut and the blank label then
		// separate the buttons from the error and status labels.
		add(Filler.createHorizontalStrut(5));
		add(_oRefreshBtn);
		add(Filler.createHorizontalStrut(5));
		add(_oSaveBtn);
		add(Filler.createVerticalStrut(4));
		add(new Label(" "));
		add(_oErrorMsg);
		add(_oStatusMsg);

		// Gap of 20 between the message labels and the rights grid.
		add(Filler.createVerticalStrut(20));

		// variables used to populate the cells of the table
		Label oLabel = null;
		// rowCounter is the grid row for the next cells and is raised by one after each finished
		// row. oLabel is reused only for section header labels, which need the header font set
		// before they are added.
		int rowCounter = 0;

		// set up the table
		Grid rightsGrid = new Grid();
		// Three columns: the label in column 0, the On button in column 1 and the Off button in
		// column 2, for every row after the title.
		rightsGrid.setBorderSize(2);
		rightsGrid.setCellMargin(4);
		rightsGrid.setBorderColor(Color.DARKGRAY);
		add(rightsGrid);

		// Row 0 holds the title. Its column span of 3 stretches it over the label, On and Off
		// columns.
		Grid.Cell cellOne = rightsGrid.add(0, rowCounter, new Label("Application Rights"));
		cellOne.setBackground(LookFeel.TABLE_HEADER_COLOR);
		cellOne.setFont(LookFeel.HEADER_FONT);
		cellOne.setHorizontalAlignment(4);
		cellOne.setColumnSpan(3);
		// Row indexes work out as follows: title 0, App Builder 1 to 5, Job Designer 6 to 12, Job
		// Scheduler 13 to 21, bundles 22 to 24, Job Tracker 25 to 27, System Admin 28 to 44, User
		// Rights 45, Audit Trail 46, Product Configuration 47.
		rowCounter += 1;

		// add rows to the table

		// Application Builder part
		ButtonGroup appBuilderButtonGroup = new ButtonGroup();
		// Each right gets a fresh ButtonGroup that holds only its own On and Off buttons, so
		// choosing On in one row never changes another row through the group. Links between rows
		// exist only in actionPerformed.
		appBuilderButtonGroup.add(_oJAppBuilderRadioOn);
		appBuilderButtonGroup.add(_oJAppBuilderRadioOff);
		oLabel = new Label("App Builder");
		oLabel.setFont(LookFeel.APP_RIGHTS_APP_HEADER);
		rightsGrid.add(0, rowCounter, oLabel)
			.setBackground(_oColorTwo);
		rightsGrid.add(1, rowCounter, _oJAppBuilderRadioOn)
			.setBackground(_oColorTwo);
		rightsGrid.add(2, rowCounter, _oJAppBuilderRadioOff)
			.setBackground(_oColorTwo);
		// Only the Off button of this section header gets a listener, so actionPerformed can
		// switch the section's child rows Off. Choosing the header On leaves the children
		// unchanged.
		_oJAppBuilderRadioOff.addActionListener(this);
		rowCounter += 1;
		ButtonGroup appBuilderEditButtonGroup = new ButtonGroup();
		appBuilderEditButtonGroup.add(_oJAppBuilderEditRadioOn);
		appBuilderEditButtonGroup.add(_oJAppBuilderEditRadioOff);
		// Child rows are indented by leading spaces in their label text and keep the default label
		// font, unlike the header row above them.
		rightsGrid.add(0, rowCounter, new Label("     -Design Apps"))
			.setBackground(_oColorTwo);
		rightsGrid.add(1, rowCounter, _oJAppBuilderEditRadioOn)
			.setBackground(_oColorTwo);
		rightsGrid.add(2, rowCounter, _oJAppBuilderEditRadioOff)
			.setBackground(_oColorTwo);
		rowCounter += 1;
		ButtonGroup appBuilderRunButtonGroup = new ButtonGroup();
		appBuilderRunButtonGroup.add(_oJAppBuilderRunRadioOn);
		appBuilderRunButtonGroup.add(_oJAppBuilderRunRadioOff);
		rightsGrid.add(0, rowCounter, new Label("     -Launch Apps"))
			.setBackground(_oColorTwo);
		rightsGrid.add(1, rowCounter, _oJAppBuilderRunRadioOn)
			.setBackground(_oColorTwo);
		rightsGrid.add(2, rowCounter, _oJAppBuilderRunRadioOff)
			.setBackground(_oColorTwo);
		rowCounter += 1;
		ButtonGroup appBuilderImportButtonGroup = new ButtonGroup();
		appBuilderImportButtonGroup.add(_oJAppBuilderImportRadioOn);
		appBuilderImportButtonGroup.add(_oJAppBuilderImportRadioOff);
		rightsGrid.add(0, rowCounter, new Label("     -Import Apps"))
			.setBackground(_oColorTwo);
		rightsGrid.add(1, rowCounter, _oJAppBuilderImportRadioOn)
			.setBackground(_oColorTwo);
		rightsGrid.add(2, rowCounter, _oJAppBuilderImportRadioOff)
			.setBackground(_oColorTwo);
		rowCounter += 1;
		ButtonGroup appBuilderExportButtonGroup = new ButtonGroup();
		appBuilderExportButtonGroup.add(_oJAppBuilderExportRadioOn);
		appBuilderExportButtonGroup.add(_oJAppBuilderExportRadioOff);
		rightsGrid.add(0, rowCounter, new Label("     -Export Apps"))
			.setBackground(_oColorTwo);
		rightsGrid.add(1, rowCounter, _oJAppBuilderExportRadioOn)
			.setBackground(_oColorTwo);
		rightsGrid.add(2, rowCounter, _oJAppBuilderExportRadioOff)
			.setBackground(_oColorTwo);
		rowCounter += 1;

		// Job Designer part
		ButtonGroup jobEditorButtonGroup = new ButtonGroup();
		// Job Designer section: a header and six child rows, grid rows 6 to 12.
		jobEditorButtonGroup.add(_oJEditorRadioOn);
		jobEditorButtonGroup.add(_oJEditorRadioOff);
		oLabel = new Label("Job Designer");
		oLabel.setFont(LookFeel.APP_RIGHTS_APP_HEADER);
		rightsGrid.add(0, rowCounter, oLabel)
			.setBackground(_oColorOne);
		rightsGrid.add(1, rowCounter, _oJEditorRadioOn)
			.setBackground(_oColorOne);
		rightsGrid.add(2, rowCounter, _oJEditorRadioOff)
			.setBackground(_oColorOne);
		// Switching Job Designer Off turns all six of its child rows Off in actionPerformed.
		_oJEditorRadioOff.addActionListener(this);
		rowCounter += 1;
		ButtonGroup jobEditorRetireDeleteButtonGroup = new ButtonGroup();
		jobEditorRetireDeleteButtonGroup.add(_oJEditorRetireDeleteRadioOn);
		jobEditorRetireDeleteButtonGroup.add(_oJEditorRetireDeleteRadioOff);
		rightsGrid.add(0, rowCounter, new Label("     -Delete & Retire Jobs"))
			.setBackground(_oColorOne);
		rightsGrid.add(1, rowCounter, _oJEditorRetireDeleteRadioOn)
			.setBackground(_oColorOne);
		rightsGrid.add(2, rowCounter, _oJEditorRetireDeleteRadioOff)
			.setBackground(_oColorOne);
		rowCounter += 1;
		ButtonGroup jobEditorRetireOnlyButtonGroup = new ButtonGroup();
		jobEditorRetireOnlyButtonGroup.add(_oJEditorRetireOnlyRadioOn);
		jobEditorRetireOnlyButtonGroup.add(_oJEditorRetireOnlyRadioOff);
		rightsGrid.add(0, rowCounter, new Label("     -Retire Jobs"))
			.setBackground(_oColorOne);
		rightsGrid.add(1, rowCounter, _oJEditorRetireOnlyRadioOn)
			.setBackground(_oColorOne);
		rightsGrid.add(2, rowCounter, _oJEditorRetireOnlyRadioOff)
			.setBackground(_oColorOne);

		rowCounter += 1;
		ButtonGroup jobEditorRunButtonGroup = new ButtonGroup();
		jobEditorRunButtonGroup.add(_oJEditorRunRadioOn);
		jobEditorRunButtonGroup.add(_oJEditorRunRadioOff);
		rightsGrid.add(0, rowCounter, new Label("     -Manually Run Jobs"))
			.setBackground(_oColorOne);
		rightsGrid.add(1, rowCounter, _oJEditorRunRadioOn)
			.setBackground(_oColorOne);
		rightsGrid.add(2, rowCounter, _oJEditorRunRadioOff)
			.setBackground(_oColorOne);
		rowCounter += 1;
		ButtonGroup jobEditorTrackButtonGroup = new ButtonGroup();
		jobEditorTrackButtonGroup.add(_oJEditorTrackRadioOn);
		jobEditorTrackButtonGroup.add(_oJEditorTrackRadioOff);
		rightsGrid.add(0, rowCounter, new Label("     -Track Jobs"))
			.setBackground(_oColorOne);
		rightsGrid.add(1, rowCounter, _oJEditorTrackRadioOn)
			.setBackground(_oColorOne);
		rightsGrid.add(2, rowCounter, _oJEditorTrackRadioOff)
			.setBackground(_oColorOne);
		rowCounter += 1;
		ButtonGroup jobEditorImportButtonGroup = new ButtonGroup();
		jobEditorImportButtonGroup.add(_oJEditorImportRadioOn);
		jobEditorImportButtonGroup.add(_oJEditorImportRadioOff);
		rightsGrid.add(0, rowCounter, new Label("     -Import Jobs"))
			.setBackground(_oColorOne);
		rightsGrid.add(1, rowCounter, _oJEditorImportRadioOn)
			.setBackground(_oColorOne);
		rightsGrid.add(2, rowCounter, _oJEditorImportRadioOff)
			.setBackground(_oColorOne);
		rowCounter += 1;
		ButtonGroup jobEditorExportButtonGroup = new ButtonGroup();
		jobEditorExportButtonGroup.add(_oJEditorExportRadioOn);
		jobEditorExportButtonGroup.add(_oJEditorExportRadioOff);
		rightsGrid.add(0, rowCounter, new Label("     -Export Jobs"))
			.setBackground(_oColorOne);
		rightsGrid.add(1, rowCounter, _oJEditorExportRadioOn)
			.setBackground(_oColorOne);
		rightsGrid.add(2, rowCounter, _oJEditorExportRadioOff)
			.setBackground(_oColorOne);
		rowCounter += 1;

		// Job Scheduler part
		ButtonGroup jobSchedulerButtonGroup = new ButtonGroup();
		// Job Scheduler section: a header and eight child rows, grid rows 13 to 21.
		jobSchedulerButtonGroup.add(_oJSchedulerRadioOn);
		jobSchedulerButtonGroup.add(_oJSchedulerRadioOff);
		oLabel = new Label("Job Scheduler");
		oLabel.setFont(LookFeel.APP_RIGHTS_APP_HEADER);
		rightsGrid.add(0, rowCounter, oLabel)
			.setBackground(_oColorTwo);
		rightsGrid.add(1, rowCounter, _oJSchedulerRadioOn)
			.setBackground(_oColorTwo);
		rightsGrid.add(2, rowCounter, _oJSchedulerRadioOff)
			.setBackground(_oColorTwo);
		_oJSchedulerRadioOff.addActionListener(this);
		rowCounter += 1;
		ButtonGroup jobSchedulerViewSchedButtonGroup = new ButtonGroup();
		jobSchedulerViewSchedButtonGroup.add(_oJSchedulerViewSchedRadioOn);
		jobSchedulerViewSchedButtonGroup.add(_oJSchedulerViewSchedRadioOff);
		rightsGrid.add(0, rowCounter, new Label("     -Scheduler View Only"))
			.setBackground(_oColorTwo);
		rightsGrid.add(1, rowCounter, _oJSchedulerViewSchedRadioOn)
			.setBackground(_oColorTwo);
		rightsGrid.add(2, rowCounter, _oJSchedulerViewSchedRadioOff)
			.setBackground(_oColorTwo);
		// The On buttons of the view-only and edit/view rows both have listeners, so choosing
		// either lets actionPerformed switch the other Off. Their Off buttons have no listener, so
		// choosing Off in either row changes nothing else.
		_oJSchedulerViewSchedRadioOn.addActionListener(this);
		rowCounter += 1;
		ButtonGroup jobSchedulerEditorButtonGroup = new ButtonGroup();
		jobSchedulerEditorButtonGroup.add(_oJSchedulerEditorRadioOn);
		jobSchedulerEditorButtonGroup.add(_oJSchedulerEditorRadioOff);
		rightsGrid.add(0, rowCounter, new Label("     -Scheduler Edit/View"))
			.setBackground(_oColorTwo);
		rightsGrid.add(1, rowCounter, _oJSchedulerEditorRadioOn)
			.setBackground(_oColorTwo);
		rightsGrid.add(2, rowCounter, _oJSchedulerEditorRadioOff)
			.setBackground(_oColorTwo);
		_oJSchedulerEditorRadioOn.addActionListener(this);
		rowCounter += 1;
		ButtonGroup jobSchedulerRunButtonGroup = new ButtonGroup();
		jobSchedulerRunButtonGroup.add(_oJSchedulerRunRadioOn);
		jobSchedulerRunButtonGroup.add(_oJSchedulerRunRadioOff);
		// These labels repeat the Job Designer labels "-Manually Run Jobs" and "-Track Jobs", but
		// they are bound to the scheduler pairs and map to REGION_SCHED_RUNJOB and
		// REGION_SCHED_TRACK.
		rightsGrid.add(0, rowCounter, new Label("     -Manually Run Jobs"))
			.setBackground(_oColorTwo);
		rightsGrid.add(1, rowCounter, _oJSchedulerRunRadioOn)
			.setBackground(_oColorTwo);
		rightsGrid.add(2, rowCounter, _oJSchedulerRunRadioOff)
			.setBackground(_oColorTwo);
		rowCounter += 1;
		ButtonGroup jobSchedulerTrackButtonGroup = new ButtonGroup();
		jobSchedulerTrackButtonGroup.add(_oJSchedulerTrackRadioOn);
		jobSchedulerTrackButtonGroup.add(_oJSchedulerTrackRadioOff);
		rightsGrid.add(0, rowCounter, new Label("     -Track Jobs"))
			.setBackground(_oColorTwo);
		rightsGrid.add(1, rowCounter, _oJSchedulerTrackRadioOn)
			.setBackground(_oColorTwo);
		rightsGrid.add(2, rowCounter, _oJSchedulerTrackRadioOff)
			.setBackground(_oColorTwo);
		rowCounter += 1;
		ButtonGroup jobSchedulerDashViewButtonGroup = new ButtonGroup();
		jobSchedulerDashViewButtonGroup.add(_oJSchedulerDashViewRadioOn);
		jobSchedulerDashViewButtonGroup.add(_oJSchedulerDashViewRadioOff);
		rightsGrid.add(0, rowCounter, new Label("     -Dashboard View Only"))
			.setBackground(_oColorTwo);
		rightsGrid.add(1, rowCounter, _oJSchedulerDashViewRadioOn)
			.setBackground(_oColorTwo);
		rightsGrid.add(2, rowCounter, _oJSchedulerDashViewRadioOff)
			.setBackground(_oColorTwo);
		rowCounter += 1;
		ButtonGroup jobSchedulerDashEditButtonGroup = new ButtonGroup();
		jobSchedulerDashEditButtonGroup.add(_oJSchedulerDashEditRadioOn);
		jobSchedulerDashEditButtonGroup.add(_oJSchedulerDashEditRadioOff);
		rightsGrid.add(0, rowCounter, new Label("     -Dashboard Edit"))
			.setBackground(_oColorTwo);
		rightsGrid.add(1, rowCounter, _oJSchedulerDashEditRadioOn)
			.setBackground(_oColorTwo);
		rightsGrid.add(2, rowCounter, _oJSchedulerDashEditRadioOff)
			.setBackground(_oColorTwo);
		rowCounter += 1;
		ButtonGroup jobSchedulerForecastButtonGroup = new ButtonGroup();
		jobSchedulerForecastButtonGroup.add(_oJSchedulerForecastRadioOn);
		jobSchedulerForecastButtonGroup.add(_oJSchedulerForecastRadioOff);
		rightsGrid.add(0, rowCounter, new Label("" +
			"     -Schedule Forecast Reports"))
			.setBackground(_oColorTwo);
		rightsGrid.add(1, rowCounter, _oJSchedulerForecastRadioOn)
			.setBackground(_oColorTwo);
		rightsGrid.add(2, rowCounter, _oJSchedulerForecastRadioOff)
			.setBackground(_oColorTwo);
		rowCounter += 1;
		ButtonGroup jobSchedulerStatsButtonGroup = new ButtonGroup();
		jobSchedulerStatsButtonGroup.add(_oJSchedulerStatsRadioOn);
		jobSchedulerStatsButtonGroup.add(_oJSchedulerStatsRadioOff);
		rightsGrid.add(0, rowCounter, new Label("     -Run Statistics Reports"))
			.setBackground(_oColorTwo);
		rightsGrid.add(1, rowCounter, _oJSchedulerStatsRadioOn)
			.setBackground(_oColorTwo);
		rightsGrid.add(2, rowCounter, _oJSchedulerStatsRadioOff)
			.setBackground(_oColorTwo);
		rowCounter += 1;

		// Tasklet Manager part
		ButtonGroup beanMgrButtonGroup = new ButtonGroup();
		// Bundle section: a header and the view-only and edit/view rows, grid rows 22 to 24.
		beanMgrButtonGroup.add(_oJBeanMgrRadioOn);
		beanMgrButtonGroup.add(_oJBeanMgrRadioOff);
		oLabel = new Label("Tasklet/Weblet Bundles");
		oLabel.setFont(LookFeel.APP_RIGHTS_APP_HEADER);
		rightsGrid.add(0, rowCounter, oLabel)
			.setBackground(_oColorOne);
		rightsGrid.add(1, rowCounter, _oJBeanMgrRadioOn)
			.setBackground(_oColorOne);
		rightsGrid.add(2, rowCounter, _oJBeanMgrRadioOff)
			.setBackground(_oColorOne);
		_oJBeanMgrRadioOff.addActionListener(this);
		rowCounter += 1;
		ButtonGroup taskbeanMgrViewGroup = new ButtonGroup();
		taskbeanMgrViewGroup.add(_oTaskbeanMgrViewRadioOn);
		taskbeanMgrViewGroup.add(_oTaskbeanMgrViewRadioOff);
		rightsGrid.add(0, rowCounter, new Label("     -Bundle View Only "))
		    .setBackground(_oColorOne);
		rightsGrid.add(1, rowCounter, _oTaskbeanMgrViewRadioOn)
			.setBackground(_oColorOne);
		rightsGrid.add(2, rowCounter, _oTaskbeanMgrViewRadioOff)
			.setBackground(_oColorOne);
		// Same exclusive pairing as the scheduler view and edit rows: both On buttons are listened
		// to and each switches the other row Off.
		_oTaskbeanMgrViewRadioOn.addActionListener(this);
		rowCounter += 1;
		ButtonGroup taskbeanMgrEditGroup = new ButtonGroup();
		taskbeanMgrEditGroup.add(_oTaskbeanMgrEditRadioOn);
		taskbeanMgrEditGroup.add(_oTaskbeanMgrEditRadioOff);
		rightsGrid.add(0, rowCounter, new Label("     -Bundle Edit/View"))
		    .setBackground(_oColorOne);
		rightsGrid.add(1, rowCounter, _oTaskbeanMgrEditRadioOn)
			.setBackground(_oColorOne);
		rightsGrid.add(2, rowCounter, _oTaskbeanMgrEditRadioOff)
			.setBackground(_oColorOne);
		_oTaskbeanMgrEditRadioOn.addActionListener(this);
		rowCounter += 1;

		// Job Tracker part
		ButtonGroup jobTrackerButtonGroup = new ButtonGroup();
		// No listener is added to the Job Tracker header's Off button, unlike the other sections
		// with child rows. Switching it Off therefore leaves Kill Jobs and Delete Jobs as they
		// were.
		jobTrackerButtonGroup.add(_oJTrackerRadioOn);
		jobTrackerButtonGroup.add(_oJTrackerRadioOff);
		oLabel = new Label("Job Tracker");
		oLabel.setFont(LookFeel.APP_RIGHTS_APP_HEADER);
		rightsGrid.add(0, rowCounter, oLabel)
			.setBackground(_oColorTwo);
		rightsGrid.add(1, rowCounter, _oJTrackerRadioOn)
			.setBackground(_oColorTwo);
		rightsGrid.add(2, rowCounter, _oJTrackerRadioOff)
			.setBackground(_oColorTwo);
		rowCounter += 1;
		ButtonGroup jobTrackerKillButtonGroup = new ButtonGroup();
		jobTrackerKillButtonGroup.add(_oJTrackerKillRadioOn);
		jobTrackerKillButtonGroup.add(_oJTrackerKillRadioOff);
		rightsGrid.add(0, rowCounter, new Label("     -Kill Jobs"))
			.setBackground(_oColorTwo);
		rightsGrid.add(1, rowCounter, _oJTrackerKillRadioOn)
			.setBackground(_oColorTwo);
		rightsGrid.add(2, rowCounter, _oJTrackerKillRadioOff)
			.setBackground(_oColorTwo);
		rowCounter += 1;
		ButtonGroup jobTrackerDeleteButtonGroup = new ButtonGroup();
		jobTrackerDeleteButtonGroup.add(_oJTrackerDeleteRadioOn);
		jobTrackerDeleteButtonGroup.add(_oJTrackerDeleteRadioOff);
		rightsGrid.add(0, rowCounter, new Label("     -Delete Jobs"))
			.setBackground(_oColorTwo);
		rightsGrid.add(1, rowCounter, _oJTrackerDeleteRadioOn)
			.setBackground(_oColorTwo);
		rightsGrid.add(2, rowCounter, _oJTrackerDeleteRadioOff)
			.setBackground(_oColorTwo);
		rowCounter += 1;

		// System Admin part
		ButtonGroup sysAdminButtonGroup = new ButtonGroup();
		// System Admin section: a header and sixteen child rows, grid rows 28 to 44, the largest
		// section.
		sysAdminButtonGroup.add(_oJSysAdminRadioOn);
		sysAdminButtonGroup.add(_oJSysAdminRadioOff);
		oLabel = new Label("System Admin");
		oLabel.setFont(LookFeel.APP_RIGHTS_APP_HEADER);
		rightsGrid.add(0, rowCounter, oLabel)
			.setBackground(_oColorOne);
		rightsGrid.add(1, rowCounter, _oJSysAdminRadioOn)
			.setBackground(_oColorOne);
		rightsGrid.add(2, rowCounter, _oJSysAdminRadioOff)
			.setBackground(_oColorOne);
		// Switching System Admin Off resets only the first nine child rows, Start Stop through
		// Dependency Rules; see the matching branch in actionPerformed.
		_oJSysAdminRadioOff.addActionListener(this);
		rowCounter += 1;
		ButtonGroup serverControlButtonGroup = new ButtonGroup();
		serverControlButtonGroup.add(_oJSysAdminServerControlRadioOn);
		serverControlButtonGroup.add(_oJSysAdminServerControlRadioOff);
		// The "-Start Stop" row is bound to the ServerControl pair and to
		// RegionView.REGION_SERVERCONTROL.
		rightsGrid.add(0, rowCounter, new Label("     -Start Stop"))
			.setBackground(_oColorOne);
		rightsGrid.add(1, rowCounter, _oJSysAdminServerControlRadioOn)
			.setBackground(_oColorOne);
		rightsGrid.add(2, rowCounter, _oJSysAdminServerControlRadioOff)
			.setBackground(_oColorOne);
		rowCounter += 1;
		ButtonGroup sysLogButtonGroup = new ButtonGroup();
		sysLogButtonGroup.add(_oJSysAdminSysLogRadioOn);
		sysLogButtonGroup.add(_oJSysAdminSysLogRadioOff);
		rightsGrid.add(0, rowCounter, new Label("     -System Log"))
			.setBackground(_oColorOne);
		rightsGrid.add(1, rowCounter, _oJSysAdminSysLogRadioOn)
			.setBackground(_oColorOne);
		rightsGrid.add(2, rowCounter, _oJSysAdminSysLogRadioOff)
			.setBackground(_oColorOne);
		rowCounter += 1;
		ButtonGroup partitionButtonGroup = new ButtonGroup();
		partitionButtonGroup.add(_oJSysAdminPartitionRadioOn);
		partitionButtonGroup.add(_oJSysAdminPartitionRadioOff);
		// This row and the next two carry dashboard labels but hold the Partition, PartitionEdit
		// and PartitionAdv pairs. They map to the REGION_PARTITION constants, not to the scheduler
		// dashboard regions used by the Job Scheduler rows with the same labels.
		rightsGrid.add(0, rowCounter, new Label("     -Dashboard View Only"))
			.setBackground(_oColorOne);
		rightsGrid.add(1, rowCounter, _oJSysAdminPartitionRadioOn)
			.setBackground(_oColorOne);
		rightsGrid.add(2, rowCounter, _oJSysAdminPartitionRadioOff)
			.setBackground(_oColorOne);
		rowCounter += 1;
		ButtonGroup partitionEditButtonGroup = new ButtonGroup();
		partitionEditButtonGroup.add(_oJSysAdminPartitionEditRadioOn);
		partitionEditButtonGroup.add(_oJSysAdminPartitionEditRadioOff);
		rightsGrid.add(0, rowCounter, new Label("     -Dashboard Edit"))
			.setBackground(_oColorOne);
		rightsGrid.add(1, rowCounter, _oJSysAdminPartitionEditRadioOn)
			.setBackground(_oColorOne);
		rightsGrid.add(2, rowCounter, _oJSysAdminPartitionEditRadioOff)
			.setBackground(_oColorOne);
		rowCounter += 1;
		ButtonGroup partitionAdvButtonGroup = new ButtonGroup();
		partitionAdvButtonGroup.add(_oJSysAdminPartitionAdvRadioOn);
		partitionAdvButtonGroup.add(_oJSysAdminPartitionAdvRadioOff);
		rightsGrid.add(0, rowCounter, new Label("     -Dashboard Advanced"))
			.setBackground(_oColorOne);
		rightsGrid.add(1, rowCounter, _oJSysAdminPartitionAdvRadioOn)
			.setBackground(_oColorOne);
		rightsGrid.add(2, rowCounter, _oJSysAdminPartitionAdvRadioOff)
			.setBackground(_oColorOne);
		rowCounter += 1;
		ButtonGroup mesosAdminViewButtonGroup = new ButtonGroup();
		mesosAdminViewButtonGroup.add(_oJSysAdminMesosAdminViewRadioOn);
		mesosAdminViewButtonGroup.add(_oJSysAdminMesosAdminViewRadioOff);
		rightsGrid.add(0, rowCounter,
			new Label("     -Mesos Admin View Only"))
			.setBackground(_oColorOne);
		rightsGrid.add(1, rowCounter, _oJSysAdminMesosAdminViewRadioOn)
			.setBackground(_oColorOne);
		rightsGrid.add(2, rowCounter, _oJSysAdminMesosAdminViewRadioOff)
			.setBackground(_oColorOne);
		rowCounter += 1;
		ButtonGroup mesosAdminEditButtonGroup = new ButtonGroup();
		mesosAdminEditButtonGroup.add(_oJSysAdminMesosAdminEditRadioOn);
		mesosAdminEditButtonGroup.add(_oJSysAdminMesosAdminEditRadioOff);
		rightsGrid.add(0, rowCounter, new Label("     -Mesos Admin Edit/View"))
			.setBackground(_oColorOne);
		rightsGrid.add(1, rowCounter, _oJSysAdminMesosAdminEditRadioOn)
			.setBackground(_oColorOne);
		rightsGrid.add(2, rowCounter, _oJSysAdminMesosAdminEditRadioOff)
			.setBackground(_oColorOne);
		rowCounter += 1;
		ButtonGroup jobGroupButtonGroup = new ButtonGroup();
		jobGroupButtonGroup.add(_oJSysAdminJobGroupRadioOn);
		jobGroupButtonGroup.add(_oJSysAdminJobGroupRadioOff);
		rightsGrid.add(0, rowCounter, new Label("     -JobGroups"))
			.setBackground(_oColorOne);
		rightsGrid.add(1, rowCounter, _oJSysAdminJobGroupRadioOn)
			.setBackground(_oColorOne);
		rightsGrid.add(2, rowCounter, _oJSysAdminJobGroupRadioOff)
			.setBackground(_oColorOne);
		rowCounter += 1;
		ButtonGroup dependRuleButtonGroup = new ButtonGroup();
		dependRuleButtonGroup.add(_oJSysAdminDependRuleRadioOn);
		dependRuleButtonGroup.add(_oJSysAdminDependRuleRadioOff);
		rightsGrid.add(0, rowCounter, new Label("     -Dependency Rules"))
			.setBackground(_oColorOne);
		rightsGrid.add(1, rowCounter, _oJSysAdminDependRuleRadioOn)
			.setBackground(_oColorOne);
		rightsGrid.add(2, rowCounter, _oJSysAdminDependRuleRadioOff)
			.setBackground(_oColorOne);
		rowCounter += 1;
		ButtonGroup schedulerAdminButtonGroup = new ButtonGroup();
		schedulerAdminButtonGroup.add(_oJSysAdminSchedulerRadioOn);
		schedulerAdminButtonGroup.add(_oJSysAdminSchedulerRadioOff);
		// The "-Engine Controls" row holds the SysAdmin Scheduler pair and maps to
		// REGION_SCHEDULER_ADMIN. It is separate from the Job Scheduler section rows.
		rightsGrid.add(0, rowCounter, new Label("     -Engine Controls"))
			.setBackground(_oColorOne);
		rightsGrid.add(1, rowCounter, _oJSysAdminSchedulerRadioOn)
			.setBackground(_oColorOne);
		rightsGrid.add(2, rowCounter, _oJSysAdminSchedulerRadioOff)
			.setBackground(_oColorOne);
		rowCounter += 1;
		ButtonGroup timeZoneButtonGroup = new ButtonGroup();
		timeZoneButtonGroup.add(_oJSysAdminTimeZoneRadioOn);
		timeZoneButtonGroup.add(_oJSysAdminTimeZoneRadioOff);
		rightsGrid.add(0, rowCounter, new Label("     -TimeZone"))
			.setBackground(_oColorOne);
		rightsGrid.add(1, rowCounter, _oJSysAdminTimeZoneRadioOn)
			.setBackground(_oColorOne);
		rightsGrid.add(2, rowCounter, _oJSysAdminTimeZoneRadioOff)
			.setBackground(_oColorOne);
		rowCounter += 1;
		ButtonGroup alertsButtonGroup = new ButtonGroup();
		alertsButtonGroup.add(_oJSysAdminAlertsRadioOn);
		alertsButtonGroup.add(_oJSysAdminAlertsRadioOff);
		rightsGrid.add(0, rowCounter, new Label("     -Alerts"))
			.setBackground(_oColorOne);
		rightsGrid.add(1, rowCounter, _oJSysAdminAlertsRadioOn)
			.setBackground(_oColorOne);
		rightsGrid.add(2, rowCounter, _oJSysAdminAlertsRadioOff)
			.setBackground(_oColorOne);
		rowCounter += 1;
		ButtonGroup agentViewButtonGroup = new ButtonGroup();
		agentViewButtonGroup.add(_oJSysAdminAgentViewRadioOn);
		agentViewButtonGroup.add(_oJSysAdminAgentViewRadioOff);
		rightsGrid.add(0, rowCounter, new Label("     -Agent View"))
			.setBackground(_oColorOne);
		rightsGrid.add(1, rowCounter, _oJSysAdminAgentViewRadioOn)
			.setBackground(_oColorOne);
		rightsGrid.add(2, rowCounter, _oJSysAdminAgentViewRadioOff)
			.setBackground(_oColorOne);
		rowCounter += 1;
		ButtonGroup agentEditButtonGroup = new ButtonGroup();
		agentEditButtonGroup.add(_oJSysAdminAgentEditRadioOn);
		agentEditButtonGroup.add(_oJSysAdminAgentEditRadioOff);
		rightsGrid.add(0, rowCounter, new Label("     -Agent Edit"))
			.setBackground(_oColorOne);
		rightsGrid.add(1, rowCounter, _oJSysAdminAgentEditRadioOn)
			.setBackground(_oColorOne);
		rightsGrid.add(2, rowCounter, _oJSysAdminAgentEditRadioOff)
			.setBackground(_oColorOne);
		rowCounter += 1;
		ButtonGroup importExportButtonGroup = new ButtonGroup();
		importExportButtonGroup.add(_oJSysAdminImportExportRadioOn);
		importExportButtonGroup.add(_oJSysAdminImportExportRadioOff);
		rightsGrid.add(0, rowCounter, new Label("     -Export/Import"))
			.setBackground(_oColorOne);
		rightsGrid.add(1, rowCounter, _oJSysAdminImportExportRadioOn)
			.setBackground(_oColorOne);
		rightsGrid.add(2, rowCounter, _oJSysAdminImportExportRadioOff)
			.setBackground(_oColorOne);
		rowCounter += 1;
		ButtonGroup remoteExportApiButtonGroup = new ButtonGroup();
		remoteExportApiButtonGroup.add(_oJSysAdminRemoteExportAPIRadioOn);
		remoteExportApiButtonGroup.add(_oJSysAdminRemoteExportAPIRadioOff);
		rightsGrid.add(0, rowCounter, new Label("     -Remote Export API"))
			.setBackground(_oColorOne);
		rightsGrid.add(1, rowCounter, _oJSysAdminRemoteExportAPIRadioOn)
			.setBackground(_oColorOne);
		rightsGrid.add(2, rowCounter, _oJSysAdminRemoteExportAPIRadioOff)
			.setBackground(_oColorOne);
		rowCounter += 1;

		// User Rights part
		ButtonGroup userRightsButtonGroup = new ButtonGroup();
		// The last three sections are single rows with no child rows and no listener on either
		// button, so they change only when clicked directly.
		userRightsButtonGroup.add(_oJRightsRadioOn);
		userRightsButtonGroup.add(_oJRightsRadioOff);
		oLabel = new Label("User Rights");
		oLabel.setFont(LookFeel.APP_RIGHTS_APP_HEADER);
		rightsGrid.add(0, rowCounter, oLabel)
			.setBackground(_oColorTwo);
		rightsGrid.add(1, rowCounter, _oJRightsRadioOn)
			.setBackground(_oColorTwo);
		rightsGrid.add(2, rowCounter, _oJRightsRadioOff)
			.setBackground(_oColorTwo);
		rowCounter += 1;

		// Audit Trail part
		ButtonGroup auditTrailButtonGroup = new ButtonGroup();
		auditTrailButtonGroup.add(_oAuditRadioOn);
		auditTrailButtonGroup.add(_oAuditRadioOff);
		oLabel = new Label("User Audit Trail");
		oLabel.setFont(LookFeel.APP_RIGHTS_APP_HEADER);
		rightsGrid.add(0, rowCounter, oLabel)
			.setBackground(_oColorOne);
		rightsGrid.add(1, rowCounter, _oAuditRadioOn)
			.setBackground(_oColorOne);
		rightsGrid.add(2, rowCounter, _oAuditRadioOff)
			.setBackground(_oColorOne);
		rowCounter += 1;

		// Product Config part
		ButtonGroup configButtonGroup = new ButtonGroup();
		configButtonGroup.add(_oJConfigRadioOn);
		configButtonGroup.add(_oJConfigRadioOff);
		oLabel = new Label("Product Configuration");
		oLabel.setFont(LookFeel.APP_RIGHTS_APP_HEADER);
		rightsGrid.add(0, rowCounter, oLabel)
			.setBackground(_oColorTwo);
		rightsGrid.add(1, rowCounter, _oJConfigRadioOn)
			.setBackground(_oColorTwo);
		// rowCounter is not raised after this final row because no row follows it.
		rightsGrid.add(2, rowCounter, _oJConfigRadioOff)
			.setBackground(_oColorTwo);

		// add some space at the bottom of the screen
		add(Filler.createVerticalStrut(25));
	} //end constructor
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	// Listen for when the user click a button
	public void actionPerformed(ActionEvent oActionEvent) {
		// Clears the previous click's error or success message before this click is handled.
		_oErrorMsg.hide();
		_oStatusMsg.hide();
		// A source that matches none of the branches, such as an Off button of a child row, does
		// nothing beyond hiding the messages.
		if (oActionEvent.getSource() == _oRefreshBtn) {
			try {
				// Reloads from the server for the user already held in _stUsername and discards
				// any unsaved radio changes. update runs only when the load did not throw.
				populateWidgets();
				update();
			} catch (ServerTxException oException) {
				// The error label and the exception are passed to AppLog.logMsg. The radios keep
				// their previous state, because populateWidgets fetches the region list before it
				// touches any radio.
				AppLog.logMsg(_oErrorMsg, oException);
			}
		} else if (oActionEvent.getSource() == _oBackBtn) {
			// Switches the owner to its "main" view without saving. Unsaved changes stay in the
			// radios and are still shown if the same user is selected again, because
			// selectionChange skips the reload for an unchanged name.
			_oAppInstance.selectView("main");
		} else if (oActionEvent.getSource() == _oSaveBtn) {
			try {
				// The status message appears only when save returns normally. If it throws, only
				// the error path below runs.
				save();
				_oStatusMsg.show();
			} catch (ServerTxException oException) {
				AppLog.logMsg(_oErrorMsg, oException);
			}
		} else if (oActionEvent.getSource() == _oJSysAdminRadioOff) {
			// Resets nine System Admin child rows to Off: Start Stop, System Log, the three
			// dashboard (Partition) rows, both Mesos Admin rows, JobGroups and Dependency Rules.
			// Engine Controls, TimeZone, Alerts, both Agent rows, Export/Import and Remote Export
			// API keep their state. Both buttons of each pair are set so that exactly one stays
			// selected.
			_oJSysAdminServerControlRadioOn.setSelected(false);
			_oJSysAdminServerControlRadioOff.setSelected(true);
			_oJSysAdminSysLogRadioOn.setSelected(false);
			_oJSysAdminSysLogRadioOff.setSelected(true);
			_oJSysAdminPartitionRadioOn.setSelected(false);
			_oJSysAdminPartitionRadioOff.setSelected(true);
			_oJSysAdminPartitionEditRadioOn.setSelected(false);
			_oJSysAdminPartitionEditRadioOff.setSelected(true);
			_oJSysAdminPartitionAdvRadioOn.setSelected(false);
			_oJSysAdminPartitionAdvRadioOff.setSelected(true);
			_oJSysAdminMesosAdminViewRadioOn.setSelected(false);
			_oJSysAdminMesosAdminViewRadioOff.setSelected(true);
			_oJSysAdminMesosAdminEditRadioOn.setSelected(false);
			_oJSysAdminMesosAdminEditRadioOff.setSelected(true);
			_oJSysAdminJobGroupRadioOn.setSelected(false);
			_oJSysAdminJobGroupRadioOff.setSelected(true);
			_oJSysAdminDependRuleRadioOn.setSelected(false);
			_oJSysAdminDependRuleRadioOff.setSelected(true);
		} else if (oActionEvent.getSource() == _oJAppBuilderRadioOff) {
			// All four App Builder child rows go Off. As in the other branches, the On and Off
			// buttons of each pair are set together.
			_oJAppBuilderEditRadioOn.setSelected(false);
			_oJAppBuilderEditRadioOff.setSelected(true);
			_oJAppBuilderRunRadioOn.setSelected(false);
			_oJAppBuilderRunRadioOff.setSelected(true);
			_oJAppBuilderImportRadioOn.setSelected(false);
			_oJAppBuilderImportRadioOff.setSelected(true);
			_oJAppBuilderExportRadioOn.setSelected(false);
			_oJAppBuilderExportRadioOff.setSelected(true);
		} else if (oActionEvent.getSource() == _oJSchedulerRadioOff) {
			// All eight Job Scheduler child rows go Off, including the exclusive view-only and
			// edit/view pair.
			_oJSchedulerEditorRadioOn.setSelected(false);
			_oJSchedulerEditorRadioOff.setSelected(true);
			_oJSchedulerViewSchedRadioOn.setSelected(false);
			_oJSchedulerViewSchedRadioOff.setSelected(true);
			_oJSchedulerRunRadioOn.setSelected(false);
			_oJSchedulerRunRadioOff.setSelected(true);
			_oJSchedulerForecastRadioOn.setSelected(false);
			_oJSchedulerForecastRadioOff.setSelected(true);
			_oJSchedulerStatsRadioOn.setSelected(false);
			_oJSchedulerStatsRadioOff.setSelected(true);
			_oJSchedulerTrackRadioOn.setSelected(false);
			_oJSchedulerTrackRadioOff.setSelected(true);
			_oJSchedulerDashViewRadioOn.setSelected(false);
			_oJSchedulerDashViewRadioOff.setSelected(true);
			_oJSchedulerDashEditRadioOn.setSelected(false);
			_oJSchedulerDashEditRadioOff.setSelected(true);
		} else if (oActionEvent.getSource() == _oJSchedulerEditorRadioOn) {
			// Example: View Only is On and Edit/View is Off, and the user clicks Edit/View On.
			// This branch sets View Only Off, so save later sends REGION_SCHED_EDITOR but not
			// REGION_SCHED_VIEWER.
			_oJSchedulerViewSchedRadioOn.setSelected(false);
			_oJSchedulerViewSchedRadioOff.setSelected(true);
		} else if (oActionEvent.getSource() == _oJSchedulerViewSchedRadioOn) {
			// Mirror of the branch above. After either click, at most one of the two scheduler
			// access rows is On.
			_oJSchedulerEditorRadioOn.setSelected(false);
			_oJSchedulerEditorRadioOff.setSelected(true);
		} else if (oActionEvent.getSource() == _oJEditorRadioOff) {
			// All six Job Designer child rows go Off.
			_oJEditorRetireDeleteRadioOn.setSelected(false);
			_oJEditorRetireDeleteRadioOff.setSelected(true);
			_oJEditorRetireOnlyRadioOn.setSelected(false);
			_oJEditorRetireOnlyRadioOff.setSelected(true);
			_oJEditorRunRadioOn.setSelected(false);
			_oJEditorRunRadioOff.setSelected(true);
			_oJEditorTrackRadioOn.setSelected(false);
			_oJEditorTrackRadioOff.setSelected(true);
			_oJEditorImportRadioOn.setSelected(false);
			_oJEditorImportRadioOff.setSelected(true);
			_oJEditorExportRadioOn.setSelected(false);
			_oJEditorExportRadioOff.setSelected(true);
		} else if (oActionEvent.getSource() == _oJBeanMgrRadioOff) {
			// Both bundle rows go Off.
			_oTaskbeanMgrEditRadioOn.setSelected(false);
			_oTaskbeanMgrEditRadioOff.setSelected(true);
			_oTaskbeanMgrViewRadioOn.setSelected(false);
			_oTaskbeanMgrViewRadioOff.setSelected(true);
		} else if (oActionEvent.getSource() == _oTaskbeanMgrEditRadioOn) {
			// Bundle Edit/View On switches View Only Off, and the next branch does the reverse,
			// matching the scheduler pair above.
			_oTaskbeanMgrViewRadioOn.setSelected(false);
			_oTaskbeanMgrViewRadioOff.setSelected(true);
		} else if (oActionEvent.getSource() == _oTaskbeanMgrViewRadioOn) {
			_oTaskbeanMgrEditRadioOn.setSelected(false);
			_oTaskbeanMgrEditRadioOff.setSelected(true);
		}
	} //end actionPerformed
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	// Called when the panel is selected or unselected. When selected, the
	// rights of the user currently selected in the instance are loaded
	public void selectionChange(boolean bSelected) {
		// Deselection is ignored, so hiding the panel neither saves nor clears anything.
		if (bSelected) {
			// The name is read from the owner each time the panel is shown, so a change of user
			// elsewhere is picked up on the next selection.
			String stSelectedUser = _oAppInstance.getSelectedUser();

			// only reload the app panel if the user selected is different
			// from the current user set in the panel
			if (_stUsername == null || !stSelectedUser.equals(_stUsername)) {
				// The name is recorded before loading. If the load fails, the previous name is put
				// back so the panel keeps matching what it shows, and selecting the user again retries.
				String stPreviousUser = _stUsername;
				_stUsername = stSelectedUser;
				try {
					// Example: showing user A loads A's rights. Leaving and returning with A still
					// selected keeps any unsaved edits, while selecting B replaces every pair with
					// B's stored rights.
					populateWidgets();
				} catch (ServerTxException oException) {
					_stUsername = stPreviousUser;
					AppLog.logMsg(_oErrorMsg, oException);
				}
			}
		}
	} //end selectionChange
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	private void populateWidgets() throws ServerTxException {
		// A new UserAccess is created on each call, and nothing is cached between loads.
		UserAccess oUserAccess = new UserAccess();
		ArrayList staryRegions = null;
		// Fetches the list of region constants granted to _stUsername. Each pair below is On when
		// its constant is in the list and Off otherwise, so afterwards every pair has exactly one
		// button selected, whatever it showed before.
		staryRegions = oUserAccess.getUserRegions(_stUsername);
		// indexOf compares elements with equals, so a constant listed once or several times counts
		// the same. An empty list sets every pair Off.
		if (staryRegions.indexOf(RegionView.REGION_JOB_EDITOR) != -1) {
			_oJEditorRadioOn.setSelected(true);
			_oJEditorRadioOff.setSelected(false);
		} else {
			_oJEditorRadioOn.setSelected(false);
			_oJEditorRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_JOB_EDITOR_DELETE) !=
			-1) {
			_oJEditorRetireDeleteRadioOn.setSelected(true);
			_oJEditorRetireDeleteRadioOff.setSelected(false);
		} else {
			_oJEditorRetireDeleteRadioOn.setSelected(false);
			_oJEditorRetireDeleteRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_JOB_EDITOR_RETIRE) !=
			-1) {
			_oJEditorRetireOnlyRadioOn.setSelected(true);
			_oJEditorRetireOnlyRadioOff.setSelected(false);
		} else {
			_oJEditorRetireOnlyRadioOn.setSelected(false);
			_oJEditorRetireOnlyRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_JOB_EDITOR_RUN) != -1) {
			_oJEditorRunRadioOn.setSelected(true);
			_oJEditorRunRadioOff.setSelected(false);
		} else {
			_oJEditorRunRadioOn.setSelected(false);
			_oJEditorRunRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_JOB_EDITOR_TRACK) != -1) {
			_oJEditorTrackRadioOn.setSelected(true);
			_oJEditorTrackRadioOff.setSelected(false);
		} else {
			_oJEditorTrackRadioOn.setSelected(false);
			_oJEditorTrackRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_JOB_EDITOR_IMPORT)
		!= -1) {
			_oJEditorImportRadioOn.setSelected(true);
			_oJEditorImportRadioOff.setSelected(false);
		} else {
			_oJEditorImportRadioOn.setSelected(false);
			_oJEditorImportRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_JOB_EDITOR_EXPORT)
		!= -1) {
			_oJEditorExportRadioOn.setSelected(true);
			_oJEditorExportRadioOff.setSelected(false);
		} else {
			_oJEditorExportRadioOn.setSelected(false);
			_oJEditorExportRadioOff.setSelected(true);
		}
		// These checks follow a different order from the grid, but that does not matter, because
		// each check sets only its own pair.
		if (staryRegions.indexOf(RegionView.REGION_JOB_SCHEDULER) != -1) {
			_oJSchedulerRadioOn.setSelected(true);
			_oJSchedulerRadioOff.setSelected(false);
		} else {
			_oJSchedulerRadioOn.setSelected(false);
			_oJSchedulerRadioOff.setSelected(true);
		}
		// If the stored list holds both REGION_SCHED_EDITOR and REGION_SCHED_VIEWER, both rows
		// load as On. The exclusivity in actionPerformed applies only to clicks, not to loaded
		// data.
		if (staryRegions.indexOf(RegionView.REGION_SCHED_EDITOR) != -1) {
			_oJSchedulerEditorRadioOn.setSelected(true);
			_oJSchedulerEditorRadioOff.setSelected(false);
		} else {
			_oJSchedulerEditorRadioOn.setSelected(false);
			_oJSchedulerEditorRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_SCHED_VIEWER) != -1) {
			_oJSchedulerViewSchedRadioOn.setSelected(true);
			_oJSchedulerViewSchedRadioOff.setSelected(false);
		} else {
			_oJSchedulerViewSchedRadioOn.setSelected(false);
			_oJSchedulerViewSchedRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_SCHED_RUNJOB) != -1) {
			_oJSchedulerRunRadioOn.setSelected(true);
			_oJSchedulerRunRadioOff.setSelected(false);
		} else {
			_oJSchedulerRunRadioOn.setSelected(false);
			_oJSchedulerRunRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_SCHED_FORECAST) != -1) {
			_oJSchedulerForecastRadioOn.setSelected(true);
			_oJSchedulerForecastRadioOff.setSelected(false);
		} else {
			_oJSchedulerForecastRadioOn.setSelected(false);
			_oJSchedulerForecastRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_SCHED_STATS) != -1) {
			_oJSchedulerStatsRadioOn.setSelected(true);
			_oJSchedulerStatsRadioOff.setSelected(false);
		} else {
			_oJSchedulerStatsRadioOn.setSelected(false);
			_oJSchedulerStatsRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_SCHED_TRACK) != -1) {
			_oJSchedulerTrackRadioOn.setSelected(true);
			_oJSchedulerTrackRadioOff.setSelected(false);
		} else {
			_oJSchedulerTrackRadioOn.setSelected(false);
			_oJSchedulerTrackRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_SCHED_DASH_VIEW) != -1) {
			_oJSchedulerDashViewRadioOn.setSelected(true);
			_oJSchedulerDashViewRadioOff.setSelected(false);
		} else {
			_oJSchedulerDashViewRadioOn.setSelected(false);
			_oJSchedulerDashViewRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_SCHED_DASH_EDIT) != -1) {
			_oJSchedulerDashEditRadioOn.setSelected(true);
			_oJSchedulerDashEditRadioOff.setSelected(false);
		} else {
			_oJSchedulerDashEditRadioOn.setSelected(false);
			_oJSchedulerDashEditRadioOff.setSelected(true);
		}
		// The bundle header maps to REGION_JOB_BEAN_MGR and its two child rows to the
		// REGION_JOBMGR constants. Like the scheduler pair, both children can load as On together.
		if (staryRegions.indexOf(RegionView.REGION_JOB_BEAN_MGR) != -1) {
			_oJBeanMgrRadioOn.setSelected(true);
			_oJBeanMgrRadioOff.setSelected(false);
		} else {
			_oJBeanMgrRadioOn.setSelected(false);
			_oJBeanMgrRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_JOBMGR_EDITOR) != -1) {
			_oTaskbeanMgrEditRadioOn.setSelected(true);
			_oTaskbeanMgrEditRadioOff.setSelected(false);
		} else {
			_oTaskbeanMgrEditRadioOn.setSelected(false);
			_oTaskbeanMgrEditRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_JOBMGR_VIEWER) != -1) {
			_oTaskbeanMgrViewRadioOn.setSelected(true);
			_oTaskbeanMgrViewRadioOff.setSelected(false);
		} else {
			_oTaskbeanMgrViewRadioOn.setSelected(false);
			_oTaskbeanMgrViewRadioOff.setSelected(true);
		}
		// A child region can be present while its header region is absent. Each pair is set on its
		// own, so such a state is shown exactly as stored.
		if (staryRegions.indexOf(RegionView.REGION_JOB_TRACKER) != -1) {
			_oJTrackerRadioOn.setSelected(true);
			_oJTrackerRadioOff.setSelected(false);
		} else {
			_oJTrackerRadioOn.setSelected(false);
			_oJTrackerRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_JOB_TRACKER_KILL) != -1) {
			_oJTrackerKillRadioOn.setSelected(true);
			_oJTrackerKillRadioOff.setSelected(false);
		} else {
			_oJTrackerKillRadioOn.setSelected(false);
			_oJTrackerKillRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_JOB_TRACKER_DEL) !=
			-1) {
			_oJTrackerDeleteRadioOn.setSelected(true);
			_oJTrackerDeleteRadioOff.setSelected(false);
		} else {
			_oJTrackerDeleteRadioOn.setSelected(false);
			_oJTrackerDeleteRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_APP_BUILDER) != -1) {
			_oJAppBuilderRadioOn.setSelected(true);
			_oJAppBuilderRadioOff.setSelected(false);
		} else {
			_oJAppBuilderRadioOn.setSelected(false);
			_oJAppBuilderRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_APP_EDIT) != -1) {
			_oJAppBuilderEditRadioOn.setSelected(true);
			_oJAppBuilderEditRadioOff.setSelected(false);
		} else {
			_oJAppBuilderEditRadioOn.setSelected(false);
			_oJAppBuilderEditRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_APP_RUN) != -1) {
			_oJAppBuilderRunRadioOn.setSelected(true);
			_oJAppBuilderRunRadioOff.setSelected(false);
		} else {
			_oJAppBuilderRunRadioOn.setSelected(false);
			_oJAppBuilderRunRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_APP_IMPORT) != -1) {
			_oJAppBuilderImportRadioOn.setSelected(true);
			_oJAppBuilderImportRadioOff.setSelected(false);
		} else {
			_oJAppBuilderImportRadioOn.setSelected(false);
			_oJAppBuilderImportRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_APP_EXPORT) != -1) {
			_oJAppBuilderExportRadioOn.setSelected(true);
			_oJAppBuilderExportRadioOff.setSelected(false);
		} else {
			_oJAppBuilderExportRadioOn.setSelected(false);
			_oJAppBuilderExportRadioOff.setSelected(true);
		}
		// The System Admin checks cover the header and all sixteen child rows, in the same order
		// as the grid.
		if (staryRegions.indexOf(RegionView.REGION_JOB_SYSADMIN) != -1) {
			_oJSysAdminRadioOn.setSelected(true);
			_oJSysAdminRadioOff.setSelected(false);
		} else {
			_oJSysAdminRadioOn.setSelected(false);
			_oJSysAdminRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_SERVERCONTROL) != -1) {
			_oJSysAdminServerControlRadioOn.setSelected(true);
			_oJSysAdminServerControlRadioOff.setSelected(false);
		} else {
			_oJSysAdminServerControlRadioOn.setSelected(false);
			_oJSysAdminServerControlRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_SYSLOG) != -1) {
			_oJSysAdminSysLogRadioOn.setSelected(true);
			_oJSysAdminSysLogRadioOff.setSelected(false);
		} else {
			_oJSysAdminSysLogRadioOn.setSelected(false);
			_oJSysAdminSysLogRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_PARTITION) != -1) {
			_oJSysAdminPartitionRadioOn.setSelected(true);
			_oJSysAdminPartitionRadioOff.setSelected(false);
		} else {
			_oJSysAdminPartitionRadioOn.setSelected(false);
			_oJSysAdminPartitionRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_PARTITION_EDIT) != -1) {
			_oJSysAdminPartitionEditRadioOn.setSelected(true);
			_oJSysAdminPartitionEditRadioOff.setSelected(false);
		} else {
			_oJSysAdminPartitionEditRadioOn.setSelected(false);
			_oJSysAdminPartitionEditRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_PARTITION_ADV) != -1) {
			_oJSysAdminPartitionAdvRadioOn.setSelected(true);
			_oJSysAdminPartitionAdvRadioOff.setSelected(false);
		} else {
			_oJSysAdminPartitionAdvRadioOn.setSelected(false);
			_oJSysAdminPartitionAdvRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_MESOSADMIN_VIEW) != -1) {
			_oJSysAdminMesosAdminViewRadioOn.setSelected(true);
			_oJSysAdminMesosAdminViewRadioOff.setSelected(false);
		} else {
			_oJSysAdminMesosAdminViewRadioOn.setSelected(false);
			_oJSysAdminMesosAdminViewRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_MESOSADMIN_EDIT) != -1) {
			_oJSysAdminMesosAdminEditRadioOn.setSelected(true);
			_oJSysAdminMesosAdminEditRadioOff.setSelected(false);
		} else {
			_oJSysAdminMesosAdminEditRadioOn.setSelected(false);
			_oJSysAdminMesosAdminEditRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_JOBGROUP) != -1) {
			_oJSysAdminJobGroupRadioOn.setSelected(true);
			_oJSysAdminJobGroupRadioOff.setSelected(false);
		} else {
			_oJSysAdminJobGroupRadioOn.setSelected(false);
			_oJSysAdminJobGroupRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_DEPENDRULE) != -1) {
			_oJSysAdminDependRuleRadioOn.setSelected(true);
			_oJSysAdminDependRuleRadioOff.setSelected(false);
		} else {
			_oJSysAdminDependRuleRadioOn.setSelected(false);
			_oJSysAdminDependRuleRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_SCHEDULER_ADMIN) != -1) {
			_oJSysAdminSchedulerRadioOn.setSelected(true);
			_oJSysAdminSchedulerRadioOff.setSelected(false);
		} else {
			_oJSysAdminSchedulerRadioOn.setSelected(false);
			_oJSysAdminSchedulerRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_TIMEZONE) != -1) {
			_oJSysAdminTimeZoneRadioOn.setSelected(true);
			_oJSysAdminTimeZoneRadioOff.setSelected(false);
		} else {
			_oJSysAdminTimeZoneRadioOn.setSelected(false);
			_oJSysAdminTimeZoneRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_ALERTS) != -1) {
			_oJSysAdminAlertsRadioOn.setSelected(true);
			_oJSysAdminAlertsRadioOff.setSelected(false);
		} else {
			_oJSysAdminAlertsRadioOn.setSelected(false);
			_oJSysAdminAlertsRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_AGENT_VIEW) != -1) {
			_oJSysAdminAgentViewRadioOn.setSelected(true);
			_oJSysAdminAgentViewRadioOff.setSelected(false);
		} else {
			_oJSysAdminAgentViewRadioOn.setSelected(false);
			_oJSysAdminAgentViewRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_AGENT_EDIT) != -1) {
			_oJSysAdminAgentEditRadioOn.setSelected(true);
			_oJSysAdminAgentEditRadioOff.setSelected(false);
		} else {
			_oJSysAdminAgentEditRadioOn.setSelected(false);
			_oJSysAdminAgentEditRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_EXPORT_IMPORT) != -1) {
			_oJSysAdminImportExportRadioOn.setSelected(true);
			_oJSysAdminImportExportRadioOff.setSelected(false);
		} else {
			_oJSysAdminImportExportRadioOn.setSelected(false);
			_oJSysAdminImportExportRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_REMOTE_EXPORT_API) != -1) {
			_oJSysAdminRemoteExportAPIRadioOn.setSelected(true);
			_oJSysAdminRemoteExportAPIRadioOff.setSelected(false);
		} else {
			_oJSysAdminRemoteExportAPIRadioOn.setSelected(false);
			_oJSysAdminRemoteExportAPIRadioOff.setSelected(true);
		}
		// The last three regions map to the single-row User Rights, Audit Trail and Product
		// Configuration sections.
		if (staryRegions.indexOf(RegionView.REGION_JOB_RIGHTS) != -1) {
			_oJRightsRadioOn.setSelected(true);
			_oJRightsRadioOff.setSelected(false);
		} else {
			_oJRightsRadioOn.setSelected(false);
			_oJRightsRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_JOB_AUDITTRAIL) != -1) {
			_oAuditRadioOn.setSelected(true);
			_oAuditRadioOff.setSelected(false);
		} else {
			_oAuditRadioOn.setSelected(false);
			_oAuditRadioOff.setSelected(true);
		}
		if (staryRegions.indexOf(RegionView.REGION_JOB_CONFIG) != -1) {
			_oJConfigRadioOn.setSelected(true);
			_oJConfigRadioOff.setSelected(false);
		} else {
			_oJConfigRadioOn.setSelected(false);
			_oJConfigRadioOff.setSelected(true);
		}
	} //end populateWidgets
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	private void save() throws ServerTxException {
		// Builds the granted list from scratch on each save. A right is added only when its On
		// button is selected, so a pair with neither button selected counts as not granted.
		ArrayList arAllowedRegions = new ArrayList();
		// The list order follows the order of these checks, not the grid or the order of clicks.
		// Example: with only Job Designer and its Manually Run row On, the list is
		// REGION_JOB_EDITOR followed by REGION_JOB_EDITOR_RUN.
		if (_oJEditorRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_JOB_EDITOR);
		}
		if (_oJEditorRunRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_JOB_EDITOR_RUN);
		}
		if (_oJEditorTrackRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_JOB_EDITOR_TRACK);
		}
		if (_oJEditorRetireDeleteRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_JOB_EDITOR_DELETE);
		}
		if (_oJEditorRetireOnlyRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_JOB_EDITOR_RETIRE);
		}
		if (_oJEditorImportRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_JOB_EDITOR_IMPORT);
		}
		if (_oJEditorExportRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_JOB_EDITOR_EXPORT);
		}
		if (_oJSchedulerRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_JOB_SCHEDULER);
		}
		// The two scheduler access rows are read independently. Which one is On was settled
		// earlier, by actionPerformed or by the loaded data.
		if (_oJSchedulerEditorRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_SCHED_EDITOR);
		}
		if (_oJSchedulerViewSchedRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_SCHED_VIEWER);
		}
		if (_oJSchedulerRunRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_SCHED_RUNJOB);
		}
		if (_oJSchedulerForecastRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_SCHED_FORECAST);
		}
		if (_oJSchedulerStatsRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_SCHED_STATS);
		}
		if (_oJSchedulerTrackRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_SCHED_TRACK);
		}
		if (_oJSchedulerDashViewRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_SCHED_DASH_VIEW);
		}
		if (_oJSchedulerDashEditRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_SCHED_DASH_EDIT);
		}
		if (_oJBeanMgrRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_JOB_BEAN_MGR);
		}
		if (_oTaskbeanMgrEditRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_JOBMGR_EDITOR);
		}
		if (_oTaskbeanMgrViewRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_JOBMGR_VIEWER);
		}
		if (_oJTrackerRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_JOB_TRACKER);
		}
		if (_oJTrackerKillRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_JOB_TRACKER_KILL);
		}
		if (_oJTrackerDeleteRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_JOB_TRACKER_DEL);
		}
		// A child right is added even when its header is Off, because each pair is read on its
		// own. Choosing a child On never switches its header On, so such a combination is saved as
		// shown.
		if (_oJAppBuilderRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_APP_BUILDER);
		}
		if (_oJAppBuilderEditRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_APP_EDIT);
		}
		if (_oJAppBuilderRunRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_APP_RUN);
		}
		if (_oJAppBuilderImportRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_APP_IMPORT);
		}
		if (_oJAppBuilderExportRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_APP_EXPORT);
		}
		// All sixteen System Admin child rows are read here, including the seven that the header's
		// Off branch in actionPerformed does not reset.
		if (_oJSysAdminRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_JOB_SYSADMIN);
		}
		if (_oJSysAdminServerControlRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_SERVERCONTROL);
		}
		if (_oJSysAdminSysLogRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_SYSLOG);
		}
		if (_oJSysAdminPartitionRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_PARTITION);
		}
		if (_oJSysAdminPartitionEditRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_PARTITION_EDIT);
		}
		if (_oJSysAdminPartitionAdvRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_PARTITION_ADV);
		}
		if (_oJSysAdminMesosAdminViewRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_MESOSADMIN_VIEW);
		}
		if (_oJSysAdminMesosAdminEditRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_MESOSADMIN_EDIT);
		}
		if (_oJSysAdminJobGroupRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_JOBGROUP);
		}
		if (_oJSysAdminDependRuleRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_DEPENDRULE);
		}
		if (_oJSysAdminSchedulerRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_SCHEDULER_ADMIN);
		}
		if (_oJSysAdminTimeZoneRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_TIMEZONE);
		}
		if (_oJSysAdminAlertsRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_ALERTS);
		}
		if (_oJSysAdminAgentViewRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_AGENT_VIEW);
		}
		if (_oJSysAdminAgentEditRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_AGENT_EDIT);
		}
		if (_oJSysAdminImportExportRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_EXPORT_IMPORT);
		}
		if (_oJSysAdminRemoteExportAPIRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_REMOTE_EXPORT_API);
		}
		if (_oJRightsRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_JOB_RIGHTS);
		}
		if (_oAuditRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_JOB_AUDITTRAIL);
		}
		if (_oJConfigRadioOn.isSelected()) {
			arAllowedRegions.add(RegionView.REGION_JOB_CONFIG);
		}
		// The whole list goes to setUserRegionRights together with the name recorded by
		// selectionChange. Any ServerTxException propagates to actionPerformed, which then skips
		// the status message and reports the error.
		UserAccess oUserAccess = new UserAccess();
		oUserAccess.setUserRegionRights(_stUsername, arAllowedRegions);
	}
}  //end AppRightsPanel
