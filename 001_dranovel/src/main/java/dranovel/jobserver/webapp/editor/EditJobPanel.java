/*
 * Builds and drives the Echo screen that edits the attributes of one job or one application,
 * choosing its layout once in the constructor from the editor's app mode. The constructor builds
 * the widget tree and loads the group, partition and priority choices. When the view is selected,
 * selectionChange records the focused ID and calls generateModel, which reads the model from the
 * server and fills the widgets. actionPerformed routes every widget event; Save runs saveJob,
 * which reads the widgets into a write model, clamps sizes to the partition's current limits,
 * sends it, and then reloads through generateModel.
 */
package dranovel.jobserver.webapp.editor;

import echopoint.ConfirmButton;
import echopoint.GroupBox;
import echopoint.HorizontalPanel;
import echopoint.PushButton;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import nextapp.echo.ButtonGroup;
import nextapp.echo.CheckBox;
import nextapp.echo.Color;
import nextapp.echo.Container;
import nextapp.echo.DefaultSelectFieldModel;
import nextapp.echo.Filler;
import nextapp.echo.Font;
import nextapp.echo.Grid;
import nextapp.echo.Insets;
import nextapp.echo.Label;
import nextapp.echo.Panel;
import nextapp.echo.RadioButton;
import nextapp.echo.SelectField;
import nextapp.echo.TextArea;
import nextapp.echo.TextField;
import nextapp.echo.event.ActionEvent;
import nextapp.echo.event.ActionListener;

import dranovel.jobserver.access.DomainProcAccess;
import dranovel.jobserver.access.InternalAppWarningException;
import dranovel.jobserver.access.JobAccess;
import dranovel.jobserver.access.SchedulerAccess;
import dranovel.jobserver.access.ServerStateException;
import dranovel.jobserver.access.ServerTxException;
import dranovel.jobserver.access.UserAccess;
import dranovel.jobserver.core.acl.RegionView;
import dranovel.jobserver.core.flow.WbMgrDetail;
import dranovel.jobserver.core.flow.dba.JobModelRO;
import dranovel.jobserver.core.flow.dba.JobModelW;
import dranovel.jobserver.util.DbPropUtil;
import dranovel.jobserver.util.ResourceFactory;
import dranovel.jobserver.webapp.common.AppBaseException;
import dranovel.jobserver.webapp.common.AppErrorException;
import dranovel.jobserver.webapp.common.AppErrorLabel;
import dranovel.jobserver.webapp.common.AppLog;
import dranovel.jobserver.webapp.common.AppStatusLabel;
import dranovel.jobserver.webapp.common.AppTitlePanel;
import dranovel.jobserver.webapp.common.AppWarningException;
import dranovel.jobserver.webapp.common.JobGuiUtil;
import dranovel.jobserver.webapp.common.ListEditorBox;
import dranovel.jobserver.webapp.common.NameValueLabel;
import dranovel.jobserver.webapp.common.SearchMainPanel;
import dranovel.jobserver.webapp.common.TooltipLabel;
import dranovel.wgf.base.HelpPanel;
import dranovel.wgf.base.SelectableViewListener;

/**
 * Registers itself as the listener for its own buttons, checkbox and choosers, so every event
 * arrives in actionPerformed and is told apart by comparing the event source with each field.
 */
public class EditJobPanel extends Panel implements ActionListener, SelectableViewListener
{
   /**
    * Mode tags used in the title, the ID label and the "not found" message; generateModel compares
    * against JOB to choose between the job lookup and the app lookup.
    */
   private static final String APP = "App";
   private static final String JOB = "Job";
   
   /**
    * Set once in the constructor to APP or JOB, and never changed afterwards.
    */
   private String _stAppMode = null;
   
	private EditorInstance _oEditorAppInstance = null;
	private SearchMainPanel _oSearchMainPanel = null;
	
	// UI widgets
	private Label _oUrlLabel = new Label();
	private PushButton _oSaveBtn = null;
	private PushButton _oRefreshBtn = null;
	private PushButton _oConfigBeanBtn = null;
	private PushButton _oMainBtn = null;
	
	/**
	 * Stays -1 until the first selectionChange; a model is only loaded once this holds the ID of
	 * the focused job.
	 */
	private long _lCurrentJobId = -1;
	private NameValueLabel _oJobIdLabel = null;
	private AppErrorLabel _oErrorMsg = new AppErrorLabel();
	private AppStatusLabel _oStatusMsg = new AppStatusLabel();

	private TextField _oJobName = new TextField(50);
	private TooltipLabel _oJobNameLabel = new TooltipLabel("Name:");
	private TooltipLabel _oJobDescLabel = new TooltipLabel("Description:");
	private TextArea _oJobDesc = new TextArea();
	private ListEditorBox _oAlertEmailBox = new ListEditorBox("(Alert Failure Email Addresses)", this);
	private SelectField _oPriorityChooser = new SelectField();
	
	
	private Grid     _oGridExtJvmBoxWrapper = null;
	
	private ConfirmButton _oRetiredBtn = new ConfirmButton("Retire Job");
   private ConfirmButton _oUnRetiredBtn = new ConfirmButton("Unretire Job");
   private NameValueLabel _oRetireStatusLabel = new NameValueLabel("Retired: "); 
   /**
    * Set in the constructor from the user's region rights; generateModel only toggles the retire
    * and unretire buttons when this is true, so users without rights never see them.
    */
   private boolean _bHasRetireRights = false;
	
	// external JVM
   private TextField _oExtJvmMaxMemField = new TextField(4);
   private CheckBox _oExtJvmUseContainerStartupListener = new CheckBox("Start JVM Job with Container Listener");
   private CheckBox _oExtJvmUseMuleApi = new CheckBox("Start JVM Job with Mule API");
   private SelectField _oExtJvmModeChooser = null;
   /**
    * Display labels for the JVM run option chooser; the chooser index selects the matching stored
    * code in the array below.
    */
   private static String[] _arExtJvmModeVal = {"Shared JVM", "Isolated JVM"};
   /**
    * Stored external-JVM code for each chooser index: index 0 saves 1 and index 1 saves 2.
    * findExtModeIndex performs the reverse mapping when loading.
    */
   private static int[]    _arExtJvmModeLookup = {1, 2};
   private TextField _oExtJvmLinuxUserTextField = new TextField(12);
   
   private Grid _oLinuxUserGrid = null;
   private Grid _oJvmMaxGrid = null;
   private Grid _oMuleListenerGrid = null;
   
   private Label _oPartitionDefaultMemLabelVal = new Label(" M)");
   private Label _oPartitionDefaultMemLabelName = new Label("(Max: ");
   private Label _oPartitionMesosMaxCPULabel = new Label();
   private Label _oPartitionMesosMaxMemLabel = new Label();
   
   
	private CheckBox _oEditViewAlertEmailsCheckBox = new CheckBox("Edit/View Notifications");
	
	// Retry
	private Container _oBottomPanelRetryGridLooseWrapper = new Container();
	private Container _oMesosPanelRetryGridLooseWapper = new Container();
	private Grid _oRetryGrid = new Grid();
	private GroupBox _oRetryBox = null;
	private Label _oRetryCounterLabelName = new Label("Max retry attempts:");

	// Mesos
	private Grid _oMesosResourceGrid = new Grid();
   private TextField _oMesosMemSizeField = new TextField(6);
   private TextField _oMesosCpuField = new TextField(6);
   private TextField _oMesosJVMMemField = new TextField(6);
   /**
    * US-locale formatter with pattern "0.0", so CPU values stored in tenths display with a dot and
    * one decimal, for example 15 shows as "1.5".
    */
   private DecimalFormat _oDecFormater = null;
   private SelectField _oMesosExecutorType = null;
   /**
    * The selected index of the executor chooser is saved directly as the Mesos executor type, and
    * the stored type is used directly as the index when loading.
    */
   private String[] _arExecutorType = {"Mesos Command Executor", "JobServer Custom Executor"};
	private TextArea _oMesosCmdScript = new TextArea(70, 5);
	private Grid _oMesosJvmMaxMemGrid = new Grid();
	
   // Retry
   private RadioButton _oNoRetryRadio = new RadioButton("No retry");
   private RadioButton _oRetryFromStartRadio = new RadioButton("Retry from start");
   private RadioButton _oRetryFromStopRadio = new RadioButton("Retry from last aborted Tasklet");
   private TextField _oRetryCountField = new TextField(4);

	// Application mode radio buttons for launching external web apps
	private RadioButton _oAppAuthNotAvailRadio = new RadioButton("Offline (Weblet Not Available to Users)");
	private RadioButton _oAppAuthReqRadio = new RadioButton("User Authentication Required (JobServer authentication enforced)");
	private RadioButton _oAppAuthOpenRadio = new RadioButton("Open to All Users (Weblet may implement its own authentication)");
	       
	// hold selected partition group, used only in Job mode
	private long _lSelectedPartitionId = -1;
	private SelectField _oJpChooser = new SelectField();
	/**
	 * Partition IDs in the same order as the entries of _oJpChooser, so a chooser index converts
	 * to an ID and back; filled once in the constructor, and only in job mode.
	 */
	private long[] _arJPId = null;
	
	private SelectField _oJobGroupChooser = new SelectField();
	/**
	 * Job group IDs in the same order as the entries of _oJobGroupChooser; filled once in the
	 * constructor in both modes.
	 */
	private long[] _arJobGroupId = null;
	
	/**
	 * Because this constructor is private, outside code must use the public constructor, which
	 * requires an editor instance and a search panel.
	 */
	private EditJobPanel()
	{
	}
			
	/**
	 * Builds the widget tree from top to bottom: help, title and navigation buttons, the
	 * ID/group/partition row, name and description, then either the notification editor or the
	 * weblet access radios, the job-only bottom boxes, and finally Refresh/Save and the message
	 * labels. It ends by loading the chooser models and checking retire rights.
	 */
	public EditJobPanel(EditorInstance oEditorInstance, SearchMainPanel oSearchMainPanel)
	{	
	   // The formatter must be ready before generateModel first formats Mesos CPU values.
	   _oDecFormater = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
      _oDecFormater.applyPattern("0.0");
      
		_oEditorAppInstance = oEditorInstance;
		_oSearchMainPanel = oSearchMainPanel;
		
		setHorizontalAlignment(2);
		
		
	   HelpPanel hlpPanel = null;
      // The mode is read here and stored in _stAppMode before any label text that includes it is
      // created.
      if  (oEditorInstance.isAppMode() == true)
      {
         hlpPanel = new HelpPanel("help-docs/appEditorEditApp-help.html", 580, 570);
         _stAppMode = APP;
      }
      else
      {
         hlpPanel = new HelpPanel("help-docs/jobEditorEditJob-help.html", 580, 570);
         _stAppMode = JOB;
      }
      
      // Must run before the Mesos box is built, because that box places _oMesosExecutorType into a
      // grid cell; if this call came later, a null widget would be added there.
      setupWidgets();
      
		add(hlpPanel);
		add(Filler.createVerticalStrut(15));
		add(new AppTitlePanel("Edit "+_stAppMode+" Attributes"));

		add(Filler.createVerticalStrut(15));
		
		_oMainBtn = new PushButton("<-- Back To Search");
		_oMainBtn.addActionListener(this);
		add(_oMainBtn);
		
		add(Filler.createHorizontalStrut(5));
		
		// In app mode this button opens application configuration; in job mode it opens the
		// workflow editor. Both lead to the same "config taskbean" view in actionPerformed.
		if (_oEditorAppInstance.isAppMode() == true)
		   _oConfigBeanBtn = new PushButton("Configure Application");
		else
		   _oConfigBeanBtn = new PushButton("Edit Workflow");
		
		_oConfigBeanBtn.addActionListener(this);
		add(_oConfigBeanBtn);

		add(Filler.createVerticalStrut(20));
		
		// Partioning panel
		Grid oPartitionGrid = new Grid();
		oPartitionGrid.setBorderSize(0);
		add(oPartitionGrid);
		
		int iRow = 0;
		oPartitionGrid.add(0, iRow, Filler.createHorizontalStrut(5));
		oPartitionGrid.add(1, iRow, Filler.createHorizontalStrut(10));
		oPartitionGrid.add(2, iRow, new Label(" (Group)"));
		// The partition and priority headers, and their choosers in the next row, exist only in
		// job mode; an app shows only its ID and group.
		if (_oEditorAppInstance.isAppMode() == false)
		{
   		oPartitionGrid.add(3, iRow, Filler.createHorizontalStrut(10));
         oPartitionGrid.add(4, iRow, new Label(" (Partition)"));
         oPartitionGrid.add(5, iRow, Filler.createHorizontalStrut(10));
         oPartitionGrid.add(6, iRow, new Label(" (Priority)"));
		}
		
		// The prefix reads either "App ID: " or "Job ID: ", and generateModel fills in the value.
		_oJobIdLabel = new NameValueLabel(_stAppMode+" ID: ");
		
		iRow++;
		oPartitionGrid.add(0, iRow, _oJobIdLabel).setVerticalAlignment(16);
		oPartitionGrid.add(1, iRow, Filler.createHorizontalStrut(10));
		oPartitionGrid.add(2, iRow, _oJobGroupChooser).setVerticalAlignment(16);
		if (_oEditorAppInstance.isAppMode() ==  false)
		{
		   oPartitionGrid.add(3, iRow, Filler.createHorizontalStrut(10));
	      oPartitionGrid.add(4, iRow, _oJpChooser).setVerticalAlignment(16);
	      oPartitionGrid.add(5, iRow, Filler.createHorizontalStrut(10));
	      oPartitionGrid.add(6, iRow, _oPriorityChooser).setVerticalAlignment(16);
	      oPartitionGrid.add(7, iRow, Filler.createHorizontalStrut(10));
	      oPartitionGrid.add(8, iRow, _oRetireStatusLabel).setVerticalAlignment(16);
		   oPartitionGrid.add(9, iRow, Filler.createHorizontalStrut(10));
		   Grid.Cell cell = null;
		   // The retire and unretire buttons share one row, and generateModel shows at most one of
		   // them at a time, depending on the job's retired state.
		   cell = oPartitionGrid.add(11, iRow, _oRetiredBtn);
		   cell.setLineWrap(false);
		   cell.setVerticalAlignment(16);
		   cell = oPartitionGrid.add(12, iRow, _oUnRetiredBtn);
		   cell.setLineWrap(false);
		   cell.setVerticalAlignment(16);
		   
		   // ConfirmButton shows this message and asks the user to confirm before the click
		   // reaches actionPerformed.
		   _oRetiredBtn.setMessage(" Are you sure you want to retire this job? Retired jobs can be deleted and can no longer be scheduled or run.");
		   _oUnRetiredBtn.setMessage("Are you sure you want to unretire this job?");
		}
	      
	
		// End partition/priority grid
		
		add(Filler.createVerticalStrut(15));
		
		Grid oNameVarsGrid = new Grid();
		add(oNameVarsGrid);

		iRow = 0;
		oNameVarsGrid.add(0, iRow, _oJobNameLabel);
		oNameVarsGrid.add(1, iRow, Filler.createHorizontalStrut(10));
		oNameVarsGrid.add(2, iRow, _oJobDescLabel);
	
		iRow++;
		oNameVarsGrid.add(0, iRow, _oJobName);
		oNameVarsGrid.add(1, iRow, Filler.createHorizontalStrut(10));
		oNameVarsGrid.add(2, iRow, _oJobDesc);
		_oJobDesc.setColumns(30);
		_oJobDesc.setRows(3);
		
		// end name/vars grid
		
		if (_oEditorAppInstance.isAppMode() ==  false)
		{
   		// Job mode only: the alert address editor starts hidden and is toggled by this checkbox in
   		// actionPerformed.
   		_oEditViewAlertEmailsCheckBox.addActionListener(this);
   		_oAlertEmailBox.setVisible(false);
   		_oAlertEmailBox.initialize();
   		
   		add(Filler.createVerticalStrut(15));
   		add(_oEditViewAlertEmailsCheckBox);
   		
   		add(Filler.createVerticalStrut(5));
   		add(_oAlertEmailBox);
		}
		else
		{
		      add(Filler.createVerticalStrut(15));

		      // Grouping makes the three weblet access radios mutually exclusive; generateModel
		      // and saveJob map them to launch codes 1, 2 and 3.
		      ButtonGroup oRadioGroup = new ButtonGroup();
		      oRadioGroup.add(_oAppAuthNotAvailRadio);
		      oRadioGroup.add(_oAppAuthOpenRadio);
		      oRadioGroup.add(_oAppAuthReqRadio);

		      Grid oRadioGrid = new Grid();
		      GroupBox grpBox = new GroupBox();
		      grpBox.setInsets(new Insets(5,5));
		      grpBox.setTitle("Weblet User Access Permissions");
		      grpBox.add(_oAppAuthNotAvailRadio);
		      grpBox.add(_oAppAuthReqRadio);
		      grpBox.add(_oAppAuthOpenRadio);
		      
		      // show URL to help app panel double as app launcher
		      Container oFiller = new Container();
		      grpBox.add(oFiller);
		      oFiller.add(Filler.createHorizontalStrut(30));
		      Font oFont = new Font(Font.ARIAL, Font.ITALIC, 10);
		      _oUrlLabel.setFont(oFont);
		      oFiller.add(_oUrlLabel);
		      
		      oRadioGrid.add(0, 0, grpBox);
		      add(oRadioGrid);
		}
		
		// The retry, advanced JVM and Mesos boxes are built only for jobs. generateModel later
		// decides which of them is visible, based on the partition.
		if (_oEditorAppInstance.isAppMode() ==  false)
      {
         add(Filler.createVerticalStrut(20));
         
         HorizontalPanel bottomHp = new HorizontalPanel();
         add(bottomHp);
         
         {
            // The retry grid starts inside the bottom-panel wrapper; moveRetryGridToMesos later
            // re-parents it between this wrapper and the Mesos box.
            _oBottomPanelRetryGridLooseWrapper.add(_oRetryGrid);
            _oRetryBox = new GroupBox();
            _oRetryBox.setTitle("Retry Rule"); 
            _oRetryBox.setInsets(new Insets(10));
            _oRetryGrid.add(0,0, _oRetryBox);
            
            Grid oTmpGrid = new Grid();
            _oRetryBox.add(oTmpGrid);
            
            oTmpGrid.add(0, 0, _oNoRetryRadio);
            oTmpGrid.add(0, 1, Filler.createVerticalStrut(3));
            oTmpGrid.add(0, 2, _oRetryFromStartRadio);
            oTmpGrid.add(0, 3, Filler.createVerticalStrut(3));
            oTmpGrid.add(0, 4, _oRetryFromStopRadio);
            
            ButtonGroup oRadioGroup = new ButtonGroup();
            oRadioGroup.add(_oNoRetryRadio);
            oRadioGroup.add(_oRetryFromStartRadio);
            oRadioGroup.add(_oRetryFromStopRadio);
            
            Grid retryCountGrid = new Grid();
            
            Grid.Cell c = retryCountGrid.add(0, 0, _oRetryCounterLabelName);
            c.setVerticalAlignment(4);
            c.setLineWrap(false);
            
            retryCountGrid.add(1, 0, _oRetryCountField);
            
            oTmpGrid.add(0, 5, Filler.createVerticalStrut(10));
            
            oTmpGrid.add(0, 6, retryCountGrid);
            
            _oRetryGrid.add(1, 0, Filler.createHorizontalStrut(20));
         }
         
         {
            // external JVM box
            _oGridExtJvmBoxWrapper = new Grid();
            // Left-to-right order in the bottom row: the advanced JVM box, the retry wrapper, and
            // then the Mesos grid that is added further down.
            bottomHp.add(_oGridExtJvmBoxWrapper);
            bottomHp.add(_oBottomPanelRetryGridLooseWrapper);
            
            GroupBox oGrpBox = new GroupBox();
            _oGridExtJvmBoxWrapper.add(0, 0, oGrpBox);
            oGrpBox.setTitle("Advanced Options");
            oGrpBox.setInsets(new Insets(10));
            
            Grid oTmpGrid = new Grid();
            oGrpBox.add(oTmpGrid);
            
            Label jvmOptionLabel = new Label("JVM Run Option");
            oTmpGrid.add(0, 0, jvmOptionLabel).setLineWrap(false);
            
            // Changing the run option in actionPerformed shows or hides the memory, Linux user and
            // listener grids without a server round trip.
            _oExtJvmModeChooser = new SelectField(_arExtJvmModeVal);
            _oExtJvmModeChooser.addActionListener(this);
            oTmpGrid.add(0, 1, _oExtJvmModeChooser).setLineWrap(false);
            oTmpGrid.add(1, 1, Filler.createHorizontalStrut(25));
            
            // Spans both rows of the option column. The partition's default maximum, shown as
            // "(Max: nM)", is appended after the memory field.
            _oJvmMaxGrid = new Grid();
            Grid.Cell c = oTmpGrid.add(2, 0, _oJvmMaxGrid);
            c.setRowSpan(2);
            c.setLineWrap(false);
            c.setHorizontalAlignment(2);
            
            Label jvmMaxLabel = new Label("JVM Max Memory");
            _oJvmMaxGrid.add(0, 0, jvmMaxLabel);
            
            c = _oJvmMaxGrid.add(0, 1, _oExtJvmMaxMemField);
            c.setHorizontalAlignment(2);
            c.add(new Label("M"));
            c.add(Filler.createHorizontalStrut(10));
            c.add(_oPartitionDefaultMemLabelName);
            c.add(_oPartitionDefaultMemLabelVal);
            c.setLineWrap(false);
            c.setVerticalAlignment(4);
            _oExtJvmMaxMemField.setColumns(6);

            _oLinuxUserGrid = new Grid();
            
            // On Microsoft platforms the Linux user grid is hidden from the start; generateModel
            // and the run option handler only re-show it when the file separator is "/".
            if (ResourceFactory.isMicrosoft())
               _oLinuxUserGrid.setVisible(false);
            
            oTmpGrid.add(0, 2, _oLinuxUserGrid).setColumnSpan(3);
            
            _oLinuxUserGrid.add(0, 0, Filler.createVerticalStrut(15));
            _oLinuxUserGrid.add(0, 1, Filler.createHorizontalStrut(15));
            
            c = _oLinuxUserGrid.add(1, 1, new Label("Linux/Unix User (optional)"));
            c.setLineWrap(false);
            c.setVerticalAlignment(4);
            
            _oLinuxUserGrid.add(2, 1, Filler.createHorizontalStrut(5));
            _oLinuxUserGrid.add(3, 1, _oExtJvmLinuxUserTextField).setVerticalAlignment(4);

            // mule
            {
               _oMuleListenerGrid = new Grid();
               c = oTmpGrid.add(0, 3, _oMuleListenerGrid);
               c.setColumnSpan(3);
               c.setLineWrap(false);
               c.setVerticalAlignment(4);
               
               _oMuleListenerGrid.add(0, 0, Filler.createVerticalStrut(15));
               _oMuleListenerGrid.add(0, 1, Filler.createHorizontalStrut(15));

               c = _oMuleListenerGrid.add(1,1, _oExtJvmUseContainerStartupListener);
               c.setVerticalAlignment(4);
               c.setLineWrap(false);
               c.setVerticalAlignment(4);

               c = _oMuleListenerGrid.add(0,2, _oExtJvmUseMuleApi);
               c.setVerticalAlignment(4);
               c.setLineWrap(false);

               // The Mule checkbox is hidden when Mule is not available, but its selected state is
               // still read and saved by saveJob.
               if (ResourceFactory.getInstance().isMuleAvailable() == false)
                  _oExtJvmUseMuleApi.setVisible(false);
               
            }
         }
       
       _oGridExtJvmBoxWrapper.add(1, 0, Filler.createHorizontalStrut(20));

       /* ----------------- MESOS GRIDS --------------- */
       {
          // Mesos grid wrapper

          bottomHp.add(_oMesosResourceGrid);

          // mesos box

          GroupBox grpBox = new GroupBox();

          /* left column - executor type */
          _oMesosResourceGrid.add(0,0, grpBox);
          grpBox.setInsets(new Insets(10));
          grpBox.setTitle("Mesos Job Configuration");

          Grid oTmpGrid = new Grid();
          grpBox.add(oTmpGrid);

          Grid oExecTypeGrid = new Grid();
          oTmpGrid.add(0,0, oExecTypeGrid);
          
          oExecTypeGrid.add(0, 0, new Label(" Executor Type"));
          // _oMesosExecutorType was created by setupWidgets earlier in the constructor, so this
          // cell receives a real widget.
          oExecTypeGrid.add(0, 1, _oMesosExecutorType);
          
          oTmpGrid.add(0, 1, Filler.createVerticalStrut(20));
          
          /* right column - resource grid */
          oTmpGrid.add(1, 0, Filler.createHorizontalStrut(50));
          // Empty target container that receives the retry grid when the partition is
          // Mesos-enabled; it spans four rows of the Mesos box.
          oTmpGrid.add(2, 0, _oMesosPanelRetryGridLooseWapper).setRowSpan(4);

          Grid oResourceGrid = new Grid();
          
          oTmpGrid.add(0, 2, oResourceGrid);
          oResourceGrid.add(0, 0, new Label(" CPU"));
          oResourceGrid.add(0, 1, _oMesosCpuField);
          // Filled by generateModel with the partition's CPU limit, or left blank when the
          // partition has none.
          oResourceGrid.add(0, 2, _oPartitionMesosMaxCPULabel);
          
          oResourceGrid.add(1, 0, Filler.createHorizontalStrut(30));
          
          oResourceGrid.add(2, 0, new Label(" Total Memory"));
          Grid.Cell c1 = oResourceGrid.add(2, 1, _oMesosMemSizeField);
          c1.add(new Label("M"));
         c1.setVerticalAlignment(4);
          
          oResourceGrid.add(2, 2, _oPartitionMesosMaxMemLabel);
          
          oResourceGrid.add(3, 0, Filler.createHorizontalStrut(30));
          
          // This grid is hidden by generateModel when the job uses the Mesos command executor,
          // because a JVM memory setting applies only otherwise.
          _oMesosJvmMaxMemGrid.add(4,0, new Label(" JVM Max Mem"));
          c1 = _oMesosJvmMaxMemGrid.add(4,1, _oMesosJVMMemField);
          c1.add(new Label("M"));
          c1.setVerticalAlignment(4);
          
          c1 = oResourceGrid.add(4,0, _oMesosJvmMaxMemGrid);
          c1.setRowSpan(2);
          c1.setVerticalAlignment(4);

          /* second row - script input */
          {
             
             oTmpGrid.add(0, 3, Filler.createVerticalStrut(25));
             
             Label mesosControlLabel = new Label(" Script:");
             oTmpGrid.add(0, 4, mesosControlLabel);

             // The script area spans all three columns of the Mesos box; saveJob trims its text
             // and shortens it to the database column limit.
             c1 = oTmpGrid.add(0, 5, _oMesosCmdScript);
             c1.setColumnSpan(3);
          }
       }
      }
		
		add(Filler.createVerticalStrut(20));
		
		_oRefreshBtn = new PushButton("Refresh");
		_oRefreshBtn.addActionListener(this);
		add(_oRefreshBtn);
		
		add(Filler.createHorizontalStrut(5));
		
		_oSaveBtn = new PushButton("Save");
		_oSaveBtn.addActionListener(this);
		add(_oSaveBtn);
		
		add(Filler.createHorizontalStrut(5));
		
		add(_oErrorMsg);
		add(_oStatusMsg);
		
		// Any server failure while loading the choosers or checking rights is shown in the error
		// label rather than stopping construction, which leaves the retire buttons without
		// listeners.
		try {
		   // Priorities 1 to 20 are listed in order, so the chooser index equals the priority
		   // minus one; for example, priority 5 sits at index 4.
		   int MAX_PRIORITY_VALUE = 20;
		   String[] arVal = new String[MAX_PRIORITY_VALUE];
		   for (int zz = 0; zz < arVal.length; zz++) {arVal[zz] = String.valueOf(zz+1);}
		   DefaultSelectFieldModel oModel = new DefaultSelectFieldModel(arVal);
		   _oPriorityChooser.setModel(oModel);
		   
		   if (_oEditorAppInstance.isAppMode() == false)
	         _arJPId = JobGuiUtil.generateProcDomainModel(_oJpChooser, false);
	      
	      // The group IDs are needed in both modes, because the group chooser is shown for jobs
	      // and for apps.
	      _arJobGroupId = JobGuiUtil.generateJobGroupModel(_oJobGroupChooser, false);
	      
	      if (_oEditorAppInstance.isAppMode() == false)
	      {
	         // set up retired button - event handler
	         UserAccess oUAL = new UserAccess();
	         // Retire rights are granted by either the retire region or the delete region; t2
	         // already includes t1, so the test below passes if either check succeeds.
	         boolean t1 = oUAL.haveRightsToRegion(_oEditorAppInstance.getUser().getName(), RegionView.REGION_JOB_EDITOR_RETIRE);
            boolean t2 = t1 || oUAL.haveRightsToRegion(_oEditorAppInstance.getUser().getName(), RegionView.REGION_JOB_EDITOR_DELETE);
            
            if (t1 || t2)
            {
               // Listeners are attached only when the user has rights, so the buttons cannot
               // trigger retireJob or unretireJob otherwise.
               _oRetiredBtn.addActionListener(this);
               _oUnRetiredBtn.addActionListener(this);
               _bHasRetireRights = true;
            }
            else
            {
               _oRetiredBtn.setVisible(false);
               _oUnRetiredBtn.setVisible(false);
               _bHasRetireRights = false;
            }
	      }
		} catch (ServerTxException rtx1) {AppLog.logMsg(_oErrorMsg, rtx1);}
   }
	
	/**
	 * Creates the Mesos executor chooser and wires it to actionPerformed; it is kept separate
	 * because the constructor must call it before the Mesos box uses the widget.
	 */
	private void setupWidgets()
   {
      _oMesosExecutorType = new SelectField(_arExecutorType);
      _oMesosExecutorType.addActionListener(this);
   }
	
	/**
	 * Synchronized so that events on this panel are handled one at a time, because the handlers
	 * share the current ID and widget state. Each branch reports failures through the error label
	 * instead of propagating them.
	 */
	public synchronized void actionPerformed(ActionEvent oEvent)
	{
		// Clears any message left by the previous action before this one runs.
		_oErrorMsg.hide();
		_oStatusMsg.hide();
		
		if (oEvent.getSource() == _oRefreshBtn)
		{
			// Refresh discards unsaved edits by reloading every widget from the server model.
			try {generateModel();}
			catch (ServerTxException oTx) {AppLog.logMsg(_oErrorMsg, oTx);}
			catch (AppErrorException rtx) {AppLog.logMsg(_oErrorMsg, rtx);}
		}
		else if (oEvent.getSource() == _oEditViewAlertEmailsCheckBox)
		{
			// Only toggles visibility; the edited addresses are kept and saved only if the editor
			// reports a change.
			if (_oEditViewAlertEmailsCheckBox.isSelected())
				_oAlertEmailBox.setVisible(true);
			else
			    _oAlertEmailBox.setVisible(false);
		}
		else if (oEvent.getSource() == _oSaveBtn)
		{
			try 
			{
				// A blank or whitespace-only name is rejected before anything is sent to the
				// server.
				if (_oJobName.getText().trim().length() == 0)
					throw new AppWarningException("Must specify a name");
					
				// The reload after saving redraws the form from the server, so clamped values such
				// as memory sizes appear as they were stored.
				saveJob();
				generateModel();
				_oStatusMsg.show();
			}
			catch (ServerTxException oTx) {AppLog.logMsg(_oErrorMsg, oTx);}
			catch (AppBaseException oTx) {AppLog.logMsg(_oErrorMsg, oTx);}
		}
		else if (oEvent.getSource() == _oMainBtn)
		{
			// Switches back to the search view; unsaved edits on this panel remain in the widgets
			// and are not saved.
			_oEditorAppInstance.selectView("main");
		}
		else if (oEvent.getSource() == _oConfigBeanBtn)
		{
			// The configuration view is created on first use and registered under a fixed name;
			// later clicks select the existing view.
			if (_oEditorAppInstance.selectView("config taskbean") == null)
			{
				_oEditorAppInstance.addView(new ConfigTaskBeanChainPanel(_oEditorAppInstance), "config taskbean");
				_oEditorAppInstance.selectView("config taskbean");
			}
		}
		else if (oEvent.getSource() == _oRetiredBtn)
		{
		   try 
         {
            // The name check runs before retiring even though retiring only sends the current ID,
            // so an empty form cannot retire the job.
            if (_oJobName.getText().trim().length() == 0)
               throw new AppWarningException("Must specify a name");
            retireJob(); 
            generateModel();
            _oStatusMsg.show();
         }
         catch (ServerTxException oTx) {AppLog.logMsg(_oErrorMsg, oTx);}
         catch (AppBaseException oTx) {AppLog.logMsg(_oErrorMsg, oTx);}
		}
		else if (oEvent.getSource() == _oUnRetiredBtn)
      {
         try 
         {
            if (_oJobName.getText().trim().length() == 0)
               throw new AppWarningException("Must specify a name");
            // After the change, generateModel swaps which of the retire and unretire buttons is
            // visible and updates the status label.
            unretireJob(); 
            generateModel();
            _oStatusMsg.show();
         }
         catch (ServerTxException oTx) {AppLog.logMsg(_oErrorMsg, oTx);}
         catch (AppBaseException oTx) {AppLog.logMsg(_oErrorMsg, oTx);}
      }
		else if (oEvent.getSource() == _oExtJvmModeChooser)
		{
		   // Index 0 is the shared JVM, which has no per-job memory, user or listener settings, so
		   // those grids are hidden.
		   if (_oExtJvmModeChooser.getSelectedIndex() == 0)
		   {
		      _oLinuxUserGrid.setVisible(false);
		      _oJvmMaxGrid.setVisible(false);
		      _oMuleListenerGrid.setVisible(false);
		   }
		   else
		   {
		      // The Linux user field is offered only where the path separator is "/", which keeps
		      // it hidden on Windows.
		      if (ResourceFactory.FILESEP.equals("/"))
	            _oLinuxUserGrid.setVisible(true);
		      
		      _oJvmMaxGrid.setVisible(true);
                  _oMuleListenerGrid.setVisible(true);
		}
            
               
      }else if  (oEvent.getSource() == _oMesosExecutorType)
      {
         boolean custom = false;
         
         // Selecting the custom executor is reverted to the command executor, and the form is
         // reloaded from the server, which also drops any other unsaved edits.
         if (_oMesosExecutorType.getSelectedIndex() == 1)
         {
            custom = true;
            /* the custom executor is not supported, fall back to the command executor */
            _oMesosExecutorType.setSelectedIndex(0);
         }
         
         try
         {
            generateModel();
            if (custom)
               _oStatusMsg.showText("Sorry, the custom Mesos JobServer Executor is not supported yet");
         }
         catch (ServerTxException oTx) {AppLog.logMsg(_oErrorMsg, oTx);}
         catch (AppErrorException rtx) {AppLog.logMsg(_oErrorMsg, rtx);}
      }
	}
	
	/**
	 * Called when the view becomes selected or deselected. On selection it restores the buttons
	 * that generateModel hides for a missing model, and reloads only if the focused ID differs
	 * from the one already shown.
	 */
	public void selectionChange(boolean bIsSelected)
	{
		if (bIsSelected)
		{
			if (_oSaveBtn.isVisible() == false) _oSaveBtn.setVisible(true);
			if (_oRefreshBtn.isVisible() == false) _oRefreshBtn.setVisible(true);
			if (_oConfigBeanBtn.isVisible() == false) _oConfigBeanBtn.setVisible(true);
			
			long lJobIdInFocus = _oEditorAppInstance.getSelectedJob();
			
			// Returning to the same job keeps any unsaved edits; only a different ID triggers a
			// reload.
			if (_lCurrentJobId != lJobIdInFocus)
			{
				_lCurrentJobId = lJobIdInFocus;
				try {generateModel();}
				catch (ServerTxException oTx) {AppLog.logMsg(_oErrorMsg, oTx);}
				catch (AppErrorException rtx) {AppLog.logMsg(_oErrorMsg, rtx);}
			}
		}
	}
	
	/**
	 * Reads the job or app model and pushes each value into its widget, choosing which boxes are
	 * visible from the partition's Mesos and external-JVM settings. It throws AppErrorException
	 * when the partition's JVM mode is unknown or when the job's partition or group is not among
	 * the user's choices.
	 */
	private void generateModel() throws ServerTxException, AppErrorException
	{
		SchedulerAccess oJC = new SchedulerAccess();
		JobModelRO oJob = null;
		
      // A ServerStateException leaves oJob null, and the not-found branch below handles it like a
      // lookup that returned nothing.
      try
      {
         if (_stAppMode.equals(JOB))
            oJob = oJC.getJobModelRO(_lCurrentJobId, 1);
         else
            oJob = oJC.getAppModelRO(_lCurrentJobId);
      }
      catch (ServerStateException ss) {} // a missing model is handled below

      // The ID is placed in a URL template whose host and port are literal placeholders; the ID
      // label is updated even when the model is missing.
      _oUrlLabel.setText("( External URL:  http://<hostname>:<port>/jobserver/app?id="+_lCurrentJobId +" )");
		_oJobIdLabel.setText(String.valueOf(_lCurrentJobId));
		
		// The save, refresh and configure buttons are hidden so that a missing model cannot be
		// saved over; selectionChange shows them again.
		if (oJob == null)
		{
			// Unless something weird happened (like the user gave us a job ID that doesn't exist),
			// you should never get here
			_oSaveBtn.setVisible(false);
			_oRefreshBtn.setVisible(false);
			_oConfigBeanBtn.setVisible(false);
			
			_oErrorMsg.setVisible(true);
			_oErrorMsg.setText("Error: "+_stAppMode+" not found");
			return ;
		}
		
		// A retired value of 1 is shown as not retired
		
		if (oJob.getRetired() == 1)
		{
		   // Without rights both buttons stay hidden; only the Yes/No label changes.
		   if (_bHasRetireRights)
		   {
		      _oRetiredBtn.setVisible(true);
		      _oUnRetiredBtn.setVisible(false);
		   }
		   
		   _oRetireStatusLabel.setText("No");
		}
		else
		{
		   if (_bHasRetireRights)
		   {
		      _oRetiredBtn.setVisible(false);
		      _oUnRetiredBtn.setVisible(true);
		   }
		   
		   _oRetireStatusLabel.setText("Yes");
		}

		// Null name and description become empty strings, and both are trimmed; the tooltips
		// repeat the full text.
		String stJobName = oJob.getName();
		if (stJobName == null)
			stJobName = "";
		else
			stJobName = stJobName.trim();
		_oJobNameLabel.setTooltip(stJobName);
		_oJobName.setText(stJobName);
		
		String stDescription = oJob.getDescr();
		if (stDescription == null)
			stDescription = "";
		else
			stDescription = stDescription.trim();
		_oJobDesc.setText(stDescription);
		_oJobDescLabel.setTooltip(stDescription);		

		// Stays null in app mode, which is why the Mesos and retry checks further down test it
		// before use.
		WbMgrDetail wbMgrDetail = null;
		if (_oEditorAppInstance.isAppMode() ==  false)
		{
		   DomainProcAccess oDpGW1 = new DomainProcAccess();
	      _lSelectedPartitionId = oJob.getResourceGrp();
	      
	      // The partition detail decides whether the Mesos box or the advanced JVM box is shown
	      // for this job.
	      wbMgrDetail = oDpGW1.getDpDetailRO(oJob.getResourceGrp());
	      
	      // In Mesos partitions the retry grid moves into the Mesos box and is disabled, and the
	      // advanced JVM box is hidden.
	      if (wbMgrDetail.isMesosEnabled())
	      {
	         if (oJob.getMesosCmdScript() == null || oJob.getMesosCmdScript().trim().length() == 0)
               _oMesosCmdScript.setText(null);
            else
            {
               _oMesosCmdScript.setText(oJob.getMesosCmdScript());
            }
	         
	         // The stored executor type is used directly as the chooser index, with 0 for the
	         // command executor and 1 for the custom one.
	         _oMesosExecutorType.setSelectedIndex(oJob.getMesosExecutorType());
	         
	         moveRetryGridToMesos(true, false);
	         _oMesosResourceGrid.setVisible(true);
	         _oGridExtJvmBoxWrapper.setVisible(false);
	         
	         // CPU is stored in tenths of a CPU; -1 means unset and shows the default "1.0", while
	         // a stored 25 shows as "2.5".
	         if (oJob.getMesosCpuSizeRequest() == -1)
               _oMesosCpuField.setText("1.0");
            else
              _oMesosCpuField.setText(_oDecFormater.format(oJob.getMesosCpuSizeRequest() / 10.0));
	         
	         // Unset memory shows 96, the same minimum that saveJob enforces.
	         if (oJob.getMesosMemSizeRequest() == -1)
               _oMesosMemSizeField.setText("96");
            else
              _oMesosMemSizeField.setText(String.valueOf(oJob.getMesosMemSizeRequest()));
	         
	         // A blank JVM field means no JVM limit is set for the job; saveJob then stores 64.
	         if (oJob.getExtJvmMaxMem() == -1)
               _oMesosJVMMemField.setText("");
            else
              _oMesosJVMMemField.setText(String.valueOf(oJob.getExtJvmMaxMem()));

	         // Partition limits of -1 mean no limit, so the "(Max: ...)" hints are blank; a CPU
	         // limit of 40 shows as "(Max: 4.0)".
	         if (wbMgrDetail.getMesosCpuSize() == -1)
               _oPartitionMesosMaxCPULabel.setText("");
            else
              _oPartitionMesosMaxCPULabel.setText("(Max: "+_oDecFormater.format(wbMgrDetail.getMesosCpuSize() / 10.0)+")");
            
	         if (wbMgrDetail.getMesosMemSize() == -1)
               _oPartitionMesosMaxMemLabel.setText("");
            else
              _oPartitionMesosMaxMemLabel.setText("(Max: "+wbMgrDetail.getMesosMemSize() + "M)");
	      }
	      else
	      {
	         // Non-Mesos partitions put the retry grid back in the bottom row, enabled, and show
	         // the advanced JVM box.
	         moveRetryGridToMesos(false, false);
	         _oMesosResourceGrid.setVisible(false);
	         _oRetryGrid.setVisible(true);
	         _oGridExtJvmBoxWrapper.setVisible(true);
	      }
	      
	      // The stored addresses are split on commas into the list editor, matching the separator
	      // that saveJob uses.
	      _oAlertEmailBox.updateModel(oJob.getAlertAddresses(), ",");
         
         // Partition JVM mode 0 lets the job choose, and its options appear only when the job uses
         // code 2 (isolated); mode 3 forces them to appear; any other mode hides them.
         if (wbMgrDetail.getExtJvmMode() == 0 ||
               wbMgrDetail.getExtJvmMode() == 3)
         {
            if (((wbMgrDetail.getExtJvmMode() == 0) && (oJob.getExternalJVM() == 2)) ||
                  (wbMgrDetail.getExtJvmMode() == 3))
            {
               _oJvmMaxGrid.setVisible(true);
               _oMuleListenerGrid.setVisible(true);
               
               if (ResourceFactory.FILESEP.equals("/"))
                  _oLinuxUserGrid.setVisible(true);
               
               // Unset memory shows 64, the minimum that saveJob enforces.
               if (oJob.getExtJvmMaxMem() == -1)
                  _oExtJvmMaxMemField.setText("64");
               else
                  _oExtJvmMaxMemField.setText(String.valueOf(oJob.getExtJvmMaxMem()));
               
               WbMgrDetail oDpDetail = null;
               // A second detail is fetched by the partition detail's group ID, and its memory
               // limit supplies the "(Max: nM)" hint, which is hidden when the limit is -1.
               oDpDetail = oDpGW1.getDpDetailRO(wbMgrDetail.getGrpId());
               
               if (oDpDetail.getExtJvmMaxMem() == -1)
               {
                  _oPartitionDefaultMemLabelVal.setVisible(false);
                  _oPartitionDefaultMemLabelName.setVisible(false);
                  _oPartitionDefaultMemLabelVal.setText(" M)");
               }
               else
               {
                  _oPartitionDefaultMemLabelVal.setVisible(true);
                  _oPartitionDefaultMemLabelName.setVisible(true);
                  _oPartitionDefaultMemLabelVal.setText(oDpDetail.getExtJvmMaxMem()+"M)");
               }
               
               // A stored 1 means off and any other value means on; saveJob writes 2 for on and 1
               // for off.
               if (oJob.getExtJvmUseContainerStartupListener() == 1)
                  _oExtJvmUseContainerStartupListener.setSelected(false);
               else
                  _oExtJvmUseContainerStartupListener.setSelected(true);
                  
               if (oJob.getExtJvmUseMule() == 1)
                   _oExtJvmUseMuleApi.setSelected(false);
                else
                   _oExtJvmUseMuleApi.setSelected(true);
               
               if (oJob.getUnixUser() == null)
                  _oExtJvmLinuxUserTextField.setText("");
               else
                  _oExtJvmLinuxUserTextField.setText(oJob.getUnixUser());
            }
            else
            {
               _oJvmMaxGrid.setVisible(false);
               _oLinuxUserGrid.setVisible(false);
               _oMuleListenerGrid.setVisible(false);
            }
         }
         else
         {
            _oJvmMaxGrid.setVisible(false);
            _oLinuxUserGrid.setVisible(false);
            _oMuleListenerGrid.setVisible(false);
         }
         
      
         // Mode 0 lets the user choose; mode 3 forces the isolated option and mode 2 forces the
         // shared option, with the chooser disabled in both cases. saveJob still saves the forced
         // index.
         if (wbMgrDetail.getExtJvmMode() == 0)
         {
            int extIdx = findExtModeIndex(oJob.getExternalJVM());
            _oExtJvmModeChooser.setSelectedIndex(extIdx);
            _oExtJvmModeChooser.setEnabled(true);
         }
         else if (wbMgrDetail.getExtJvmMode() == 3)
         {
            _oExtJvmModeChooser.setSelectedIndex(1);
            _oExtJvmModeChooser.setEnabled(false);
         }
         else if (wbMgrDetail.getExtJvmMode() == 2)
         {
            _oExtJvmModeChooser.setSelectedIndex(0);
            _oExtJvmModeChooser.setEnabled(false);
         }
         else
         {
            // Any other partition mode aborts the load at this point, leaving the group, priority
            // and retry widgets with their previous values.
            throw new AppErrorException("Unknown JVM job run option");
         }
		     
         // Maps the job's partition ID to a chooser index; -99 means the partition is not among
         // those the user was offered when the panel was built.
         int idx = indexSearch(_arJPId, oJob.getResourceGrp());
       
         if (idx == -99)
            throw new AppErrorException("User does not have rights to any Partitions");
       
         _oJpChooser.setSelectedIndex(idx);
		}
      
       // The same lookup for the job group, done in both modes; the group list is also fixed when
       // the panel is built.
       int jpGrpIdx = indexSearch(_arJobGroupId, oJob.getJobGroup());
       
       if (jpGrpIdx == -99)
	          throw new AppErrorException("User does not have rights to any Groups");
       
       _oJobGroupChooser.setSelectedIndex(jpGrpIdx);
      
		// Converts the stored priority from 1..20 to a chooser index from 0 to 19.
		_oPriorityChooser.setSelectedIndex(oJob.getPriority()-1);
		
		
		// Launch codes 1, 2 and 3 select offline, authenticated and open access; any other value
		// leaves the radios unchanged.
		switch (oJob.getAppLaunchEnabled())
		{
		   case 1: // User authentication not available
	         _oAppAuthNotAvailRadio.setSelected(true);
	         _oAppAuthOpenRadio.setSelected(false);
	         _oAppAuthReqRadio.setSelected(false);
	         break;
	      case 2: // Authenticate user
	         _oAppAuthNotAvailRadio.setSelected(false);
	         _oAppAuthOpenRadio.setSelected(false);
	         _oAppAuthReqRadio.setSelected(true);
	         break;
	      case 3: // Open to all users
	         _oAppAuthNotAvailRadio.setSelected(false);
	         _oAppAuthOpenRadio.setSelected(true);
	         _oAppAuthReqRadio.setSelected(false);
	         break;
		}
		
		if (_oEditorAppInstance.isAppMode() ==  false)
		{
         // Workflow editing is greyed out for Mesos jobs that use the command executor (type 0),
         // which run a script rather than a workflow; the JVM memory field is hidden with it.
         if ((wbMgrDetail != null) && (wbMgrDetail.isMesosEnabled() && oJob.getMesosExecutorType() == 0))
         {
            _oConfigBeanBtn.setEnabled(false);
            _oConfigBeanBtn.setForeground(Color.LIGHTGRAY);
            _oMesosJvmMaxMemGrid.setVisible(false);
         }
         else
         {
            _oConfigBeanBtn.setEnabled(true);
            _oConfigBeanBtn.setForeground(Color.BLACK);
            _oMesosJvmMaxMemGrid.setVisible(true);
         }
		}		
		
      // The retry radios are set only in job mode, because app mode has no partition detail.
      if (wbMgrDetail != null)
      {
         if (wbMgrDetail.isMesosEnabled())
         {
            // Mesos partitions always show "No retry", and the grid was disabled earlier by
            // moveRetryGridToMesos.
            _oNoRetryRadio.setSelected(true);
            _oRetryFromStartRadio.setSelected(false);
            _oRetryFromStopRadio.setSelected(false);
         }
         else
         {
            // Stored retry codes are 0 for none, 1 for restart from the last aborted tasklet and 2
            // for restart from the beginning; saveJob writes the same codes.
            switch (oJob.getRetryConfig())
            {
               case 0: // no retry
                  _oNoRetryRadio.setSelected(true);
                  _oRetryFromStartRadio.setSelected(false);
                  _oRetryFromStopRadio.setSelected(false);
                  break;
               case 1: // retry from last aborted tasklet
                  _oNoRetryRadio.setSelected(false);
                  _oRetryFromStartRadio.setSelected(false);
                  _oRetryFromStopRadio.setSelected(true);
                  break;
               case 2: // retry from start
                  _oNoRetryRadio.setSelected(false);
                  _oRetryFromStartRadio.setSelected(true);
                  _oRetryFromStopRadio.setSelected(false);
                  break;
            }
         }
      }
      
      // A retry limit of zero or less is shown as a blank field.
      if (oJob.getRetryLimit() <= 0)
         _oRetryCountField.setText("");
      else
         _oRetryCountField.setText(String.valueOf(oJob.getRetryLimit()));
	}
	
	//
	// If this method is successful, redraw form with new model from server
	//
	private void saveJob() throws ServerTxException, AppWarningException
	{
		// Builds a write model from the widgets for the current ID and sends it as a job or app
		// update. Retry radios map to codes 0 (none), 2 (from start) and 1 (from the last aborted
		// tasklet, also used when neither of the first two is selected). A Linux user name longer
		// than 16 characters throws before anything is sent.
		JobModelW oJob = new JobModelW(_lCurrentJobId);
		oJob.setName(_oJobName.getText().trim());
		oJob.setDescr(_oJobDesc.getText());
		
		// Chooser indices are converted back to IDs through the parallel arrays filled in the
		// constructor.
		oJob.setJobGroup(_arJobGroupId[_oJobGroupChooser.getSelectedIndex()]);
		
		if (_oEditorAppInstance.isAppMode() ==  false)
		{
   		// The partition and priority are saved only in job mode; apps keep only their name,
   		// description, group, launch mode and retry fields.
   		oJob.setResourceGrp(_arJPId[_oJpChooser.getSelectedIndex()]);

   		// Converts the index back to a priority, so index 0 saves priority 1.
   		oJob.setPriority(_oPriorityChooser.getSelectedIndex()+1);
   		
   		// Addresses are set on the write model only when the editor reports a change, and they are
   		// joined with commas to match generateModel.
   		if (_oAlertEmailBox.isChange())
   		{
   		   oJob.setAlertAddresses(_oAlertEmailBox.getModelAsBlobString(","));
   		}
   		
   		// For example, index 1 (isolated) saves code 2 and index 0 (shared) saves code 1.
   		oJob.setExternalJVM(_arExtJvmModeLookup[_oExtJvmModeChooser.getSelectedIndex()]);
   		
   		if (_oExtJvmUseContainerStartupListener.isSelected())
         {
               oJob.setExtJvmUseContainerStartupListener(2);
         }
         else
         {
               oJob.setExtJvmUseContainerStartupListener(1);
         }
         
         if (_oExtJvmUseMuleApi.isSelected())
         {
            oJob.setExtJvmUseMule(2);
         }
         else
         {
            oJob.setExtJvmUseMule(1);
         }
   		
   		// Partition limits are fetched fresh at save time, so clamping uses the server's current
   		// maximums of the partition the job is saved to.
   		_lSelectedPartitionId = _arJPId[_oJpChooser.getSelectedIndex()];
   		WbMgrDetail wbMgrDetail = (new DomainProcAccess()).getDpDetailRO(_lSelectedPartitionId);
   		
   		// A non-Mesos partition saves only the external JVM memory, while a Mesos partition saves
   		// the executor, script, memory, JVM memory and CPU. The partition is the one chosen now,
   		// which may differ from the one that was loaded.
   		if (wbMgrDetail.isMesosEnabled() == false)
   		{
   		   String stMemVal = _oExtJvmMaxMemField.getText();
   	        
            if (stMemVal == null)
               stMemVal = "";

            // A partition limit of -1 means no upper clamp.
            int iPartMaxMemSize = wbMgrDetail.getExtJvmMaxMem();
            int iProcReqMemSize = -1;
   	        if (stMemVal.trim().length() > 0)
   	        {
   	           try
   	           {
   	              iProcReqMemSize = Integer.valueOf(stMemVal).intValue();
   	              
   	              // Requests below 64 are raised to 64 and requests above the partition maximum
   	              // are lowered to it; with a maximum of 512, "800" saves 512, "32" saves 64 and
   	              // "abc" saves 64.
   	              if (iProcReqMemSize < 64)
   	                 iProcReqMemSize = 64;
   	              else if (iPartMaxMemSize != -1 && iProcReqMemSize > iPartMaxMemSize)
   	                 iProcReqMemSize = iPartMaxMemSize;
   	           }
   	           catch (NumberFormatException nfx) 
   	              { iProcReqMemSize = 64; /* something went wrong, force minimum */}
   	           
   	           oJob.setExtJvmMaxMem(iProcReqMemSize);
   	        }
   	        else
   	           oJob.setExtJvmMaxMem(64);
   		}
   		else
   		{   		   
   		   // The executor chooser index is saved as the type, and actionPerformed has already
   		   // reset any choice of the custom executor to 0.
   		   oJob.setMesosExecutorType(_oMesosExecutorType.getSelectedIndex());
   		   
  	           String stCodeInput = _oMesosCmdScript.getText();
  	           
  	           // The script is limited to 255 characters, or to the larger column limit on big
  	           // databases; longer text is trimmed and then shortened by trimField.
  	           int scriptMaxSize = 255;
  	           if (ResourceFactory.getInstance().isBigDatabase())
  	                scriptMaxSize = DbPropUtil.MESOS_CMD_SCRIPT_BIGDB_COL_MAX;
  	           
  	           if (stCodeInput != null && stCodeInput.trim().length() > scriptMaxSize)
  	           {
  	              stCodeInput = DbPropUtil.trimField(stCodeInput.trim(), scriptMaxSize);
  	           }
  	           else if (stCodeInput != null)
  	              stCodeInput = stCodeInput.trim();
   		   
   		   oJob.setMesosCmdScript(stCodeInput);
   		   
   		   String stMemVal = _oMesosMemSizeField.getText();
   	        
            if (stMemVal == null)
               stMemVal = "";
            
            // Total Mesos memory has a minimum of 96 and is clamped to the partition's Mesos limit
            // unless that limit is -1; a blank field saves 96.
            int iMinMem = 96;

            int iPartMaxMemSize = wbMgrDetail.getMesosMemSize();
            int iProcReqMemSize = -1;
            // Holds the total memory actually saved, which becomes the ceiling for the JVM memory
            // below.
            int iProcReqMemSizeForCheck = iMinMem;
            
   	        if (stMemVal.trim().length() > 0)
   	        {
   	           try
   	           {
   	              iProcReqMemSize = Integer.valueOf(stMemVal).intValue();
   	              
   	              // With a partition limit of 512, an input of 50 saves 96 and an input of 1000
   	              // saves 512.
   	              if (iProcReqMemSize < iMinMem)
   	                      iProcReqMemSize = iMinMem;
                      else if (iPartMaxMemSize != -1 && iProcReqMemSize > iPartMaxMemSize)
                      {
                         iProcReqMemSize = iPartMaxMemSize;
                      }
   	              
   	           }
   	           catch (NumberFormatException nfx) 
   	              { iProcReqMemSize = iMinMem; /* something went wrong, reset procReq */}
   	           
   	           iProcReqMemSizeForCheck = iProcReqMemSize;
   	           oJob.setMesosMemSizeRequest(iProcReqMemSize);
   	        }
   	        else // not specidied, set to min
   	        {
   	           oJob.setMesosMemSizeRequest(iMinMem);
   	           iProcReqMemSizeForCheck = iMinMem;
   	        }
   	        
   	        // JVM MAX MEMORY
   	        
   	        stMemVal = _oMesosJVMMemField.getText();
  	        
            if (stMemVal == null)
               stMemVal = "";
            
            // Marks JVM memory as unspecified; a blank field still saves 64.
            int SETTING_NOT_AVAIL = -1;
            
            int iProcReqJvmMemSize = SETTING_NOT_AVAIL/* not specified */;
            
  	        if (stMemVal.trim().length() > 0)
  	        {
  	           try
  	           {
  	              iProcReqJvmMemSize = Integer.valueOf(stMemVal).intValue();
  	              
  	              // JVM memory has a minimum of 64 and may not exceed the total request; with a
  	              // total of 256, an input of 300 saves 256.
  	              if (iProcReqJvmMemSize < 64)
  	                 iProcReqJvmMemSize = 64; 
                   if (iProcReqJvmMemSize > iProcReqMemSizeForCheck)
                       iProcReqJvmMemSize = iProcReqMemSizeForCheck;
  	           }
  	           catch (NumberFormatException nfx) 
  	              { iProcReqJvmMemSize = 64; /* something went wrong, force minimum */}
  	           
  	           oJob.setExtJvmMaxMem(iProcReqJvmMemSize);
  	        }
  	        else
  	           oJob.setExtJvmMaxMem(64);
  	        
    	     // MESOS CPU
  	        
  	        stMemVal = _oMesosCpuField.getText();
           
            if (stMemVal == null)
               stMemVal = "";
            
            double procReqCPUSize = SETTING_NOT_AVAIL;
            // The partition CPU limit, stored in tenths, is converted to whole CPUs; a limit of -1
            // becomes -0.1, which the negative test below treats as no limit.
            double cpuSize = ((float) wbMgrDetail.getMesosCpuSize() / 10.0);
            
            if (stMemVal.trim().length() > 0)
            {
               try
               {
                  procReqCPUSize = Double.valueOf(stMemVal).doubleValue();
                  
                  // Inputs below 0.1, including negatives, become 1.0 rather than 0.1; with a
                  // limit of 2.0, an input of 3.5 saves 2.0.
                  if (procReqCPUSize < 0.1)
                     procReqCPUSize = 1.0;
                  else if (!(cpuSize < 0.0) && procReqCPUSize > cpuSize)
                  {
                     procReqCPUSize = cpuSize;
                  }
               }
               catch (NumberFormatException nfx) 
                  { procReqCPUSize = 1.0;/* something went wrong, use default */}
               
               // Stored in tenths with truncation, so 1.5 saves 15 and 1.25 saves 12; a blank
               // field saves 10, which is one CPU.
               oJob.setMesosCpuSizeRequest((int)(procReqCPUSize * 10.0));
            }
            else
            {    
               oJob.setMesosCpuSizeRequest(10);
            }
            
  	        
   		}
   		
   		// The Linux user is saved for every job whether or not its grid is visible; a trimmed name
   		// of more than 16 characters is rejected and nothing is saved.
   		String stLinuxUser = _oExtJvmLinuxUserTextField.getText();
         if (stLinuxUser == null) stLinuxUser = "";
         
         stLinuxUser = stLinuxUser.trim();
         if (stLinuxUser.length() > 16)
         {
            throw new AppWarningException("Linux/Unix user name longer than supported");    
         }

         oJob.setUnixUser(stLinuxUser);
		}
		else
		{
   		// Set App Launch mode
         if (_oAppAuthNotAvailRadio.isSelected() == true)
            oJob.setAppLaunchEnabled(1);
         else if (_oAppAuthOpenRadio.isSelected() == true)
            oJob.setAppLaunchEnabled(3);
         else if (_oAppAuthReqRadio.isSelected() == true)
            oJob.setAppLaunchEnabled(2);
		}
      
      // Retry
      
      if (_oNoRetryRadio.isSelected() == true)
         oJob.setRetryConfig(0);
      else if (_oRetryFromStartRadio.isSelected() == true)
         oJob.setRetryConfig(2);
      else            
         oJob.setRetryConfig(1);
      
      // A blank field saves a retry limit of 0, and a non-numeric entry also saves 0 and clears
      // the field.
      int iRetryCount = 0;
      if (_oRetryCountField.getText() != null && _oRetryCountField.getText().trim().length() > 0)
      {
         try
         {
            
            iRetryCount = Integer.valueOf(_oRetryCountField.getText());
            
            // A zero or negative count clears the field, but the parsed value is still the one
            // passed to setRetryLimit.
            if (iRetryCount <= 0)
               _oRetryCountField.setText("");
         }
         catch (NumberFormatException nfx) 
            { iRetryCount = 0;
               _oRetryCountField.setText("");
            } 
      }
      
      oJob.setRetryLimit(iRetryCount);
      
		JobAccess oJCL = new JobAccess();
		
		// Apps and jobs go through different update calls; the job call's internal warning is
		// rewrapped as an AppWarningException, which actionPerformed shows as a message.
		if (_oEditorAppInstance.isAppMode())
      {
         oJCL.updateAppTX(oJob);
      }
      else
      {
         try { oJCL.updateJobTX(oJob, 1);}
         catch (InternalAppWarningException iax) {throw new AppWarningException(iax);}   
      }
		// Passes the saved name and model to the search panel so its selected row reflects the
		// update without a new search.
		_oSearchMainPanel.updateSelectedJob(_oJobName.getText().trim(), _lCurrentJobId, oJob);
	}
	
	/**
	 * Retires the job under the current ID on the server; the caller reloads the form so the
	 * buttons and the status label change.
	 */
	private void retireJob() throws ServerTxException
	{
	   JobAccess oJCL = new JobAccess();
		oJCL.retireJobTX(_lCurrentJobId);
	}
	
	/**
	 * The reverse of retireJob for the current ID; the caller likewise reloads the form.
	 */
	private void unretireJob() throws ServerTxException
	{
	   JobAccess oJCL = new JobAccess();
		oJCL.unretireJobTX(_lCurrentJobId);
	}
	
   /**
    * A linear scan that returns the first position holding lFindMe, or -99 when none does; for
    * example, searching [7, 9] for 9 returns 1.
    */
   private int indexSearch(long[] ar, long lFindMe) throws ServerTxException
   {
      for (int zz = 0; zz < ar.length; zz++)
         if (ar[zz] == lFindMe) return zz;
      
      return -99;
   }
   
   /**
    * Converts a stored external-JVM code into a chooser index: 2 gives 1, while 1 and any other
    * code give 0, which is the shared JVM.
    */
   private int findExtModeIndex(int externalJVM)
   {
      int idx = 0;

      switch (externalJVM)
      {
      case 1:
         idx = 0;
         break;
      case 2:
         idx = 1;
         break;
      }
      return idx;
   }
   
   /**
    * Moves the single retry grid into the Mesos box or into the bottom row; clearing both
    * containers first ensures the grid has only one parent. When it is placed in the Mesos box
    * with retry disabled, its controls are greyed, disabled and deselected.
    */
   private void moveRetryGridToMesos(boolean isMesosEnabled, boolean isRetryEnabled)
   {
      if (isMesosEnabled)
      {
         _oBottomPanelRetryGridLooseWrapper.removeAll();
         _oMesosPanelRetryGridLooseWapper.removeAll();
         _oMesosPanelRetryGridLooseWapper.add(_oRetryGrid);
         
         // The enabled Mesos variant restores the controls' colours and makes them usable, while
         // the box title stays grey.
         if (isRetryEnabled)
         {
            _oRetryCountField.setForeground(Color.BLACK);
            _oRetryCountField.setEnabled(true);
            _oRetryCountField.setEditable(true);
            _oNoRetryRadio.setForeground(Color.BLACK);
            _oNoRetryRadio.setEnabled(true);
            _oRetryFromStartRadio.setForeground(Color.BLACK);
            _oRetryFromStartRadio.setEnabled(true);
            _oRetryFromStopRadio.setForeground(Color.BLACK);
            _oRetryFromStopRadio.setEnabled(true);
            _oRetryCounterLabelName.setForeground(Color.BLACK);
            _oRetryBox.setForeground(Color.LIGHTGRAY);
         }
         else
         {
            // Deselecting all radios here leaves generateModel to select "No retry" afterwards, so
            // that a saved Mesos job gets retry code 0.
            _oRetryCountField.setForeground(Color.LIGHTGRAY);
            _oRetryCountField.setEnabled(false);
            _oRetryCountField.setEditable(false);
            _oNoRetryRadio.setForeground(Color.LIGHTGRAY);
            _oNoRetryRadio.setEnabled(false);
            _oNoRetryRadio.setSelected(false);
            _oRetryFromStartRadio.setForeground(Color.LIGHTGRAY);
            _oRetryFromStartRadio.setEnabled(false);
            _oRetryFromStartRadio.setSelected(false);
            _oRetryFromStopRadio.setForeground(Color.LIGHTGRAY);
            _oRetryFromStopRadio.setEnabled(false);
            _oRetryFromStopRadio.setSelected(false);
            _oRetryCounterLabelName.setForeground(Color.LIGHTGRAY);
            _oRetryBox.setForeground(Color.LIGHTGRAY);
         }
      }
      else
      {
         // The non-Mesos placement always re-enables the retry controls and returns the grid to
         // the bottom row.
         _oBottomPanelRetryGridLooseWrapper.removeAll();
         _oBottomPanelRetryGridLooseWrapper.add(_oRetryGrid);
         _oMesosPanelRetryGridLooseWapper.removeAll();
         
         _oRetryCountField.setForeground(Color.BLACK);
         _oRetryCountField.setEnabled(true);
         _oRetryCountField.setEditable(true);
         _oNoRetryRadio.setForeground(Color.BLACK);
         _oNoRetryRadio.setEnabled(true);
         _oRetryFromStartRadio.setForeground(Color.BLACK);
         _oRetryFromStartRadio.setEnabled(true);
         _oRetryFromStopRadio.setForeground(Color.BLACK);
         _oRetryFromStopRadio.setEnabled(true);
         _oRetryCounterLabelName.setForeground(Color.BLACK);
         _oRetryBox.setForeground(Color.BLACK);
      }
   }
}
