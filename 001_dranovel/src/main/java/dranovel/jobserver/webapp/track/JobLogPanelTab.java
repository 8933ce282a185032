/*
 * Builds a web panel for finding job runs, showing them one page at a time with their state,
 * killing running ones, deleting queued ones and downloading the listing as tab-separated text.
 * Searching (searchForJobs, then generateListModel) fills the "Refine Job Search" drop-down and
 * the id array that runs parallel to it. The Search button then runs trackJob, generateResult,
 * getWbStatusModelListCount and buildResultGrid, which query LogAccess with the chosen job, node,
 * partition, group, date range and filter boxes. Paging state is shared across calls in
 * _iMoreMultiple, _lCurrentMoreCount and _lArPrevCurrentMoreCount; More, Previous, Kill and Delete
 * reuse it to redraw a single page. A non-null _oDownloadBuf switches buildResultGrid from
 * painting cells to appending report text, and actionPerformed clears that buffer at the start of
 * every event.
 */
package dranovel.jobserver.webapp.track;

import echopoint.GroupBox;
import echopoint.PushButton;
import echopoint.TimeField;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nextapp.echo.Button;
import nextapp.echo.ButtonGroup;
import nextapp.echo.CheckBox;
import nextapp.echo.Color;
import nextapp.echo.Component;
import nextapp.echo.Container;
import nextapp.echo.DefaultSelectFieldModel;
import nextapp.echo.Filler;
import nextapp.echo.Grid;
import nextapp.echo.Insets;
import nextapp.echo.Label;
import nextapp.echo.Panel;
import nextapp.echo.RadioButton;
import nextapp.echo.SelectField;
import nextapp.echo.TextField;
import nextapp.echo.event.ActionEvent;
import nextapp.echo.event.ActionListener;
import nextapp.echo.filetransfer.Download;

import dranovel.jobserver.access.AgentAccess;
import dranovel.jobserver.access.AgentContainerException;
import dranovel.jobserver.access.AgentServerStateException;
import dranovel.jobserver.access.DomainProcAccess;
import dranovel.jobserver.access.JobAccess;
import dranovel.jobserver.access.LogAccess;
import dranovel.jobserver.access.QueueAccess;
import dranovel.jobserver.access.SchedulerAccess;
import dranovel.jobserver.access.ServerAccess;
import dranovel.jobserver.access.ServerTxException;
import dranovel.jobserver.access.UserAccess;
import dranovel.jobserver.access.WSStateException;
import dranovel.jobserver.core.acl.RegionView;
import dranovel.jobserver.core.flow.WbState;
import dranovel.jobserver.core.flow.dba.JobModelRO;
import dranovel.jobserver.core.view.WbStatusModel;
import dranovel.jobserver.util.ResourceFactory;
import dranovel.jobserver.webapp.common.AppLog;
import dranovel.jobserver.webapp.common.AppTitlePanel;
import dranovel.jobserver.webapp.common.BreadCrum;
import dranovel.jobserver.webapp.common.JScriptDateField;
import dranovel.jobserver.webapp.common.JobGuiUtil;
import dranovel.jobserver.webapp.common.LookFeel;
import dranovel.jobserver.webapp.common.MyTimeField;
import dranovel.jobserver.webapp.editor.JSDownloadProvider;
import dranovel.wgf.base.AuthInstance;
import dranovel.wgf.base.HelpPanel;
import dranovel.wgf.base.LabelWrapper;
import dranovel.wgf.base.LinkButton;
import dranovel.wgf.base.MoreToolTipLabel;
import dranovel.wgf.base.SelectableViewListener;
import dranovel.wgf.base.ToolTipLabel;

// THOUGHT ALGORITHM:
// 1 - USER_SEARCHES:  type in word to search
// 2 - SEARCH_RESULTS: select job from list
// 3 - USER_ENTERS_DATES: edits start and end dates
// 4 - USER_SUBMITS:     submits/searches for value
// 5 - TRACK_RESULT: show list of wb's w/ checkbox & status
//            column next to it (Queued, running, etc). check the
//            boxes for the Checked by User, kill those w/ running
//            status

public class JobLogPanelTab extends Panel implements ActionListener, SelectableViewListener
{
    /**
     * Supplies the user name for every server query, and the selected job ids read by
     * selectionChange.
     */
    AuthInstance _oAppInstance = null;

    private Container _oRunContainer = null;
    /**
     * Cleared at the start of each generateListModel call; the search result list then replaces it
     * for that call.
     */
    private List _oSearchList = new LinkedList();
    private Label _oMsgLabel = null;
    private Label _oErrorLabel = new Label();
    /**
     * Parses the typed date plus time text to the minute; _oDateFormatDisplay adds seconds and
     * formats every date shown in the grid and in the report.
     */
    private SimpleDateFormat _oDateFormat =	    new SimpleDateFormat("MMM d, yyyy hh:mm a");
    private SimpleDateFormat _oDateFormatDisplay =  new SimpleDateFormat("MMM d, yyyy hh:mm:ss a");

    private Color _oOddColor =  LookFeel.ODD_COLOR;
    private Color _oEvenColor = LookFeel.EVEN_COLOR;
    /**
     * Created in initUI with this panel and handed out by getActionAdapter.
     */
    private WindowActionAdapter _oWindowActionAdapter = null;
    private DisplayWindowAdapter _oDisplayWindowAdapter = null;

    // for initial screen only
    private CheckBox _oMsgBox =		new CheckBox("no issues");
    /**
     * The five condition boxes all start checked in initUI, and their values go to both the count
     * query and the page query.
     */
    private CheckBox _oWarnBox =	new CheckBox("warn");
    private CheckBox _oErrorBox =	new CheckBox("error");
    private CheckBox _oIncompBox =	new CheckBox("failure");
    private CheckBox _oExpiredBox =	new CheckBox("expired");

    /**
     * The state radio buttons share one ButtonGroup. Choosing Queued or Running hides the
     * condition box and the date grid, but the hidden boxes keep their checked state and are still
     * sent to the server.
     */
    private RadioButton _oShowAllJobsOnlyBox =	    new RadioButton("All");
    private RadioButton _oShowFinishedJobsOnlyBox = new RadioButton("Finished");
    private RadioButton _oShowRunningJobsOnlyBox =  new RadioButton("Running");
    private RadioButton _oShowQueuedJobsOnlyBox =   new RadioButton("Queued");

    // edit columns
    private Button _oDisplayFieldsBtn = new PushButton("Edit Columns");
    /**
     * Its boolean flags decide which optional columns are painted. Unless all columns are
     * requested, they also decide which columns go into the report.
     */
    DisplayFieldsConfig _oDisplayFieldsConfig = new DisplayFieldsConfig();

    /**
     * Non-null only after a "++" run-id search found runs. Pages are then built from
     * _oRunIdJobModelList instead of a LogAccess query, and the record count is that list's size.
     */
    private WbStatusModel _oRunIdJobModel = null;
    private List<WbStatusModel> _oRunIdJobModelList = null; // contains ALL wbstatus models

    // job filters
    private Grid _oDateGrid = null;
    private GroupBox _oJobFilterBox = null;
    /**
     * Pressing Enter here fires the same search as the go button. Empty text makes trackJob stop
     * with a message before any query.
     */
    private TextField _oSearchField = new TextField(45);
    private PushButton _oSearchBtn = new PushButton("go");
    private PushButton _oTrackBtn = new PushButton("Search");
    private PushButton _oKillBtn = new PushButton("Kill Running");
    private PushButton _oDeleteQueuedBtn = new PushButton("Delete Queued");
    // download job report
    private PushButton _oDownloadBtn = new PushButton("Download");
    private SelectField _oDownloadSelector = new SelectField();
    /**
     * Index 0 of _oDownloadSelector means only the configured columns; any other index sets
     * _bDwnldAllCols so every optional column is written.
     */
    private String [] _arDownloadModel = { "Selected", "All" };
    /**
     * Non-null only while a Download click is handled. buildResultGrid then writes tab-separated
     * text here instead of painting cells, and every dwnld helper does nothing while this is null.
     */
    private StringBuffer _oDownloadBuf = null;
    /**
     * Holds the Download component made by generateDownloadContent. actionPerformed empties it at
     * the start of every event, so a report is offered only until the next click.
     */
    private Container _oDownloadContainer = new Container();
    private boolean _bDwnldAllCols = false;

    private SelectField _oAgentSelector = new SelectField();
    /**
     * Parallel to the rows of _oAgentSelector: the selected index picks the node id that is sent
     * to LogAccess.
     */
    private long [] _arAgentId = null;
    /**
     * Maps a node id to the name used for AgentAccess status checks and kills, and for the Node
     * column.
     */
    private Map<Long,String> _oAgentIdNameMap = null;

    private SelectField _oGroupSelector = null;
    /**
     * Parallel to the rows of _oGroupSelector; _arDomainId below is parallel to _oDomainSelector
     * in the same way.
     */
    private long [] _arGroupId = null;
    private SelectField _oDomainSelector = null;
    private long [] _arDomainId = null;
    /**
     * Through _arWbIds, each row maps to -4 (no search yet, or no match), -2 (the "Choose"
     * prompt), -3 (all listed jobs), -22 (the "More..." row) or a real job id; trackJob branches
     * on these values.
     */
    private SelectField _oSelectWB = null;
    private long [] _arWbIds = null; // parallel array to _oSelectWB for WBid's


    // variables for grid
    private TextField _oStartDateField = null;
    private TimeField _oStartTimeField = null;
    private TextField _oEndDateField = null;
    private TimeField _oEndTimeField = null;
    /**
     * Set by generateResult from the four date and time fields and reused by the count query and
     * every page rebuild, so paging keeps the range that was in place when Search was pressed.
     */
    private Date _dtStart = null;
    private Date _dtEnd = null;


    /**
     * Checkboxes for the page currently drawn. The list is cleared at the start of
     * buildResultGrid, so kill and delete act only on visible rows.
     */
    private List<SmartCheckBox> _oSmartCBoxList = new ArrayList<SmartCheckBox>();
    private PushButton _oBackBtn = null;
    private BreadCrum _oBreadCrum = null;
    private Label _oStatusInfo = new Label();
    /**
     * Refreshed by getServerStatus. It is also the running answer for node ids -1 and -2, for ids
     * missing from the name map, and for every node when no name map exists.
     */
    boolean _bIsServerRunning = true;

    // for more or next button in grid
    private Label _oStatsLabel = new Label();
    private Button _oMoreBtn = new Button("Next >");
    private Button _oPreviousBtn = new Button("< Previous");
    /**
     * Cursor passed to getJobStatusModelSearch as the point where the page starts; -1 means from
     * the beginning.
     */
    private long _lCurrentMoreCount = -1; // current more count
    private long _lPreviousCurrentMoreCount = -1; // save the last current more count
    private static final int DEFAULT_MAX_MORE_SIZE = 50; // show max rows per page
    /**
     * Parsed from _oPagingField by applyPagingSize and kept between 5 and 500, except during a
     * download.
     */
    private int _iPagingSize = DEFAULT_MAX_MORE_SIZE; // show max rows per page
    /**
     * Keeps the on-screen page size while a download runs with an oversized one.
     */
    private int _iPagingSizeSave = 0;
    private TextField _oPagingField = new TextField(String.valueOf(DEFAULT_MAX_MORE_SIZE), 5);

    /**
     * Job id, or -1 for all matches, sent to the count and page queries; trackJob sets it.
     */
    private long _lTrackJob = -1; // track all jobs
    /**
     * Total matching runs, from the count query or the cached run-id list. It drives the stats
     * label and the size of the cursor array.
     */
    private int _iRecordCount = 0;
    /**
     * Zero-based number of the page being shown; More adds one, Previous subtracts one, and
     * trackJob resets it to 0.
     */
    private int _iMoreMultiple = 0;
    /**
     * First and last record numbers shown in the "( start-end of total )" label.
     */
    private int _iTmpStartSize = 0;
    private int _iTmpEndSize = 0;
    /**
     * Partition id to name, filled once by lookupPartitionName from the partition selector.
     */
    private HashMap _hmPartitionNameLookup = null;
    /**
     * Running state per node name, filled by isAgentServerRunning. clearAgentServerRunningCache
     * empties it at the start of each trackJob, so each node is asked at most once per search and
     * its redraws.
     */
    private Map<String,Boolean> _oAgentRunningMap = new HashMap<String,Boolean>();

    /**
     * The job search asks the server for 101 entries; getting the 101st is how generateListModel
     * knows to add a "More..." row.
     */
    private static final int MAX_JOB_SEARCH_DROPDOWN = 100; // max search choices to show in job/run-id combo box

    /**
     * Start cursor for each page, indexed by page number. Slot 0 is -1, and slot n+1 is written
     * when page n finds its overflow row. It is sized _iRecordCount/_iPagingSize + 1, so 120 runs
     * at 50 per page give 3 slots.
     */
    private long [] _lArPrevCurrentMoreCount = null;

    public WindowActionAdapter getActionAdapter()
    {
	return _oWindowActionAdapter;
    }

    public AuthInstance getAppInstance()
    {
	return _oAppInstance;
    }

    /**
     * Being private, this constructor keeps other classes from building the panel without an
     * AuthInstance.
     */
    private JobLogPanelTab() {}

    // inBreadCrum is for hierarchy only
    public JobLogPanelTab(AuthInstance inInstance, BreadCrum inBreadCrum)
    {
	// The back button and breadcrumb must be set before initUI, which adds the title and the back
	// button only when these fields are non-null.
	_oBackBtn = new PushButton("<-- Back");
	_oBackBtn.addActionListener(this);

	_oBreadCrum = inBreadCrum;
	initUI(inInstance);
    }

    /**
     * Without a breadcrumb there is no title and no back button, and the back branch of
     * actionPerformed never matches.
     */
    public JobLogPanelTab(AuthInstance inInstance)
    {
	initUI(inInstance);
    }

    /**
     * Lays the panel out top to bottom: filter boxes, search row, job drop-down, date range,
     * Search button with messages, report, paging and action boxes, then the results container.
     * Server errors while checking rights or loading selectors go to the error label.
     */
    private void initUI(AuthInstance inInstance)
    {
	_oAppInstance = inInstance;
	// The adapter keeps a reference to this panel and is returned by getActionAdapter.
	_oWindowActionAdapter = new WindowActionAdapter(this);

	add(new HelpPanel("help-docs/jobTrackerSearch-help.html", 580, 570));

	_oMoreBtn.addActionListener(this);
	_oMoreBtn.setForeground(Color.BLUE);
	_oPreviousBtn.addActionListener(this);
	_oPreviousBtn.setForeground(Color.BLUE);

	// The date fields take the current calendar, and the time fields span 12:00 AM to 11:59 PM, so
	// the default range covers the whole day those fields start on.
	_oStartDateField = new JScriptDateField(Calendar.getInstance());
	_oStartTimeField = new MyTimeField("12:00 AM");
	_oEndDateField = new JScriptDateField(Calendar.getInstance());
	_oEndTimeField = new MyTimeField("11:59 PM");

	setHorizontalAlignment(2);

	add(Filler.createVerticalStrut(1));

	if (_oBreadCrum != null)
	{
	    add(new AppTitlePanel("Job Tracker"));
	}

	if (_oBackBtn != null)
	{
	    add(_oBackBtn);
	    add(Filler.createVerticalStrut(5));
	}

	String stCol = null, stRow = null;
	int iRow = 0, iCol = 0;

	Grid oTopGrid = new Grid();
	add(oTopGrid);

	// condition filter check boxes
	_oJobFilterBox = new GroupBox();
	_oJobFilterBox.setTitle("Filter By Condition");

	Grid oSearchGrid = new Grid();
	oSearchGrid.setCellMargin(4);
	_oJobFilterBox.add(oSearchGrid);

	// All five condition boxes start checked, so the first Search includes every outcome.
	_oMsgBox.setSelected(true);
	_oExpiredBox.setSelected(true);

	_oErrorBox.setSelected(true);
	_oIncompBox.setSelected(true);
	_oWarnBox.setSelected(true);

	oSearchGrid.add(0, 0, _oMsgBox);
	oSearchGrid.add(1, 0, _oErrorBox);
	oSearchGrid.add(2, 0, _oIncompBox);

	oSearchGrid.add(0, 1, _oExpiredBox);
	oSearchGrid.add(1, 1, _oWarnBox);

	Grid.Cell oTxtCell = oTopGrid.add(0, 0, _oJobFilterBox);
	oTxtCell.setVerticalAlignment(4);

	// state filter radio buttons: all - finished - running - queued
	ButtonGroup oGroup = new ButtonGroup();
	oGroup.add(_oShowAllJobsOnlyBox);
	oGroup.add(_oShowQueuedJobsOnlyBox);
	oGroup.add(_oShowRunningJobsOnlyBox);
	oGroup.add(_oShowFinishedJobsOnlyBox);

	// "All" starts selected. Each radio reports to actionPerformed, which shows or hides the
	// condition box and the date grid.
	_oShowAllJobsOnlyBox.setSelected(true);
	_oShowAllJobsOnlyBox.addActionListener(this);
	_oShowQueuedJobsOnlyBox.addActionListener(this);
	_oShowRunningJobsOnlyBox.addActionListener(this);
	_oShowFinishedJobsOnlyBox.addActionListener(this);

	// the show only radiobuttons
	GroupBox oRadioJobBox = new GroupBox();
	Grid oRadioGrid = new Grid();
	oRadioGrid.setCellMargin(4);
	oRadioJobBox.setTitle("Filter By State");
	oRadioJobBox.add(oRadioGrid);
	oRadioGrid.add(0, 0, _oShowAllJobsOnlyBox);
	oRadioGrid.add(0, 1, _oShowFinishedJobsOnlyBox);
	oRadioGrid.add(1, 0, _oShowRunningJobsOnlyBox);
	oRadioGrid.add(1, 1, _oShowQueuedJobsOnlyBox);
	oTopGrid.add(1, 0, Filler.createHorizontalStrut(10));
	oTxtCell = oTopGrid.add(2, 0, oRadioJobBox);
	oTxtCell.setVerticalAlignment(4);

	// download job report
	add(_oDownloadContainer);
	add(Filler.createVerticalStrut(12));

	Grid oSearchTextGrid = new Grid();
	add(oSearchTextGrid);
	oSearchTextGrid.add(0 ,0, new Label("Search by Job Name/ID (wildcard: *)"));
	oSearchTextGrid.add(1 ,0, Filler.createHorizontalStrut(2));
  	oSearchTextGrid.add(2 ,0, Filler.createHorizontalStrut(2));
	oSearchTextGrid.add(3 ,0, new Label("Groups"));
	oSearchTextGrid.add(4 ,0, Filler.createHorizontalStrut(10));
	oSearchTextGrid.add(5, 0, new Label("Partitions"));

	// The Cluster heading and selector are added only when isStandardProduct() is false, yet
	// _oAgentSelector is filled in either case by buildAgentSelectorAndMapCache.
	if (!ResourceFactory.getInstance().getMuftah().isStandardProduct())
	{
	    oSearchTextGrid.add(6 ,0, Filler.createHorizontalStrut(10));
	    oSearchTextGrid.add(7 ,0, new Label("Cluster"));
	}

	_oSearchField.setColumns(45);
	_oSearchField.setFocused(true);
	// Registering this panel on the text field lets Enter start a search just like the go button.
	_oSearchField.addActionListener(this);
	Grid.Cell c = oSearchTextGrid.add(0, 1, _oSearchField);
	c.setVerticalAlignment(16);

	c = oSearchTextGrid.add(1, 1, _oSearchBtn);
	c.setVerticalAlignment(16);

  	oSearchTextGrid.add(2, 1, Filler.createHorizontalStrut(10));
	_oGroupSelector = new SelectField();
	c = oSearchTextGrid.add(3 ,1, _oGroupSelector);
	c.setVerticalAlignment(16);

	_oDomainSelector = new SelectField();
	oSearchTextGrid.add(4 ,1, Filler.createHorizontalStrut(5));
	c = oSearchTextGrid.add(5, 1, _oDomainSelector);
	c.setVerticalAlignment(16);


	if (!ResourceFactory.getInstance().getMuftah().isStandardProduct())
	{
	    oSearchTextGrid.add(6 ,1, Filler.createHorizontalStrut(10));
	    c  = oSearchTextGrid.add(7, 1, _oAgentSelector);
	    c.setVerticalAlignment(16);
	}

	add(Filler.createVerticalStrut(5));
	_oSearchBtn.addActionListener(this);

	_oSelectWB = new SelectField();
	// Seeds the drop-down with one placeholder row whose id is -4, so pressing Search with text
	// typed but no search run yields "No matches found".
	generateSelectWBList();

	add(new Label("Refine Job Search"));
	add(Filler.createVerticalStrut(1));
	add(_oSelectWB);

	_oDisplayFieldsBtn.addActionListener(this);

	add(Filler.createVerticalStrut(10));

	//////////////////
	// top section for date range
	_oDateGrid = new Grid();
	add(_oDateGrid);

	stCol = "(Specify Time Range)";
	Grid.Cell oCell = _oDateGrid.add(0, 0, new Label(stCol));
	oCell.setInsets(new Insets(0, 0, 0, 6));
	oCell.setHorizontalAlignment(4);
	oCell.setColumnSpan(4);

	oCell = _oDateGrid.add(0, 1, new Label("Start Time:"));
	oCell.setColumnSpan(2);

 	oCell = _oDateGrid.add(2, 1, new Label("End Time:"));
	oCell.setColumnSpan(2);

 	_oDateGrid.setRowHeight(2, 15);

 	_oDateGrid.add(0, 2, _oStartDateField).setInsets(new Insets(0, 0, 8, 0));
	_oDateGrid.add(1, 2, _oStartTimeField).setInsets(new Insets(0, 0, 30, 0));
	_oDateGrid.add(2, 2, _oEndDateField).setInsets(new Insets(0, 0, 8, 0));
	_oDateGrid.add(3, 2, _oEndTimeField).setInsets(new Insets(0, 0, 30, 0));

	// The server state text sits at the end of the date row and is updated by getServerStatus on
	// each track and kill.
	_oDateGrid.add(4, 2, _oStatusInfo).setLineWrap(false);

	// spacing
 	add(Filler.createVerticalStrut(10));
 	Grid oDownloadGrid = new Grid();
	oDownloadGrid.setWidth(100);
 	oDownloadGrid.setWidthUnits(2);
 	add(oDownloadGrid);

	// server status information
 	_oStatusInfo.setFont(LookFeel.FOOTNOTE_FONT);
 	_oStatusInfo.setForeground(Color.BLUE);

	Grid oTrackGrid = new Grid();
	oDownloadGrid.add(0, 0, oTrackGrid);
	Grid.Cell oFillerCell = oDownloadGrid.add(1, 0, Filler.createHorizontalStrut(1));
	oFillerCell.setHorizontalAlignment(4);
	oFillerCell.setVerticalAlignment(1);
	oFillerCell.setLineWrap(false);

 	_oTrackBtn.addActionListener(this);
	oTrackGrid.add(0,0, _oTrackBtn);
	oTrackGrid.add(0,1, Filler.createVerticalStrut(3));

	// The message label stays hidden until there is a message or page stats to show; the error
	// label shares its cell.
	_oMsgLabel = new Label("No Results");
	_oMsgLabel.setVisible(false);
	_oMsgLabel.setForeground(Color.BLUE);
	oCell = oTrackGrid.add(0, 2, _oMsgLabel);
	oCell.setLineWrap(false);

 	_oErrorLabel.setVisible(false);
 	_oErrorLabel.setForeground(Color.RED);
 	oCell.add(_oErrorLabel);

	int iDownloadIndex = 0;
	Grid oMainDownloadGrid = new Grid();
	oCell = oDownloadGrid.add(2, 0, oMainDownloadGrid);
	oCell.setHorizontalAlignment(8);
	oCell.setLineWrap(false);

	// 1 - download report section
 	_oDownloadBtn.addActionListener(this);
	// Row order matters: index 0 is "Selected" and index 1 is "All", which is how the Download
	// branch chooses _bDwnldAllCols.
	_oDownloadSelector.setModel(new DefaultSelectFieldModel(_arDownloadModel));
	GroupBox oDownloadFieldBox = new GroupBox();
	Grid oDownloadSelectorGrid = new Grid();
	oDownloadSelectorGrid.setCellMargin(4);
	oDownloadFieldBox.setTitle("Download Report");
 	oDownloadFieldBox.setFont(LookFeel.TEXT_FONT_8);
	oDownloadFieldBox.add(oDownloadSelectorGrid);
	oCell = oDownloadSelectorGrid.add(0, 0, _oDownloadSelector);
	oCell.setVerticalAlignment(4);
	oCell = oDownloadSelectorGrid.add(1, 0, _oDownloadBtn);
	oCell.setVerticalAlignment(4);
	oCell = oMainDownloadGrid.add(iDownloadIndex++, 0, oDownloadFieldBox);
	oCell.setLineWrap(false);
	// spacing
	oMainDownloadGrid.add(iDownloadIndex++, 0, Filler.createHorizontalStrut(3));


	// 2 - paging section
	GroupBox oPagingFieldBox = new GroupBox();
	Grid oPagingSelectorGrid = new Grid();
	oPagingSelectorGrid.setCellMargin(4);
	oPagingFieldBox.setTitle("Display");
 	oPagingFieldBox.setFont(LookFeel.TEXT_FONT_8);
	oCell = oPagingSelectorGrid.add(0, 0, _oDisplayFieldsBtn);
	oCell.setVerticalAlignment(4);
 	oCell.setLineWrap(false);
	oCell = oPagingSelectorGrid.add(1, 0, new Label("Paging:"));
	oCell.add(_oPagingField);
	oCell.setVerticalAlignment(4);
 	oCell.setLineWrap(false);
	oPagingFieldBox.add(oPagingSelectorGrid);
	oCell = oMainDownloadGrid.add(iDownloadIndex++, 0, oPagingFieldBox);
 	oCell.setLineWrap(false);

	// 3 - actions section
	// if user does not have Kill or Delete rights - don't show section
	UserAccess oUserAccess = new UserAccess();
	try
	{
	    boolean bKill = oUserAccess.haveRightsToRegionCache(RegionView.REGION_JOB_TRACKER_KILL);
	    boolean bDelete = oUserAccess.haveRightsToRegionCache(RegionView.REGION_JOB_TRACKER_DEL);
	    if (bKill || bDelete)
	    {
		GroupBox oActionBox = new GroupBox();
		Grid oActionGrid = new Grid();
		oActionGrid.setCellMargin(4);
 		oActionBox.setFont(LookFeel.TEXT_FONT_8);
		oActionBox.setTitle("Actions");
		oActionBox.add(oActionGrid);
		oMainDownloadGrid.add(iDownloadIndex++, 0,  Filler.createHorizontalStrut(3));
		oCell = oMainDownloadGrid.add(iDownloadIndex++, 0, oActionBox);
		oCell.setLineWrap(false);

		int iSelectorIndex = 0;
		if (bKill)
		{
		    oCell = oActionGrid.add(iSelectorIndex++, 0, _oKillBtn);
		    oCell.setVerticalAlignment(4);
		    oCell.setLineWrap(false);
		}
		if (bDelete)
		{
		    oCell = oActionGrid.add(iSelectorIndex++, 0, _oDeleteQueuedBtn);
		    oCell.setVerticalAlignment(4);
		    oCell.setLineWrap(false);
		}
	    } // if have rights
	} // try
	catch (ServerTxException ex)
	{
	    AppLog.logMsg(_oErrorLabel, ex);
	}
 	// Listeners are attached even when the buttons were not added, because their handlers only act
 	// on checked rows.
 	_oKillBtn.addActionListener(this);
 	_oDeleteQueuedBtn.addActionListener(this);

	add(Filler.createVerticalStrut(10));
	// Holds the result grid. buildResultGrid appends a new grid each time, so every caller empties
	// this container first.
	_oRunContainer = new Container();
	add(_oRunContainer);

	add(Filler.createVerticalStrut(20));

	// display list of agent-ids for those the user can view
	try
	{
	    // Fills the group and partition selectors and keeps their parallel id arrays. If one call
	    // throws, the calls after it in this block do not run.
	    _arGroupId = JobGuiUtil.generateJobGroupModel(_oGroupSelector, true);
	    _arDomainId = JobGuiUtil.generateProcDomainModel(_oDomainSelector, true);
	    buildAgentSelectorAndMapCache();
	} // try
	catch (ServerTxException ex)
	{
	    AppLog.logMsg(_oErrorLabel, ex);
	}
    }

    /**
     * Fills the node selector and the id-to-name map that node-state checks and kills look names
     * up in.
     */
    private void buildAgentSelectorAndMapCache() throws ServerTxException
    {
	_arAgentId = JobGuiUtil.generateAgentModel(_oAgentSelector);
	_oAgentIdNameMap = new HashMap<Long, String>();
	// Node ids -1, -2 and WbState.MESOS_NODE_ID get fixed names here; names for the other ids come
	// from the selector rows read below.
	_oAgentIdNameMap.put(-1L,"PRIMARY");
	_oAgentIdNameMap.put(-2L,"SECONDARY");
	_oAgentIdNameMap.put(WbState.MESOS_NODE_ID,"MESOS");
	for (int i = 6; i < _arAgentId.length; i++) // skip the fixed leading entries of the selector
	{
	    // The label text of row i becomes the name for _arAgentId[i], and that text is what later
	    // gets passed to AgentAccess.
	    _oAgentIdNameMap.put(_arAgentId[i], (String) _oAgentSelector.getModel().get(i));
	}
    }

    /**
     * Handles every button, field and radio event for the panel, one event at a time because the
     * method is synchronized. A ServerTxException from any branch is shown in the error label.
     */
    @Override
    public synchronized void actionPerformed(ActionEvent e)
    {
	// Each event first hides old messages and drops any earlier report, so download mode never
	// carries into a normal redraw.
	if(_oMsgLabel.isVisible() == true)
	    _oMsgLabel.setVisible(false);
	if(_oErrorLabel.isVisible() == true)
	    _oErrorLabel.setVisible(false);

	// reset download report container for cleanup
	_oDownloadBuf = null;
	_oDownloadContainer.removeAll();

	try
	{
	    // _oBackBtn is null when the panel was built without a breadcrumb, so this check keeps
	    // goBack from being called on a null reference.
	    if (_oBackBtn != null && e.getSource() == _oBackBtn)
	    {
		_oBreadCrum.goBack();
	    } // if backbtn
	    else if (e.getSource() == _oMoreBtn)
	    {
		// The container is emptied because buildResultGrid appends. _lCurrentMoreCount still holds
		// the cursor saved when the current page found its overflow row, so the next page starts
		// there.
		_oRunContainer.removeAll();
		++_iMoreMultiple;
		buildResultGrid();
	    }
	    else if (e.getSource() == _oPreviousBtn)
	    {
		// Steps back one page and reloads its start cursor. For example, going back from the
		// second page (index 1) to index 0 loads -1, the first page.
		_oRunContainer.removeAll();
		--_iMoreMultiple;
		_lCurrentMoreCount = _lArPrevCurrentMoreCount[_iMoreMultiple]; // get the last id that was viewed
		buildResultGrid();
	    }
	    else if ((e.getSource() == _oSearchField) || (e.getSource() == _oSearchBtn)) // search
	    {
		// Both Enter in the search field and the go button rebuild the job drop-down from the
		// typed pattern.
		searchForJobs();
	    } // if searched for jobs
	    else if (e.getSource() == _oTrackBtn ) // track jobs
	    {
		// -1 tells trackJob to read the job id from the drop-down selection.
		trackJob(-1);
	    }
	    else if (e.getSource() == _oDisplayFieldsBtn)
	    {
		// The column window is created on first use, reopened if it was closed, and otherwise
		// brought to the front.
		if (_oDisplayWindowAdapter == null)
		{
		    _oDisplayWindowAdapter = new DisplayWindowAdapter(this);
		}
		else if (_oDisplayWindowAdapter.isWindowClosed() == true)
		{
		    _oDisplayWindowAdapter.reopen();
		}
		else
		{
		    _oDisplayWindowAdapter.popToTop();
		}
	    } // if displayFields btn
	    else if (e.getSource() == _oShowQueuedJobsOnlyBox)
	    {
		// Queued and Running hide the condition and date controls while they are selected; the
		// setSelected(false) on the other radio is set beside the ButtonGroup's own behaviour.
		if (_oShowQueuedJobsOnlyBox.isSelected() == true)
		{
		    _oJobFilterBox.setVisible(false);
		    _oDateGrid.setVisible(false);
		    _oShowRunningJobsOnlyBox.setSelected(false);
		}
		else
		{
		    _oJobFilterBox.setVisible(true);
		    _oDateGrid.setVisible(true);
		}
	    } // if queued only option
	    else if (e.getSource() == _oShowRunningJobsOnlyBox)
	    {
		if (_oShowRunningJobsOnlyBox.isSelected() == true)
		{
		    _oJobFilterBox.setVisible(false);
		    _oDateGrid.setVisible(false);
		    _oShowQueuedJobsOnlyBox.setSelected(false);
		}
		else
		{
		    _oJobFilterBox.setVisible(true);
		    _oDateGrid.setVisible(true);
		}
	    } // if running only option
	    else if (e.getSource() == _oShowAllJobsOnlyBox || e.getSource() == _oShowFinishedJobsOnlyBox)
	    {
		// All and Finished bring the condition and date controls back.
		_oJobFilterBox.setVisible(true);
		_oDateGrid.setVisible(true);
	    }
	    else if(e.getSource() == _oDeleteQueuedBtn)
	    {
		// After deleting, the current page is redrawn from its own start cursor, but only if a
		// track has run and built the cursor array. _iRecordCount is not re-queried, so the stats
		// keep the total from the last Search.
		deleteQueuedJobs(); // delete any checked queue jobs
		if (_lArPrevCurrentMoreCount != null)
		{
		    _oRunContainer.removeAll();
		    _lCurrentMoreCount = _lArPrevCurrentMoreCount[_iMoreMultiple];
		    buildResultGrid();
		}
	    } // if delete button
	    else if(e.getSource() == _oKillBtn)
	    {
		killRunningJobs(); // kill any checked running jobs
		if (_lArPrevCurrentMoreCount != null)
		{
		    _oRunContainer.removeAll();
		    _lCurrentMoreCount = _lArPrevCurrentMoreCount[_iMoreMultiple];
		    buildResultGrid();
		}
	    } // if kill button
	    else if(e.getSource() == _oDownloadBtn)
	    {
		// Index 0 ("Selected") writes only configured columns; "All" writes every optional column
		// as well.
		if (_oDownloadSelector.getSelectedIndex() == 0)
		{
		    _bDwnldAllCols = false; // selected column download
		}
		else
		{
		    _bDwnldAllCols = true; // select all columns, downloads a lot of data
		}

		// A non-null buffer puts buildResultGrid into report mode for this one trackJob call.
		_oDownloadBuf = new StringBuffer();
		// grab the paging size, set it to a huge value so all results
		// are downloaded (since no paging this time)
		_iPagingSizeSave = _iPagingSize; // save current paging size
		// This value stays below Integer.MAX_VALUE, so the +1 added in getWbStatusModelList cannot
		// overflow, and _iRecordCount/_iPagingSize + 1 gives a single cursor slot. applyPagingSize
		// returns early while the buffer is set, so this size survives trackJob.
		_iPagingSize =  2147482647; // effectively no paging limit
		trackJob(-1); // does the generate result
		// Only the page size is restored; the buffer stays set until the next event clears it.
		_iPagingSize = _iPagingSizeSave; // restore the paging size
	    }
	} // try
	catch (ServerTxException ex)
	{
	    // When a kill or delete throws, the exception lands here before the page redraw, so the
	    // grid keeps showing the old rows.
	    AppLog.logMsg(_oErrorLabel, ex);
	}
    }

    // inComboId is for selection from list directly from ComboBox
    private void trackJob(int inComboId) throws ServerTxException
    {
	// Refreshes the server state, empties the node cache, applies the paging size and returns to
	// the first page before deciding what to show.
	getServerStatus(); // update server status
	clearAgentServerRunningCache();
	applyPagingSize(); // set the paging size
	_iMoreMultiple = 0; // reset for initial use

	long lJobId = -1;

	// With inComboId -1 the drop-down decides. Any other argument leaves lJobId at -1, which falls
	// through to the last branch and tracks all matches, as -3 does.
	if (inComboId == -1) // otherwise work off what is in combobox
	{
	    // Depends on _arWbIds staying parallel to the drop-down's rows; both are replaced together
	    // in generateSelectWBList and generateListModel.
	    lJobId = _arWbIds[_oSelectWB.getSelectedIndex()];
	}

	// check for initial search string value
	if (_oSearchField.getText() == null || _oSearchField.getText().trim().equals(""))
	{
	    // An empty search field stops the track here, whatever the drop-down shows.
	    _oMsgLabel.setVisible(true);
	    _oMsgLabel.setText("No search pattern specified");
	}
	else if (lJobId == -4)
	{
	    _oMsgLabel.setVisible(true);
	    _oMsgLabel.setText("No matches found");
	}
	else if (lJobId == -2)
	{
	    _oMsgLabel.setVisible(true);
	    _oMsgLabel.setText("Make a selection from above before proceeding");
	}
	else if (lJobId == -3)
	{
	    // all jobs have already been matched
	    _lTrackJob = -1;
	    // -3 (all listed jobs) tracks with job id -1, so the query matches on the search text
	    // alone.
	    generateResult();

	    if (_iRecordCount == 0)
	    {
		_oMsgLabel.setVisible(true);
		_oMsgLabel.setText("No records found");
	    }
	}
	else // drop down selection... or a particular selection only
	{
	    // Any other id goes to the server as the job to track, whether it is a real job id or -22
	    // from the "More..." row.
	    _lTrackJob = lJobId;
	    generateResult(); // shows list of wb's
	    if (_iRecordCount == 0)
	    {
		_oMsgLabel.setVisible(true);
		_oMsgLabel.setText("No records found");
	    }
	} // else
    } // trackJob()

    /**
     * Fetches one page of runs. It asks for _iPagingSize + 1 rows starting at _lCurrentMoreCount,
     * so buildResultGrid can tell from the extra row that another page exists.
     */
    private List<WbStatusModel> getWbStatusModelList(long inJobId, Date inStartDate, Date inEndDate, boolean inShowMsg,
						     boolean inShowError, boolean inShowWarn, boolean inShowFailure,
						     boolean inShowExpired, boolean inShowRunning, boolean inShowQueued, boolean inShowFinished)
	throws ServerTxException
    {
	// jobId can be RunId, or JobId
	List<WbStatusModel> oList = null;
	LogAccess oWorkflowAccess = new LogAccess();
	long lAgentId = -1;
	// The node id comes from the selector through the parallel array, and stays -1 if the selector
	// was never loaded.
	if (_arAgentId != null)
	{
	    lAgentId = _arAgentId[_oAgentSelector.getSelectedIndex()];
	}

	long lOrigId = 0;
	boolean bIsServerRunning = false;
	// Node ids from -1 down to -5 use the overall server state; any other id asks that node
	// through the cached lookup.
	if (lAgentId <= -1 && lAgentId >= -5)
	{
	    bIsServerRunning = _bIsServerRunning; // don't need an explicitly generated list
	}
	else // one particular agent
	{
	    bIsServerRunning = isAgentServerRunning(lAgentId);
	}

	// The search text, partition id and group id are sent as well, so this page query uses the
	// same filters as getWbStatusModelListCount.
	oList = oWorkflowAccess.getJobStatusModelSearch(_oAppInstance.getUser().getName(), inJobId, lAgentId,
							_oSearchField.getText(),
				       _arDomainId[_oDomainSelector.getSelectedIndex()],
							_arGroupId[_oGroupSelector.getSelectedIndex()],
				       inStartDate, inEndDate, inShowMsg, inShowError, inShowWarn, inShowFailure, inShowExpired,
						bIsServerRunning, inShowRunning, inShowQueued, inShowFinished,
							_lCurrentMoreCount, _iPagingSize + 1);
	return oList;
    }

    /**
     * Sets _iRecordCount and allocates a fresh cursor array before the first page is built;
     * buildResultGrid writes page cursors into that array.
     */
    private void getWbStatusModelListCount() throws ServerTxException
    {
	// In run-id mode the count is just the cached list size, and no server call is made.
	if (_oRunIdJobModel != null)
	{
	    _iRecordCount = _oRunIdJobModelList.size(); // contains ALL wbstatus models
	    // For example, 7 runs at 5 per page give 7/5 + 1 = 2 slots, the second holding the cursor
	    // for page two.
	    _lArPrevCurrentMoreCount = new long[_iRecordCount/_iPagingSize + 1]; // +1 extra paging for safety
            _lArPrevCurrentMoreCount[0] = -1; // first array base we reset to original starting pos
	    return;
	}

	LogAccess oWorkflowAccess = new LogAccess();
	long lAgentId = -1;
	if (_arAgentId != null)
	{
	    lAgentId = _arAgentId[_oAgentSelector.getSelectedIndex()];
	}
	long lOrigId = 0;
	boolean bIsServerRunning = false;

	if (lAgentId <= -1 && lAgentId >= -5)
	{
	    bIsServerRunning = _bIsServerRunning; // don't need an explicitly generated list
	}
	else // one particular agent
	{
	    bIsServerRunning = isAgentServerRunning(lAgentId);
	}

	// Counts with the same filters that buildResultGrid uses for each page, so the stats label and
	// the cursor array agree with the pages.
	_iRecordCount = oWorkflowAccess.getJobStatusModelSearchCount(_oAppInstance.getUser().getName(), _lTrackJob, lAgentId,
								     _oSearchField.getText(),
				       _arDomainId[_oDomainSelector.getSelectedIndex()],
									   _arGroupId[_oGroupSelector.getSelectedIndex()],
				       _dtStart, _dtEnd, _oMsgBox.isSelected(),
				       _oErrorBox.isSelected(), _oWarnBox.isSelected(), _oIncompBox.isSelected(),_oExpiredBox.isSelected(),
							     bIsServerRunning,
				       _oShowRunningJobsOnlyBox.isSelected(),
				       _oShowQueuedJobsOnlyBox.isSelected(),
				       _oShowFinishedJobsOnlyBox.isSelected());
        _lArPrevCurrentMoreCount = new long[_iRecordCount/_iPagingSize + 1]; // +1 extra paging for safety
        _lArPrevCurrentMoreCount[0] = -1; // first array base we reset to original starting pos
    }

    ActionListener getOuterActionListner()
    {
	return this;
    }

    /**
     * Resets the drop-down to one prompt row whose id is -4; trackJob reports that id as "No
     * matches found".
     */
    private void generateSelectWBList()
    {
	String [] arModel = { "No Search Pattern Entered Yet" };
	DefaultSelectFieldModel oSelectModel = new DefaultSelectFieldModel(arModel);
	_arWbIds = new long[] { -4 }; // parallel array to _oSelectWB for WBid's
	_oSelectWB.setModel(oSelectModel);
    }

    // list is normal result or the combox box or drop down choice
    private void generateResult() throws ServerTxException
    {
	// Empties the results and resets the cursor, so every new track starts on the first page.
	_oRunContainer.removeAll();
	_lCurrentMoreCount = -1; // reset each time we generate results
	if (_oMsgLabel.isVisible() == true)
	{
	    _oMsgLabel.setVisible(false);
	}

	boolean bCheckFailure = false;
	String stErr = null;
	// A null field text counts as no date; otherwise the text is parsed below.
	if (_oStartDateField.getText() == null || _oEndDateField.getText() == null)
	{
	    stErr = "Error: No Dates Entered";
	    bCheckFailure = true;
	}
	else
	{
	    try
	    {
		// Date text and time text are joined with a single space and parsed with the "MMM d, yyyy
		// hh:mm a" pattern. Any text that does not fit the pattern throws ParseException.
		_dtStart = _oDateFormat.parse(_oStartDateField.getText().trim() + " " +
					      _oStartTimeField.getText().trim());
                _dtEnd = _oDateFormat.parse(_oEndDateField.getText().trim() + " " + _oEndTimeField.getText().trim());
            } // try
	    catch(ParseException ex)
	    {
		stErr = "Error: Dates not in valid format";
		bCheckFailure = true;
            } // catch
	} // else

	// On a missing or bad date, the error label is shown, the results are hidden and no query is
	// made.
	if (bCheckFailure == true)
	{
	    if(_oErrorLabel.isVisible() == false)
	    {
		_oErrorLabel.setVisible(true);
	    }

	    _oErrorLabel.setText(stErr);
	    if (_oRunContainer.isVisible() == true)
	    {
		_oRunContainer.setVisible(false);
	    }
	    return;
	}

	// Stops when every condition box is off and Running is not chosen; the Running radio alone is
	// enough even with all boxes cleared.
	if ((_oMsgBox.isSelected() == false && _oErrorBox.isSelected() == false &&
	     _oWarnBox.isSelected() == false && _oIncompBox.isSelected() == false &&
	     _oExpiredBox.isSelected() == false &&
	     _oShowRunningJobsOnlyBox.isSelected() == false) )
	{
	    _oMsgLabel.setVisible(true);
	    _oMsgLabel.setText("Select status filter settings - error, warning...etc");
	    return;
	}

	// The count must run first, because it sizes the cursor array that buildResultGrid writes
	// into.
	getWbStatusModelListCount();
	buildResultGrid();
    } // generateResult()

    // builds the result grid (or the download buffer) for the current page
    private void buildResultGrid() throws ServerTxException
    {
	// Builds one page: it fetches rows, writes the header and one row per run, records the
	// next-page cursor, then either adds the footer with Previous, stats and More, or hands the
	// buffer to generateDownloadContent.
	_oSmartCBoxList.clear();

	List<WbStatusModel> oList = null;
	WbStatusModel oModel = null;

	// the full list, or just a particular id run model
	if (_oRunIdJobModel != null) // list that contains a Run-Id
	{
	    // Run-id mode copies the whole cached list, and _lCurrentMoreCount is not consulted.
	    oList = new ArrayList<WbStatusModel>(_oRunIdJobModelList); // contains everything
	}
	else // generate the full list
	{
	    // Each call fetches only the page that starts at _lCurrentMoreCount.
	    oList = getWbStatusModelList(_lTrackJob, _dtStart, _dtEnd, _oMsgBox.isSelected(),
					 _oErrorBox.isSelected(), _oWarnBox.isSelected(), _oIncompBox.isSelected(),
					 _oExpiredBox.isSelected(), _oShowRunningJobsOnlyBox.isSelected(),
					 _oShowQueuedJobsOnlyBox.isSelected(),
					 _oShowFinishedJobsOnlyBox.isSelected());
	}



	// With nothing to show, the results container is hidden and no grid is added.
	if (oList == null || oList.size() == 0)
	{
	    _oMsgLabel.setText("No Records Found");
	    if (_oRunContainer.isVisible() == true)
	    {
		_oRunContainer.setVisible(false);
	    }
	    return; // no wb's of this type submitted found
	}

	int iRow = 0;
	int iCol = 0;
	// The grid fills 100 units of width with width units set to 2, and has one-pixel borders.
	Grid oTempGrid = new Grid();
	oTempGrid.setWidth(100);
	oTempGrid.setWidthUnits(2);
	oTempGrid.setBorderSize(1);
	oTempGrid.setCellMargin(5);

	// ONLY SHOW COLUMNS THAT ARE CONFIGURED TO DISPLAY=true
	// run-instance-id, wb-name, job-name-id, start-run-date, status, error,
	// exit-status, name, server-name
	//	jobid, jobname

	if (_oRunContainer.isVisible() == false)
	{
	    _oRunContainer.setVisible(true);
	}

	// The new grid is appended, not swapped in, which is why callers empty _oRunContainer before
	// calling this method.
	_oRunContainer.add(oTempGrid);

	String stChannelId = null;
	int iRetCode = 0;
	Grid.Cell oCell = null;
	Label oLbl = null;
	boolean bOdd = false;
	Color oBkColor = null;

	// bOdd starts true and is flipped before each row, so the first data row gets _oEvenColor.
	bOdd = true; // first row gets the even color
	oBkColor = _oOddColor;
	// 1 means paint grid cells; 0 means report mode, where cells are skipped and only the dwnld
	// helpers write.
	int iStopWritingBM = 1; // if download is set, stop drawing the main grid

	if (_oDownloadBuf != null)
	{
	    iStopWritingBM = 0;
	}

	// run-instance-id, wb-name[job-name-id], start-run-date, status, error,
	// exit-status, name, server-name
	String stRunIdCol = "RunID";
	// Each header's report condition below matches the condition for its cell in each row, which
	// keeps report columns lined up; the first column is written with no leading tab.
	dwnldFirstCol(stRunIdCol);
	if (iStopWritingBM == 1)
	{
	    oCell = oTempGrid.add(iCol++, iRow, new Label(stRunIdCol));
	    oCell.setHorizontalAlignment(4);
	    oCell.setBackground(LookFeel.TABLE_HEADER_COLOR);
	    oCell.setFont(LookFeel.TABLE_HEADER_FONT);
	}

	// jobid,
	String stJobIdCol = "JobID";
	// Optional columns follow one rule: the config flag or all-columns mode adds them to the
	// report, while only the config flag, outside report mode, paints them.
	if (_oDisplayFieldsConfig.bJobID == true || _bDwnldAllCols == true)
	{
	    dwnldCol(stJobIdCol);
	}
	 // stop writing html, if downloading file
	if (_oDisplayFieldsConfig.bJobID == true && iStopWritingBM == 1)
	{
	    oCell = oTempGrid.add(iCol++, iRow, new Label(stJobIdCol));
	    oCell.setHorizontalAlignment(4);
	    oCell.setBackground(LookFeel.TABLE_HEADER_COLOR);
	    oCell.setFont(LookFeel.TABLE_HEADER_FONT);
	}

	// jobname
	String stJobNameRunCol = "Job Name";
	dwnldCol(stJobNameRunCol);
	if (iStopWritingBM == 1)
	{
	    oCell = oTempGrid.add(iCol++, iRow, new Label(stJobNameRunCol));
	    oCell.setHorizontalAlignment(4);
	    oCell.setBackground(LookFeel.TABLE_HEADER_COLOR);
	    oCell.setFont(LookFeel.TABLE_HEADER_FONT);
	}

	// user
	String stUserRunCol = "User";
	if (_oDisplayFieldsConfig.bUserName == true || _bDwnldAllCols == true)
	{
	    dwnldCol(stUserRunCol);
	}
	if (_oDisplayFieldsConfig.bUserName == true && iStopWritingBM == 1)
	{
	    oCell = oTempGrid.add(iCol++, iRow, new Label(stUserRunCol));
	    oCell.setHorizontalAlignment(4);
	    oCell.setBackground(LookFeel.TABLE_HEADER_COLOR);
	    oCell.setFont(LookFeel.TABLE_HEADER_FONT);
	}

	// start-run-date
	String stStartRuncol = "Started";
	dwnldCol(stStartRuncol);
	if (iStopWritingBM == 1)
	{
	    oCell = oTempGrid.add(iCol++, iRow, new Label(stStartRuncol));
	    oCell.setHorizontalAlignment(4);
	    oCell.setBackground(LookFeel.TABLE_HEADER_COLOR);
	    oCell.setFont(LookFeel.TABLE_HEADER_FONT);
	}

	// scheduled date
	String stSchedCol = "Scheduled";
	if (_oDisplayFieldsConfig.bSchedDate == true || _bDwnldAllCols == true)
	{
	    dwnldCol(stSchedCol);
	}
	if (_oDisplayFieldsConfig.bSchedDate  == true && iStopWritingBM == 1)
	{
	    oCell = oTempGrid.add(iCol++, iRow, new Label(stSchedCol));
	    oCell.setHorizontalAlignment(4);
	    oCell.setBackground(LookFeel.TABLE_HEADER_COLOR);
	    oCell.setFont(LookFeel.TABLE_HEADER_FONT);
	}

	// queued date
	String stQueordCol = "Queued";
	if (_oDisplayFieldsConfig.bEnterQueueDate == true || _bDwnldAllCols == true)
	{
	    dwnldCol(stQueordCol);
	}
	if (_oDisplayFieldsConfig.bEnterQueueDate  == true && iStopWritingBM == 1)
	{
	    oCell = oTempGrid.add(iCol++, iRow, new Label(stQueordCol));
	    oCell.setHorizontalAlignment(4);
	    oCell.setBackground(LookFeel.TABLE_HEADER_COLOR);
	    oCell.setFont(LookFeel.TABLE_HEADER_FONT);
	}

	// execute date
	String stExecRuncol = "Executed";
	if (_oDisplayFieldsConfig.bBeginExecutionDate == true ||  _bDwnldAllCols == true)
	{
	    dwnldCol(stExecRuncol);
	}
	if (_oDisplayFieldsConfig.bBeginExecutionDate == true && iStopWritingBM == 1)
	{
	    oCell = oTempGrid.add(iCol++, iRow, new Label(stExecRuncol));
	    oCell.setHorizontalAlignment(4);
	    oCell.setBackground(LookFeel.TABLE_HEADER_COLOR);
	    oCell.setFont(LookFeel.TABLE_HEADER_FONT);
	}

	// completed date
	String stRuncol = "Completed";
	dwnldCol(stRuncol);
	if (iStopWritingBM == 1)
	{
	    oCell = oTempGrid.add(iCol++, iRow, new Label(stRuncol));
	    oCell.setHorizontalAlignment(4);
	    oCell.setBackground(LookFeel.TABLE_HEADER_COLOR);
	    oCell.setFont(LookFeel.TABLE_HEADER_FONT);
	}

	// start mode
	String stStartModeCol = "Start Mode";
	if (_oDisplayFieldsConfig.bStartMode == true ||  _bDwnldAllCols == true)
	{
	    dwnldCol(stStartModeCol);
	}
	if (_oDisplayFieldsConfig.bStartMode == true && iStopWritingBM == 1)
	{
	    oCell = oTempGrid.add(iCol++, iRow, new Label(stStartModeCol));
	    oCell.setHorizontalAlignment(4);
	    oCell.setBackground(LookFeel.TABLE_HEADER_COLOR);
	    oCell.setFont(LookFeel.TABLE_HEADER_FONT);
	}

	// domain (resource group)
	String stDomainCol = "Partition";
	if (_oDisplayFieldsConfig.bDomainRunIn == true ||  _bDwnldAllCols == true)
	{
	    dwnldCol(stDomainCol);
	}
	if (_oDisplayFieldsConfig.bDomainRunIn == true && iStopWritingBM == 1)
	{
	    oCell = oTempGrid.add(iCol++, iRow, new Label(stDomainCol));
	    oCell.setHorizontalAlignment(4);
	    oCell.setBackground(LookFeel.TABLE_HEADER_COLOR);
	    oCell.setFont(LookFeel.TABLE_HEADER_FONT);
	}

	// server -name
 	String stAgentCol = "Node";
	if (_oDisplayFieldsConfig.bAgentRunIn == true ||  _bDwnldAllCols == true)
	{
	    dwnldCol(stAgentCol);
	}
	if (_oDisplayFieldsConfig.bAgentRunIn == true && iStopWritingBM == 1)
	{
	    oCell = oTempGrid.add(iCol++, iRow, new Label(stAgentCol));
	    oCell.setHorizontalAlignment(4);
	    oCell.setBackground(LookFeel.TABLE_HEADER_COLOR);
	    oCell.setFont(LookFeel.TABLE_HEADER_FONT);
	}

	// status - exit-status
	String stStatusCol = "State";
	dwnldCol(stStatusCol);
	if (iStopWritingBM == 1)
	{
	    oCell = oTempGrid.add(iCol++, iRow, new Label(stStatusCol));
	    oCell.setHorizontalAlignment(4);
	    oCell.setBackground(LookFeel.TABLE_HEADER_COLOR);
	    oCell.setFont(LookFeel.TABLE_HEADER_FONT);
	}

	// exit-reason
	String stExitReasonCol = "Exit Condition";
	dwnldCol(stExitReasonCol);
	if (iStopWritingBM == 1)
	{
	    oCell = oTempGrid.add(iCol++, iRow, new Label(stExitReasonCol));
	    oCell.setHorizontalAlignment(4);
	    oCell.setBackground(LookFeel.TABLE_HEADER_COLOR);
	    oCell.setFont(LookFeel.TABLE_HEADER_FONT);
	}

	// error
	String stErrorRunCol = "Error";
	dwnldCol(stErrorRunCol);
	if (iStopWritingBM == 1)
	{
	    oCell = oTempGrid.add(iCol++, iRow, new Label(stErrorRunCol));
	    oCell.setHorizontalAlignment(4);
	    oCell.setBackground(LookFeel.TABLE_HEADER_COLOR);
	    oCell.setFont(LookFeel.TABLE_HEADER_FONT);
	}

	// warn
	String stWarnRunCol = "Warn";
	// The Warn heading is written to the report only in the else branch, that is in report mode.
	// Every row writes its Warn value, so the column counts still match.
	if (iStopWritingBM == 1)
	{
	    oCell = oTempGrid.add(iCol++, iRow, new Label(stWarnRunCol));
	    oCell.setHorizontalAlignment(4);
	    oCell.setBackground(LookFeel.TABLE_HEADER_COLOR);
	    oCell.setFont(LookFeel.TABLE_HEADER_FONT);
	}
	else
	{
	    dwnldCol(stWarnRunCol);
	}

	// run mode (local, mesos, agent, local iso, agent iso)
	String stExtJVMRunModeCol = "Run Mode";
	if (_oDisplayFieldsConfig.bExternalJVM == true ||  _bDwnldAllCols == true)
	{
	    dwnldCol(stExtJVMRunModeCol);
	}
	if (_oDisplayFieldsConfig.bExternalJVM == true && iStopWritingBM == 1)
	{
	    oCell = oTempGrid.add(iCol++, iRow, new Label(stExtJVMRunModeCol));
	    oCell.setHorizontalAlignment(4);
	    oCell.setBackground(LookFeel.TABLE_HEADER_COLOR);
	    oCell.setFont(LookFeel.TABLE_HEADER_FONT);
	}

	//user exit status
	String stUserExitStatusCol = "Status Code";
	if (_oDisplayFieldsConfig.bUserExitStatus == true ||  _bDwnldAllCols == true)
	{
	    dwnldCol(stUserExitStatusCol);
	}
	if (_oDisplayFieldsConfig.bUserExitStatus == true && iStopWritingBM == 1)
	{
	    oCell = oTempGrid.add(iCol++, iRow, new ToolTipLabel(stUserExitStatusCol,
								 "Custom status code defined by job"));
	    oCell.setHorizontalAlignment(4);
	    oCell.setBackground(LookFeel.TABLE_HEADER_COLOR);
	    oCell.setFont(LookFeel.TABLE_HEADER_FONT);
	}

	//user exit message
	String stUserExitMsgCol = "Status Msg";
	if (_oDisplayFieldsConfig.bUserExitMsg == true ||  _bDwnldAllCols == true)
	{
	    dwnldCol(stUserExitMsgCol);
	}
	if (_oDisplayFieldsConfig.bUserExitMsg == true && iStopWritingBM == 1)
	{
	    oCell = oTempGrid.add(iCol++, iRow, new ToolTipLabel(stUserExitMsgCol,
								 "Custom status message defined by job"));
	    oCell.setHorizontalAlignment(4);
	    oCell.setBackground(LookFeel.TABLE_HEADER_COLOR);
	    oCell.setFont(LookFeel.TABLE_HEADER_FONT);
	}

	// kill message -- by user (time)
	String stKillMsgCol = "Kill Details";
	if (_oDisplayFieldsConfig.bKillMsg == true ||  _bDwnldAllCols == true)
	{
	    dwnldCol(stKillMsgCol);
	}
   	if (_oDisplayFieldsConfig.bKillMsg == true && iStopWritingBM == 1)
	{
	    oCell = oTempGrid.add(iCol++, iRow, new Label(stKillMsgCol));
	    oCell.setHorizontalAlignment(4);
	    oCell.setBackground(LookFeel.TABLE_HEADER_COLOR);
	    oCell.setFont(LookFeel.TABLE_HEADER_FONT);
	}

   	// The Select column exists only in the painted grid and never goes into the report.
   	if (iStopWritingBM == 1)
	{
	    oCell = oTempGrid.add(iCol++, iRow, new Label("Select"));
	    oCell.setHorizontalAlignment(4);
	    oCell.setBackground(LookFeel.TABLE_HEADER_COLOR);
	    oCell.setFont(LookFeel.TABLE_HEADER_FONT);
	}

	// Data rows start at grid row 1, below the header.
	++iRow;
	ResourceFactory oResourceFactory = ResourceFactory.getInstance();

	WbStatusModel oNextModel = null;
	int iStatus = 0;
	boolean bExpired = false;
	Component oJobNameLbl = null;
	Label oStartLbl = null;
	SmartCheckBox oSmartCBox = null;

	String stStartMode = null;
	String stExitStatus = null;
	String stJobIdRun = null;
	String stExitReason = null;
	String stErrLbl = null;
	String stReason = null;
	String stStartRun = null;
	boolean bRunning = false;
	// Reset after the query has used the cursor; it stays -1 unless an overflow row turns up, and
	// then More is not shown.
	_lCurrentMoreCount = -1;
	int iCount = 0;
	int iMaxPage = 0;
	String stKillInfo = null;

	String stTaskNodeId = null;
	String stOrigInstanceId = null;
	String stPartitionName = null;
	// Rows are painted in the order the server or the cached run-id list returns them.
	Iterator oWbStatIt = oList.iterator();
	while (oWbStatIt.hasNext() == true)
	{
	    bExpired = false;
	    oModel =  (WbStatusModel) oWbStatIt.next();

	    // With a page size of 50, grid rows 1 to 50 are painted and the 51st fetched run reaches
	    // iRow 51. Its run id plus one becomes the next cursor, stored in slot _iMoreMultiple + 1,
	    // and the loop ends.
	    if (iRow > _iPagingSize) // last row is paging data
	    {
		_lPreviousCurrentMoreCount = _lCurrentMoreCount; // this is so previous button can return user back
		_lCurrentMoreCount = oModel.lIdRun + 1;

		// save current more to array
		_lArPrevCurrentMoreCount[_iMoreMultiple + 1] = _lCurrentMoreCount;
		break;
	    }

	    // Colours alternate even, odd, even and so on from the first data row.
	    if (bOdd == true)
	    {
		oBkColor = _oEvenColor;
		bOdd = false;
	    } // if odd
	    else
	    {
		oBkColor = _oOddColor;
		bOdd = true;
	    } // if even

	    // get kill message if there is one
	    stKillInfo = null;
	    // The kill text feeds both the State tooltip and the Kill Details column, and stays null
	    // when no kill was requested.
	    if (oModel.dtKillRequest != null)
		stKillInfo = "Kill requested by: " + oModel.stKillUser + ", on: " +
		    _oDateFormatDisplay.format(oModel.dtKillRequest);

	    iCol = 0;
	    // A newline is written before each data row, so report lines are separated by newlines and
	    // the file has no trailing newline.
	    dwnldNewRow(); // new row for download

	    // run-instance-id
	    dwnldFirstCol(oModel.lIdRun);

	    if (iStopWritingBM == 1)
	    {
		// job run link
		Component oLinkBtn = new SimpleLinkButton(_oAppInstance, oModel.lIdRun, oModel.lIdJob,
							  oModel.stJobName, isAgentServerRunning(oModel.lAgentId),
							  oModel.lRunOrig);
		// The run link gets the node's running state and the original run id along with the run
		// and job ids.
		oCell = oTempGrid.add(iCol++, iRow, oLinkBtn);
		oCell.setBackground(oBkColor);
		oCell.setHorizontalAlignment(4);
	    } // no download option selected, paint in html

 	    // jobid
	    if (_oDisplayFieldsConfig.bJobID == true ||  _bDwnldAllCols == true)
	    {
		dwnldCol(oModel.lIdJob);
	    }
	    if (_oDisplayFieldsConfig.bJobID == true && iStopWritingBM == 1) // not downloading a report so fill the grid, otherwise don't paint
	    {
		oCell = oTempGrid.add(iCol++, iRow, new Label(String.valueOf(oModel.lIdJob)));
		oCell.setBackground(oBkColor);
		oCell.setHorizontalAlignment(4);
	    }

	    // job Name -- .stJobName
	    dwnldCol(oModel.stJobName);
	    if (iStopWritingBM == 1)
	    {
		// The job name cell is a tip label built by LabelWrapper.createTipLabel with 22 as its
		// second argument.
		oJobNameLbl = LabelWrapper.createTipLabel(oModel.stJobName, 22);
		oCell = oTempGrid.add(iCol++, iRow, oJobNameLbl);
		oCell.setBackground(oBkColor);
		oCell.setHorizontalAlignment(4);
	    } // else no fill for the html report

   	    // user
	    if (_oDisplayFieldsConfig.bUserName == true ||  _bDwnldAllCols == true)
	    {
		dwnldCol(oModel.stUser);
	    }
	    if (_oDisplayFieldsConfig.bUserName == true && iStopWritingBM == 1)
	    {
		String stUser = null;
		// A null user is painted as a single space; in the report, dwnldCol writes a space for
		// null in the same way.
		if (oModel.stUser == null)
		{
		    stUser =  " ";
		}
		else
		{
		    stUser =  oModel.stUser;
		}
		oCell = oTempGrid.add(iCol++, iRow, new Label(stUser));
		oCell.setBackground(oBkColor);
		oCell.setHorizontalAlignment(4);
	    }

	    // start date
	    stStartRun = _oDateFormatDisplay.format(oModel.dtRun);
	    // The run date is formatted as is, while the optional dates below go through
	    // formatDateToStringNA, which gives "NA" for null.
	    dwnldCol(stStartRun);
	    if (iStopWritingBM == 1)
	    {
		oCell = oTempGrid.add(iCol++, iRow, new Label(stStartRun));
		oCell.setBackground(oBkColor);
		oCell.setHorizontalAlignment(4);
	    }

	    // scheduled date
	    if (_oDisplayFieldsConfig.bSchedDate == true || _bDwnldAllCols == true)
	    {
		// The scheduled, queued and executed dates use the same pair of conditions as their
		// headers.
		dwnldCol(formatDateToStringNA(oModel.dtSched));
	    }
	    if (_oDisplayFieldsConfig.bSchedDate == true && iStopWritingBM == 1)
	    {
		stJobIdRun = formatDateToStringNA(oModel.dtSched);
		oCell = oTempGrid.add(iCol++, iRow, new Label(stJobIdRun));
		oCell.setBackground(oBkColor);
		oCell.setHorizontalAlignment(4);
	    }

	    // enqueue date
	    if (_oDisplayFieldsConfig.bEnterQueueDate == true || _bDwnldAllCols == true)
	    {
		dwnldCol(formatDateToStringNA(oModel.dtEnterq));
	    }
	    if (_oDisplayFieldsConfig.bEnterQueueDate == true && iStopWritingBM == 1)
	    {
		stJobIdRun = formatDateToStringNA(oModel.dtEnterq);
		oCell = oTempGrid.add(iCol++, iRow, new Label(stJobIdRun));
		oCell.setBackground(oBkColor);
		oCell.setHorizontalAlignment(4);
	    }

	    // enterwp date (started/executed) date
	    if (_oDisplayFieldsConfig.bBeginExecutionDate == true ||  _bDwnldAllCols == true)
	    {
		dwnldCol(formatDateToStringNA(oModel.dtEnterwp));
	    }
	    if (_oDisplayFieldsConfig.bBeginExecutionDate == true && iStopWritingBM == 1)
	    {
		stJobIdRun = formatDateToStringNA(oModel.dtEnterwp);
		oCell = oTempGrid.add(iCol++, iRow, new Label(stJobIdRun));
		oCell.setBackground(oBkColor);
		oCell.setHorizontalAlignment(4);
	    }

   	    // end date
	    stJobIdRun = formatDateToStringNA(oModel.dtExitwp);
	    dwnldCol(stJobIdRun);
	    if (iStopWritingBM == 1)
	    {
		oCell = oTempGrid.add(iCol++, iRow, new Label(stJobIdRun));
		oCell.setBackground(oBkColor);
		oCell.setHorizontalAlignment(4);
	    }

	    // start mode
	    switch (oModel.iStatus)
	    {
	    // iStatus gives the start mode: 1 scheduled, 2 manual, 3 x-force, and 4 scheduled but also
	    // marked expired, which later turns "finished" into "expired".
	    case 1:
		stStartMode = "scheduled";
		break;
	    case 4:
		stStartMode = "scheduled";
		bExpired = true;
		break;
	    case 2:
		stStartMode = "manual";
		break;
	    case 3:
		stStartMode = "x-force";
		break;
	    } // switch

	    // start mode - start user checkbox - having a user id is an indicator only
	    if (_oDisplayFieldsConfig.bStartMode == true || _bDwnldAllCols == true)
	    {
		dwnldCol(stStartMode);
	    }
	    if (_oDisplayFieldsConfig.bStartMode == true && iStopWritingBM == 1)
	    {
		Component oJobStartModeLbl = null;
		// Manual starts carry the starting user as a tooltip.
		if (oModel.iStatus == 2)
		{
		    oJobStartModeLbl = new MoreToolTipLabel(stStartMode, oModel.stUser);
		    oCell = oTempGrid.add(iCol++, iRow, oJobStartModeLbl);
		}
		else
		{
		    oCell = oTempGrid.add(iCol++, iRow, new Label(stStartMode));
		}
		oCell.setBackground(oBkColor);
		oCell.setHorizontalAlignment(4);
	    }

	    //resource group (domain) string
	    String stPartitionCol =  lookupPartitionName(oModel.lResGrp);
	    // The partition id becomes the name from the selector, or the id's digits when it is not
	    // listed.
	    if (_oDisplayFieldsConfig.bDomainRunIn == true || _bDwnldAllCols == true)
	    {
		dwnldCol(stPartitionCol);
	    }
	    if (_oDisplayFieldsConfig.bDomainRunIn == true && iStopWritingBM == 1)
	    {
		oCell = oTempGrid.add(iCol++, iRow, new Label(stPartitionCol));
		oCell.setBackground(oBkColor);
		oCell.setHorizontalAlignment(4);
	    }

	    // node name
	    String stServerLbl = lookupAgentName(oModel);
	    // The node label is the server name for WbState.MESOS_NODE_ID, otherwise a name from
	    // _oAgentIdNameMap, with "NA" or the id's digits when none is found.
	    if (_oDisplayFieldsConfig.bAgentRunIn == true || _bDwnldAllCols == true)
	    {
		dwnldCol(stServerLbl);
	    }
	    if (_oDisplayFieldsConfig.bAgentRunIn == true && iStopWritingBM == 1)
	    {
		oCell = oTempGrid.add(iCol++, iRow, new Label(stServerLbl));
		oCell.setBackground(oBkColor);
		oCell.setHorizontalAlignment(4);
	    }

	    //exit status
	    bRunning = false;
	    // iExitStatus maps to the State text; bRunning is true only for a live run on a running
	    // node with no pending kill, and it colours the cell dark green.
	    switch (oModel.iExitStatus)
	    {
   	    case 0:
		stExitStatus = "queued";
		break;
	    case 1:
		// A run still marked running on a node that is down shows as "terminated", and a pending
		// kill shows as "running (kill_pending)".
		if (isAgentServerRunning(oModel.lAgentId) == false)
		{
		    stExitStatus = "terminated"; // node is not running
		} // if not running
		else if(oModel.dtKillRequest != null)
		    stExitStatus = "running (kill_pending)";
		else
		{
		    stExitStatus = "running";
		    bRunning = true;
		}
		break;
	    case 2:
		stExitStatus = "finished";
		// A finished run whose iStatus was 4 is reported as "expired".
		if(bExpired == true)
		    stExitStatus = "expired";
		break;
	    case 3:
		stExitStatus = "failure";
		break;
	    case 4:
		stExitStatus = "terminated";
		break;
	    case 5:
		stExitStatus = "pending approval";
		break;
	    case 6:
		stExitStatus = "terminated";
		break;
	    case 7:
		stExitStatus = "terminated*";
		break;
	    case 8:
		stExitStatus = "starting";
		break;
	    default:
		stExitStatus = "NA";
	    } // switch

	    // exit status
	    dwnldCol(stExitStatus);
	    if (iStopWritingBM == 1)
	    {
		// Without a kill request the only tooltip is the retry note for status 7; with one, the
		// kill text becomes the tooltip.
		if (oModel.dtKillRequest == null)
		{
		    String stToolTip = null;

		    if (oModel.iExitStatus == 7)
			stToolTip = "Retry will be attempted";
		    Component oStatusLbl = null;

		    if (stToolTip != null && stToolTip.trim().length() != 0)
		    {
			oStatusLbl = new MoreToolTipLabel(stExitStatus,stToolTip);
		    }
		    else
		    {
			oStatusLbl = new Label(stExitStatus);
		    }

		    // Failure (3), terminated (4, 6, 7) and running on a stopped node are painted red.
		    if(oModel.iExitStatus == 4 || oModel.iExitStatus == 7 || oModel.iExitStatus == 6 ||
		       (oModel.iExitStatus == 1 && isAgentServerRunning(oModel.lAgentId) == false)
		       ||oModel.iExitStatus == 3)
		    {
			oStatusLbl.setForeground(Color.RED);
		    } // if terminated

		    oCell = oTempGrid.add(iCol++, iRow, oStatusLbl);
		}
		else
		{
		    Component oStatusMoreToolTipLbl = new MoreToolTipLabel(stExitStatus, stKillInfo);
		    if(oModel.iExitStatus == 4 || oModel.iExitStatus == 7 || oModel.iExitStatus == 6 ||
		       (oModel.iExitStatus == 1 && isAgentServerRunning(oModel.lAgentId) == false)
		       ||oModel.iExitStatus == 3)
		    {
			oStatusMoreToolTipLbl.setForeground(Color.RED);
		    } // if terminated
		    oCell = oTempGrid.add(iCol++, iRow, oStatusMoreToolTipLbl);
		}

		oCell.setBackground(oBkColor);
		oCell.setHorizontalAlignment(4);
		// The green colour is applied to the cell itself, after its background and alignment are
		// set.
		if (bRunning == true)
		{
		    oCell.setForeground(LookFeel.DARK_GREEN);
		}
	    } // no download, so fill, else don't add to report

	    // fail reason
	    switch (oModel.iExitReason)
	    {
	    // iExitReason maps to the Exit Condition text, from 0 "NA" up to 9.
	    case 0:
		stExitReason = "NA";
		break;
	    case 1:
		stExitReason = "normal";
		break;
	    case 2:
		stExitReason = "exit event";
		break;
	    case 3:
		stExitReason = "exit on failure";
		break;
	    case 4:
		stExitReason = "exit on internal error";
		break;
	    case 5:
		stExitReason = "killed";
		break;
	    case 6:
		stExitReason = "system shutdown";
		break;
	    case 7:
		stExitReason = "queue delete";
		break;
	    case 8:
		stExitReason = "queue failure";
		break;
	    case 9:
		stExitReason = "mesos lost";
		break;
	    } // switch

	    dwnldCol(stExitReason);
	    if (iStopWritingBM == 1)
	    {
		// A non-blank failure message is added to the exit reason as a tooltip.
		if (oModel.stFailMsg != null && oModel.stFailMsg.trim().length() != 0)
		{
		    MoreToolTipLabel oFailReasonMoreLbl = new MoreToolTipLabel(stExitReason, oModel.stFailMsg);
		    oCell = oTempGrid.add(iCol++, iRow, oFailReasonMoreLbl);
		}
		else
		{
		    Label oFailReasonLbl = new Label(stExitReason);
		    oCell = oTempGrid.add(iCol++, iRow, oFailReasonLbl);
		}

		oCell.setBackground(oBkColor);
		oCell.setHorizontalAlignment(4);
	    } // else don't fill into report

	    // error
	    if (oModel.bError == true)
	    {
		// The Error and Warn columns hold "X" when flagged and are empty otherwise; they are
		// coloured red and orange in the grid.
		stErrLbl = "X";
	    } // if errors found
	    else
	    {
		stErrLbl = "";
	    } // if no errors found

	    // error
	    dwnldCol(stErrLbl);
	    if (iStopWritingBM == 1)
	    {
		oCell = oTempGrid.add(iCol++, iRow, new Label(stErrLbl));
		oCell.setBackground(oBkColor);
		oCell.setHorizontalAlignment(4);
		if (oModel.bError == true)
		{
		    oCell.setForeground(Color.RED);
		} // if errors found
	    } // else no fill report

	    // warn
	    if (oModel.bWarn == true)
	    {
		stErrLbl = "X";
	    } // if warnings found
	    else
	    {
		stErrLbl = "";
	    } // if no warnings found

	    // Warn
	    dwnldCol(stErrLbl);
	    if (iStopWritingBM == 1)
	    {
		oCell = oTempGrid.add(iCol++, iRow, new Label(stErrLbl));
		oCell.setBackground(oBkColor);
		oCell.setHorizontalAlignment(4);
		if (oModel.bWarn == true)
		{
		    oCell.setForeground(Color.ORANGE);
		} // if warnings found
	    }
	    // run mode
	    if (oModel.lAgentId == -3) // unknown node - just leave it empty
	    {
		// Run mode: node -3 is left blank; -1 or -2 give "local" or "local iso" depending on
		// bIsExtJVM; other non-MESOS nodes give "agent" or "agent iso"; MESOS nodes use
		// tExecutorType, 0 for cmd and 1 for jvm. The header variable is reused for the cell value
		// because its heading was already written.
		stExtJVMRunModeCol = " ";
	    }
	    else if (oModel.bIsExtJVM == false && (oModel.lAgentId == -1 || oModel.lAgentId == -2))
	    {
		stExtJVMRunModeCol = "local";
	    }
	    else if ( oModel.bIsExtJVM == true && (oModel.lAgentId == -1 || oModel.lAgentId == -2))
	    {
		stExtJVMRunModeCol = "local iso";
	    }
	    else if  (oModel.bIsExtJVM == false && oModel.lAgentId != WbState.MESOS_NODE_ID)
	    {
		stExtJVMRunModeCol = "agent";
	    }
	    else if ( oModel.bIsExtJVM == true && oModel.lAgentId != WbState.MESOS_NODE_ID) // this is the agent isolated run
	    {
		stExtJVMRunModeCol = "agent iso";
	    }
	    else if (oModel.tExecutorType == 0 && oModel.lAgentId == WbState.MESOS_NODE_ID)
	    {
		stExtJVMRunModeCol = "mesos cmd";
	    }
	    else if (oModel.tExecutorType == 1 && oModel.lAgentId == WbState.MESOS_NODE_ID)
	    {
		stExtJVMRunModeCol = "mesos jvm";
	    }
	    else
	    {
		stExtJVMRunModeCol = "";
	    }

	    // Same pair of conditions as the Run Mode header, so the report column stays aligned.
	    if (_oDisplayFieldsConfig.bExternalJVM == true || _bDwnldAllCols == true)
	    {
		dwnldCol(stExtJVMRunModeCol);
	    }
	    if (_oDisplayFieldsConfig.bExternalJVM == true && iStopWritingBM == 1)
	    {
		oCell = oTempGrid.add(iCol++, iRow, new Label(stExtJVMRunModeCol));
		oCell.setBackground(oBkColor);
		oCell.setHorizontalAlignment(4);
	    } // else no fill

	    // user exit status
	    if (oModel.iUserExitStatus == null)
	    {
		// A null user exit status gives an empty cell in the grid and a space in the report.
		stStartRun = null;
	    }
	    else
	    {
		stStartRun = oModel.iUserExitStatus.toString();
	    }

	    if (_oDisplayFieldsConfig.bUserExitStatus == true ||  _bDwnldAllCols == true)
	    {
		dwnldCol(stStartRun);
	    }
  	    if (_oDisplayFieldsConfig.bUserExitStatus == true && iStopWritingBM == 1)
	    {
		// show exit status if there is one set
		if (oModel.iUserExitStatus != null)
		{
		    oCell = oTempGrid.add(iCol++, iRow, new Label(stStartRun));
		}
		else // null
		{
		    oCell = oTempGrid.add(iCol++, iRow, new Label(""));
		}
		oCell.setBackground(oBkColor);
		oCell.setHorizontalAlignment(4);
	    } // if paint to grid - otherwise skip for download reports

	    // status message text field
	    stStartRun = oModel.stUserExitMsg;
	    // The raw status message goes into the report; the grid may turn it into a link button
	    // instead.
	    if (_oDisplayFieldsConfig.bUserExitMsg == true || _bDwnldAllCols == true)
	    {
		dwnldCol(stStartRun);
	    }
	    if (_oDisplayFieldsConfig.bUserExitMsg == true && iStopWritingBM == 1)
	    {
		// show exit message if there is one set
		if (oModel.stUserExitMsg != null)
		{
		    int iIndexOf = -1;
		    // Only a message starting with a bracket followed by an http or https prefix is
		    // checked for a closing ']'; any other text is shown as a tip label.
		    if (stStartRun.startsWith("[http://") || stStartRun.startsWith("[https://"))
		    {
			iIndexOf = stStartRun.indexOf(']');
		    }

		    // a popup screen for http link can be displayed in the status msg
		    // [http://site.example | click here]
		    if (iIndexOf != -1) // closing ']' found
		    {
			// For "[" + url + " | report]" the text between the brackets is split at the first
			// pipe, giving the label "report" (trimmed) and the url part (untrimmed). With no
			// pipe, the label is "details".
			String stTmpTip = stStartRun.substring(1, iIndexOf); // get rid of [ and ]
			String stTmpBtnLbl = "details"; // default name
			int iRefIndex = stTmpTip.indexOf('|'); // if pipe specified get label and set url
			if (iRefIndex != -1)
			{
			    stTmpBtnLbl = stTmpTip.substring(iRefIndex + 1, stTmpTip.length()).trim();
			    stTmpTip = stTmpTip.substring(0, iRefIndex); // reset
			}
			LinkButton oLinkBtn = new LinkButton(stTmpBtnLbl,  stTmpTip);
			oLinkBtn.setWidth(900);
			oLinkBtn.setHeight(650);
			oLinkBtn.setForeground(Color.BLUE);
			oCell = oTempGrid.add(iCol++, iRow, oLinkBtn);
			oCell.setLineWrap(false);
		    } // if found the last location ']'
		    else
		    {
			// Plain messages are limited by the tip length from
			// ResourceFactory.getCustomStatusMsgMaxTip().
			oCell = oTempGrid.add(iCol++, iRow, LabelWrapper.createTipLabel(stStartRun, oResourceFactory.getCustomStatusMsgMaxTip()));
		    }
		}
		else // null
		{
		    oCell = oTempGrid.add(iCol++, iRow, new Label(""));
		}
		oCell.setBackground(oBkColor);
		oCell.setHorizontalAlignment(4);
	    } // if paint to grid - otherwise skip for download reports

	    // The kill text built at the top of the row is reused for the Kill Details column.
	    stStartRun = stKillInfo;

	    if (_oDisplayFieldsConfig.bKillMsg == true || _bDwnldAllCols == true)
	    {
		dwnldCol(stStartRun);
	    }
	    if (_oDisplayFieldsConfig.bKillMsg == true && iStopWritingBM == 1)
	    {
		// show kill message if there is one set
		if (oModel.dtKillRequest  != null)
		{
		    oCell = oTempGrid.add(iCol++, iRow, new Label(stStartRun));
		}
		else // null
		{
		    oCell = oTempGrid.add(iCol++, iRow, new Label(""));
		}
		oCell.setBackground(oBkColor);
		oCell.setHorizontalAlignment(4);
	    } // if paint to grid

	    if (iStopWritingBM == 1)
	    {
		// Only runs with exit status 0 (queued), and running or starting runs (1 or 8) on a
		// running node with no pending kill, get a checkbox; the rest get an empty cell.
		SmartCheckBox.RunStatus iRunStatus = SmartCheckBox.RunStatus.OTHER;

		if (oModel.iExitStatus == 0)
		{
		    iRunStatus = SmartCheckBox.RunStatus.QUEUED;
		}
		else if ((oModel.iExitStatus == 1 || oModel.iExitStatus == 8) &&
			 isAgentServerRunning(oModel.lAgentId) == true && oModel.dtKillRequest == null)
		{
		    iRunStatus = SmartCheckBox.RunStatus.RUNNING;
		}

		if (iRunStatus == SmartCheckBox.RunStatus.OTHER)
		{
		    Label oTmpLbl = new Label("");
		    oCell = oTempGrid.add(iCol++, iRow, oTmpLbl);
		    oCell.setBackground(oBkColor);
		    oCell.setHorizontalAlignment(4);
		}
		else
		{
		    // Each checkbox keeps the run, job, partition and node ids and the task id that
		    // killRunningJobs and deleteQueuedJobs need later.
		    oSmartCBox = new SmartCheckBox(oModel.lIdRun, oModel.lIdJob, oModel.lResGrp, oModel.lAgentId, iRunStatus, oModel.stTaskID);
		    _oSmartCBoxList.add(oSmartCBox);
		    oCell = oTempGrid.add(iCol++, iRow, oSmartCBox);
		    oCell.setBackground(oBkColor);
		    oCell.setHorizontalAlignment(4);
		}
	    }

	    ++iRow;
	} // while

	// In report mode the finished buffer is turned into a downloadable file and no footer is
	// built.
	if (_oDownloadBuf != null)
	{
	    generateDownloadContent();
	} // fill up stringbuffer and offer it for download
	else // generate html button
	{
	    // Stats example: page index 1 with 50 per page and 120 runs gives start 51 and end 100, so
	    // the label reads "( 51-100 of 120 )"; on page index 2 the end of 150 is clamped to 120.
	    _iTmpStartSize = (_iMoreMultiple * _iPagingSize) + 1;

	    // When there are fewer runs than one page, for example 30 at 50 per page, the end is the
	    // total: "( 1-30 of 30 )".
	    if (_iRecordCount < _iPagingSize) // for last page
	    {
		_iTmpEndSize = _iRecordCount;
	    }
	    else
	    {
		_iTmpEndSize = _iTmpStartSize + _iPagingSize - 1;
	    }

	    // Clamps the last page, where fewer than a full page of runs remain.
	    if(_iTmpEndSize > _iRecordCount)
	    {
		_iTmpEndSize = _iRecordCount; // fix paging for last page-
		// sometimes there are not that many left, so can't display full page size
	    }

	    String stInfo = "( " + _iTmpStartSize  + "-" + _iTmpEndSize + " of " + _iRecordCount + " )";
	    _oStatsLabel.setText(stInfo);
	    _oMsgLabel.setText(stInfo);
	    _oMsgLabel.setVisible(true);
	    oCell = null;

	    // just show the PREV button
	    if(_iMoreMultiple > 0)
	    {
		// Previous appears on every page after the first, sharing the footer cell with the stats
		// label.
		oCell = oTempGrid.add(0, iRow, _oPreviousBtn);
		oCell.add(Filler.createHorizontalStrut(5));
	    }

	    // show stats label
	    if (oCell == null)
	    {
		// On the first page the stats label starts the footer cell.
		oCell = oTempGrid.add(0, iRow, _oStatsLabel);
	    }
	    else
	    {
		oCell.add(_oStatsLabel);
	    }

	    // if there is a valid multi more button value - show MORE button
	    if(_lCurrentMoreCount != -1 && _iTmpEndSize < _iRecordCount)
	    {
		// More appears only when an overflow row set the cursor and the last shown record is below
		// the total.
		oCell.add(Filler.createHorizontalStrut(5));
		oCell.add(_oMoreBtn);
		oCell.add(Filler.createHorizontalStrut(5));
	    }

	    // The footer spans every painted column, and iCol holds that count after the last row.
	    oCell.setColumnSpan(iCol);
 	    oCell.setHorizontalAlignment(8);
	} // if download buffer null
    } // buildResultGrid()

    private void searchForJobs() throws ServerTxException
    {
	// Applies the paging size now because a run-id match goes straight into trackJob.
	_oRunContainer.removeAll();
	applyPagingSize();
	generateListModel(); // 1 - fill in WB select box
	// A run-id search that matched is tracked at once; a pattern search waits for the user to pick
	// from the drop-down and press Search.
	if (_oRunIdJobModel != null)
	{
	    trackJob(-3); // -3 - is jobid for all
 	}
    } // searchForJobs()

    private void generateListModel() throws ServerTxException
    {
	// Clearing run-id mode here means a later pattern search goes back to LogAccess queries.
	_oRunIdJobModel = null;
	List oSearchList = _oSearchList;
	_oSearchList.clear();
	SchedulerAccess oGlobalAccess = new SchedulerAccess();

	// Group and partition ids come from the selectors through their parallel arrays and narrow
	// both kinds of search.
	long lGroupId = _arGroupId[_oGroupSelector.getSelectedIndex()];
	long lDomainId = _arDomainId[_oDomainSelector.getSelectedIndex()];

	String stPattern =  _oSearchField.getText(); // Filter
	Date oStartDate = null;

	if (stPattern != null && stPattern.trim().equals("") == false)
	{
	    stPattern = stPattern.trim();
	    String stUserName = (_oAppInstance.getUser()).getName();
	    long lRunId = -1;

	    // 1. lookup engine
	    boolean bRunId = stPattern.startsWith("++");
	    // A pattern starting with "++" is read as a run id, so "++1234" looks up run 1234.
	    if(bRunId == true)
	    {
		String stTmpId = stPattern.substring(2,stPattern.length());
		try
		{
		    // If the text after "++" is not a number, or parses as -1, lRunId stays -1 and the
		    // whole text, "++" included, is used as a job pattern.
		    lRunId = Long.parseLong(stTmpId);
		}
		catch (NumberFormatException ex)
		{
		    // could be a stand alone job search
		    lRunId = -1; // reset search as a job runs
		}
	    }

	    // Asks for one more job than the drop-down shows, so a 101st result means more matches
	    // exist.
	    if(lRunId == -1)
	    {
		oSearchList = oGlobalAccess.searchJobModelListRO(stPattern, stUserName, lDomainId, lGroupId,
								 MAX_JOB_SEARCH_DROPDOWN + 1); // +1 =>extra record caused by forcing a paging here
	    } // if recid in String
	    else
	    {
		// The run-id search returns status models, not job models.
		oSearchList = oGlobalAccess.searchRunIdForJobModelListRO(lRunId, stUserName, lDomainId, lGroupId);
		_oRunIdJobModel = null;
		if (oSearchList.size() > 0)
		{
		    // A run-id match caches the full run list for paging, and the drop-down gets one job
		    // entry built from the first run.
		    _oRunIdJobModelList = oSearchList;
		    _oRunIdJobModel =  (WbStatusModel) oSearchList.get(0); // just use first object, and get full list from model
		    JobModelRO oJobModel = new JobModelRO(_oRunIdJobModel.lIdJob, _oRunIdJobModel.stJobName);
		    oSearchList = new ArrayList<JobModelRO>();
		    oSearchList.add(oJobModel); // only 1 record
 		}
	    } // else, run id
	} // if cmd.getText() != null

	long [] arWbIds = null;
	String [] arJobName = null;

	if (oSearchList.size() != 0)
	{
	    // The drop-down gets two fixed rows, the jobs, and one "More..." row if the 101st result
	    // came back: 101 results give arrays of 100 + 2 + 1 = 103, and 3 results give 5.
	    int iSizeCount = MAX_JOB_SEARCH_DROPDOWN;
	    int iExtraPaging = 0;

	    if (oSearchList.size() <= MAX_JOB_SEARCH_DROPDOWN)
	    {
		iSizeCount = oSearchList.size();
	    }
	    else // this is our extra record +1 search, show a more entry
	    {
		iExtraPaging = 1;
	    }

	    arJobName = new String[iSizeCount + 2 + iExtraPaging]; // list takes precedence over pattern search
	    arWbIds = new long[iSizeCount + 2  + iExtraPaging]; // list takes precedence over pattern search

	    arJobName[0] = "Choose From Search Results";
	    arJobName[1] = "-- All Listed Jobs --";

	    arWbIds[0] = -2;
	    arWbIds[1] = -3;

	    int i = 0;
	    JobModelRO oModel = null;
	    Iterator oListIt = null;
	    oListIt = oSearchList.iterator();
	    String stJobName = null;
	    while (oListIt.hasNext() == true)
	    {
		// On the 101st job the "More..." row with id -22 goes in slot 102 and the loop stops.
		if (i == MAX_JOB_SEARCH_DROPDOWN)
		{
		    oModel = (JobModelRO) oListIt.next();
 		    arJobName[i+2] = "More...................";
		    arWbIds[i+2] =  -22;
		    break;
		}

		oModel = (JobModelRO) oListIt.next();
		stJobName = oModel.getName();
		// Names longer than 66 characters are cut to 66 and end with "..", before the job id is
		// appended in brackets.
		if (stJobName != null && stJobName.length() > 66)
		{
		    stJobName = stJobName.substring(0, 66) + "..";
		}
  		arJobName[i+2] = stJobName + " - [" + oModel.getJobId() + "]";
		arWbIds[i+2] = oModel.getJobId();
		i++;
	    } // while
	} // if has results
	else // no results
	{
	    // No results leave a single row with id -4, which trackJob reports as "No matches found".
	    arJobName = new String[1];
	    arJobName[0] = "No Matches Found - Try Another Search";
	    arWbIds = new long[1];
	    arWbIds[0] = -4;
	}

	DefaultSelectFieldModel oSelectModel = new DefaultSelectFieldModel(arJobName);
	_oSelectWB.setModel(oSelectModel);
	// Any result list preselects row 1, "-- All Listed Jobs --", whose id -3 tracks every match.
	if (arJobName.length > 1)
	{
	    _oSelectWB.setSelectedIndex(1); // show user that first select is search results
	}

	// Names and ids are set from the same arrays, which keeps selection index and id array aligned
	// for trackJob.
	_arWbIds = arWbIds; // parallel array to _oSelectWB for WBid's
    } // generateListModel()

    private void getServerStatus()
    {
	// Updates both the status text under the dates and _bIsServerRunning, which the node checks
	// fall back on.
	ServerAccess oServerAccess = new ServerAccess();
	ServerAccess.ServerStatusInfo oServerStatusInfo = oServerAccess.getServerStatusInfo();
	_oStatusInfo.setText("Server State: " + oServerStatusInfo.stServerStateMsg);
	_bIsServerRunning = oServerStatusInfo.bServerRunning;
    }

    // when we need to know up the the current state of the cluster
    private void clearAgentServerRunningCache()
    {
	// Empties the per-name cache, so the next checks ask each node again.
	_oAgentRunningMap.clear();
    }

    // running state of the node a run belongs to, agent states are cached until the cache is cleared
    public boolean isAgentServerRunning(long inAgentId)
    {
	 // Returns the running state of the node a run belongs to. MESOS_NODE_ID is checked before
	 // anything else and always counts as running.
	 if (inAgentId == WbState.MESOS_NODE_ID)
	 {
	     return true; // mesos runs are always reported as running
	 }

	String stAgentName = null;
	// Before the name map exists, or if building it threw, every node follows the server state.
	if (_oAgentIdNameMap == null)
	{
	    return _bIsServerRunning;
	}

	if (inAgentId == -1  || inAgentId == -2)
	{
	    return _bIsServerRunning; // primary and backup follow the server state
	}

	// Ids missing from the map also follow the server state; known ids are looked up by name in
	// the cache.
	stAgentName = _oAgentIdNameMap.get(inAgentId);
	if (stAgentName == null)
	{
	    return _bIsServerRunning;
	}
	return isAgentServerRunning(stAgentName);
    }

    private boolean isAgentServerRunning(String inAgentName)
    {
	// A name is asked of its node only once per cache fill; a negative return code is stored as
	// not running.
	Boolean oRunning = _oAgentRunningMap.get(inAgentName);
	if (oRunning == null)
	{
	    AgentAccess oAgentAccess = new AgentAccess();
	    int iRetCode = oAgentAccess.getSimpleAgentServerRunStatus(inAgentName);
	    if (iRetCode < 0)
	    {
		_oAgentRunningMap.put(inAgentName, false); // agent server not running
		return false;
	    }
	    else
	    {
		_oAgentRunningMap.put(inAgentName, true);
		return true;
	    }
	}
	else
	{
	    return oRunning;
	}
    }

    // partition name for an id, falls back to the id itself
    private String lookupPartitionName(long inDomainId)
    {
	String stResourceGroupName =  null;
	// The lookup is filled on first use from the partition selector, skipping row 0, and is not
	// rebuilt afterwards.
	if (_hmPartitionNameLookup == null)
	{
	    _hmPartitionNameLookup = new HashMap();
	    // index 0 is for just browsing information, no action is taken for the option
	    DefaultSelectFieldModel oPartitionModel = (DefaultSelectFieldModel) _oDomainSelector.getModel();

	    String stPartionName = null;
	    // Row i's label is keyed by _arDomainId[i], relying on the two staying parallel.
	    for (int i = 1; i < oPartitionModel.size(); i++)
	    {
		stPartionName = (String) oPartitionModel.get(i);
		_hmPartitionNameLookup.put(new Long(_arDomainId[i]), stPartionName);
	    }
	}

	stResourceGroupName = (String) _hmPartitionNameLookup.get(new Long(inDomainId));
	// An unknown id falls back to its digits, so partition 17 with no entry shows as "17".
	if (stResourceGroupName == null)
	{
	    stResourceGroupName = String.valueOf(inDomainId);
	}
	return stResourceGroupName;
    }

    private String lookupAgentName(WbStatusModel inModel)
    {
	String stServerLbl = null;
	// Runs on MESOS_NODE_ID show the run's own server name instead of a map entry.
	if (inModel.lAgentId == WbState.MESOS_NODE_ID) // if mesos show the server name of the run
	{
	    stServerLbl = inModel.stServerName;
	}
	else if (_oAgentIdNameMap == null)
	{
	    stServerLbl = "NA";
	}
	else
	{
	    stServerLbl = _oAgentIdNameMap.get(inModel.lAgentId);
	    // An unknown id shows "NA" for node -3 and the id's digits for anything else.
	    if (stServerLbl == null) // don't know agent id
	    {
		if (inModel.lAgentId == -3)
		{
		    stServerLbl = "NA";
		}
		else // some agent id that is missing in the select box model
		{
		    stServerLbl = String.valueOf(inModel.lAgentId);
		}
	    }
	}
	return stServerLbl;
    }

    private void applyPagingSize()
    {
	// During a download the oversized page size set in actionPerformed must survive, so the field
	// is not read.
	if (_oDownloadBuf != null)
	{
	    return; // don't set to the paging size, it must be set to max number
	}

	try
	{
	    // Clamps the typed size to the range 5 to 500 and writes the clamped value back to the
	    // field: "1000" becomes 500, "2" becomes 5, and non-numeric text becomes 50.
	    _iPagingSize = Integer.parseInt(_oPagingField.getText());
	    if (_iPagingSize > 500)
	    {
		_iPagingSize = 500;
		_oPagingField.setText("500");
	    }

	    if (_iPagingSize < 5) // cap minimum paging size to 5
	    {
		_iPagingSize = 5;
		_oPagingField.setText("5");
	    }
	}
	catch (NumberFormatException ex)
	{
	    _iPagingSize = DEFAULT_MAX_MORE_SIZE; // value to show on the page
	    _oPagingField.setText(String.valueOf(DEFAULT_MAX_MORE_SIZE)); // set to default if its an invalid number
	}
    } // applyPagingSize()

    @Override
    public void selectionChange(boolean bSelected) {
	// When the selection turns on, up to 50 selected job ids are joined with commas, so ids 7 and
	// 9 give "7,9". That text goes into the search field, a search runs, all listed jobs are
	// tracked, and row 1 is selected in the drop-down.
	if(bSelected) {
	    try {
		long[] arJobList = _oAppInstance.getSelectedJobs();
		String stJobList = "";
		if (arJobList != null) {
		    int iListSize = arJobList.length;
		    // Selections of more than 50 jobs are cut to the first 50.
		    if (iListSize > 50) {
			iListSize = 50;
		    }
		    for (int i = 0; i < iListSize; i++) {
			if (i > 0)
			    stJobList += ",";
			stJobList += arJobList[i];
		    }
		}
		// Nothing happens when no jobs are selected or the selection list is null.
		if (!stJobList.isEmpty()) {
		    _oSearchField.setText(String.valueOf(stJobList));
		    searchForJobs();
		    trackJob(-3);
		    if (_oSelectWB.getModel().size() > 1) {
			_oSelectWB.setSelectedIndex(1);
		    }
		}
	    } catch (ServerTxException e) {
		AppLog.logMsg(_oErrorLabel, e);
	    }
	}
    }

    private void killRunningJobs() throws ServerTxException
    {
	// Refreshes the server state for the primary and backup nodes; other node states come from the
	// cache filled during the last redraw.
	getServerStatus();

	SmartCheckBox oSmartCheckBox = null;
	Iterator oCBoxListIt = _oSmartCBoxList.iterator();
	AgentAccess oAgentAccess = null;
	DomainProcAccess oDomainProcAccess = null;
	String stUserName  = _oAppInstance.getUser().getName();

	while (oCBoxListIt.hasNext() == true) // take action on all the selected checked boxes
	{
	    oSmartCheckBox = (SmartCheckBox) oCBoxListIt.next();
	    // Only checkboxes marked running, on a node still counted as running, and checked by the
	    // user are acted on.
	    if (oSmartCheckBox.isRunning() == true && isAgentServerRunning( oSmartCheckBox.getAgentId() ) == true)
	    {
		if (oSmartCheckBox.isSelected() == true)
		{
		    // MESOS runs are killed by partition, run id, user and task id through
		    // DomainProcAccess.
		    if (oSmartCheckBox.getAgentId() == WbState.MESOS_NODE_ID)
		    {
			oDomainProcAccess = new DomainProcAccess();
			oDomainProcAccess.killMesosRunningJob(oSmartCheckBox.getPartitionId(), oSmartCheckBox.getRunId(),
							      stUserName, oSmartCheckBox.getMesosTaskID());
		    } // if
		    else if (oSmartCheckBox.getAgentId() == -1  || oSmartCheckBox.getAgentId() == -2)
		    {
			oDomainProcAccess = new DomainProcAccess();
			oDomainProcAccess.killRunningJob(oSmartCheckBox.getPartitionId(), oSmartCheckBox.getRunId(), stUserName);
		    } // if orig or backup is running
		    else // kill the agent
		    {
			oAgentAccess = new AgentAccess();
			try
			{
			    // Any other node is killed by the name from _oAgentIdNameMap.
			    oAgentAccess.killRunningJob(_oAgentIdNameMap.get(oSmartCheckBox.getAgentId()), oSmartCheckBox.getRunId(), stUserName);
			} // try agent access
			catch (WSStateException ex)
			{
			    // An unreachable node aborts the whole loop, so later checked runs are not killed.
			    throw new ServerTxException("Kill failed: not able to reach Agent Server");
			}
                        catch (AgentContainerException ex)
                        {
                            throw new ServerTxException("Kill failed: not able to reach Agent Server");
                        }
                        catch (AgentServerStateException ex)
                        {
                            // A node-state error skips just this run and moves on to the next
                            // checkbox.
                            continue; // do nothing
                        }
		    } // else agent
		} // if user selected option
	    } // if running
	} // while
    } // killRunningJobs()

    private void deleteQueuedJobs() throws ServerTxException
    {
	SmartCheckBox oSmartCheckBox = null;
	// One QueueAccess serves every delete in the loop; a failing delete stops the remaining ones.
	Iterator oCBoxListIt = _oSmartCBoxList.iterator();
	QueueAccess oJobAccess = new QueueAccess();
	while (oCBoxListIt.hasNext() == true) // take action on all the selected checked boxes
	{
	    oSmartCheckBox = (SmartCheckBox) oCBoxListIt.next();
	    // Only checked boxes that were created as queued are deleted, by run id and partition id.
	    if (oSmartCheckBox.isQueued() == true) // if queued
	    {
		if (oSmartCheckBox.isSelected() == true)
		{
		    // delete transaction to the queue server
		    oJobAccess.deleteQueuedJobTX(oSmartCheckBox.getRunId(), oSmartCheckBox.getPartitionId());
		} // if user selected option
	    } // if queued
	} // while

    } // deleteQueuedJobs()

    private void dwnldFirstCol(String inCol)
    {
	// Writes the first cell of a report line with no leading tab; dwnldCol adds the tab for each
	// later cell.
	if (_oDownloadBuf == null)
	{
	    return; // don't write to download buffer
	}

	if (inCol == null)
	{
	    inCol = " "; // must at least be a blank column (otherwise excel shifts data left)
	}

	_oDownloadBuf.append(inCol);
    } // dwnldFirstCol()

    private void dwnldFirstCol(long inCol)
    {
	if (_oDownloadBuf == null)
	{
	    return; // don't write to download buffer
	}
	// The long and int overloads turn the number into digits and delegate, so run id 42 is written
	// as "42".
	dwnldFirstCol(String.valueOf(inCol));
    } // dwnldFirstCol()

    private void dwnldFirstCol(int iCol)
    {
	if (_oDownloadBuf == null)
	{
	    return; // don't write to download buffer
	}
	dwnldFirstCol(String.valueOf(iCol));
    } // dwnldFirstCol()

    private void dwnldCol(String inCol)
    {
	// Writes a tab and then the value, so a row reads as run id, tab, job id and so on; a null
	// value becomes a space so the columns stay aligned.
	if (_oDownloadBuf == null)
	{
	    return; // don't write to download buffer
	}

	if (inCol == null)
	{
	    inCol = " "; // must at least be a blank column (otherwise excel shifts data left)
	}

	// Only tabs separate cells here; the value is written without quoting or escaping.
	_oDownloadBuf.append('\t').append(inCol);
    } // dwnldCol()

    private void dwnldCol(long inCol)
    {
	if (_oDownloadBuf == null)
	{
	    return; // don't write to download buffer
	}

	dwnldCol(String.valueOf(inCol));
    } // dwnldCol()

    private void dwnldCol(int iCol)
    {
	if (_oDownloadBuf == null)
	{
	    return; // don't write to download buffer
	}

	dwnldCol(String.valueOf(iCol));
    } // dwnldCol()

    /**
     * must happen before start of new row
     */
    private void dwnldNewRow()
    {
	// The newline goes before the row's first cell, which is why the header line needs none.
	if (_oDownloadBuf == null)
	{
	    return; // don't write to download buffer
	}
	_oDownloadBuf.append('\n');
    }

    /**
     * data must be in download buffer to invoke; creates the report file on the server
     * and offers it for download
     */
    private void generateDownloadContent() throws ServerTxException
    {
	// step 1 - generate file on server
	JobAccess oRemoteInterface = new JobAccess();
        // The buffer is passed to JobAccess.createReportDownloadFile, which returns the path of
        // the file it made.
        String stFullPath = oRemoteInterface.createReportDownloadFile(_oDownloadBuf);

	JSDownloadProvider oDownloadProvider = new JSDownloadProvider(stFullPath,  "text/plain");
	// The Download is added to _oDownloadContainer, which the next event empties again.
	Download oDownload = new Download(oDownloadProvider, true);
	_oDownloadContainer.add(oDownload);
    } // generateDownloadContent()

    private String formatDateToStringNA(Date inDate)
    {
	// Null dates show as "NA"; others use the display format with seconds.
	if (inDate == null)
	{
	    return "NA";
	}
	else
	{
	    return _oDateFormatDisplay.format(inDate);
	}
    }
}
