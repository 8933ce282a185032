/*
 * Builds an Echo web screen that edits one tasklet of a job, or one weblet of an app when the
 * editor instance is in app mode, and writes the edits back through TaskBeanAccess. The
 * constructor lays out every widget once, and the app/job mode decides the labels, the help page
 * and which groups appear. selectionChange loads the job and task ids chosen in the editor
 * instance. generateModel copies the stored TaskModelRO into the widgets, and then
 * updateTaskBeanCustomizer loads the custom bean editor shown below them. actionPerformed routes
 * every button event: Save checks the customizer, builds a TaskModelW from the widgets in
 * saveTaskBean and reloads, while Change Type swaps the type label for a sorted selector of bundle
 * directories. The shared _bLoadError flag blocks saving and epoch editing after a failed load.
 */
package dranovel.jobserver.webapp.editor;

import echopoint.ConfirmButton;
import echopoint.GroupBox;
import echopoint.HorizontalPanel;
import echopoint.PushButton;
import echopoint.Separator;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import nextapp.echo.ButtonGroup;
import nextapp.echo.DefaultSelectFieldModel;
import nextapp.echo.Filler;
import nextapp.echo.Grid;
import nextapp.echo.Insets;
import nextapp.echo.Label;
import nextapp.echo.Panel;
import nextapp.echo.RadioButton;
import nextapp.echo.SelectField;
import nextapp.echo.SelectFieldModel;
import nextapp.echo.TextArea;
import nextapp.echo.TextField;
import nextapp.echo.event.ActionEvent;
import nextapp.echo.event.ActionListener;

import org.nortera.bundle.client.ui.Weblet;

import dranovel.jobserver.access.ServerTxException;
import dranovel.jobserver.access.TaskBeanAccess;
import dranovel.jobserver.core.flow.dba.TaskModelRO;
import dranovel.jobserver.core.flow.dba.TaskModelW;
import dranovel.jobserver.util.EJobServerProxy;
import dranovel.jobserver.util.EpochWrapper;
import dranovel.jobserver.util.ResourceFactory;
import dranovel.jobserver.util.TBCLCache;
import dranovel.jobserver.util.TBClassloadException;
import dranovel.jobserver.webapp.common.AppErrorException;
import dranovel.jobserver.webapp.common.AppErrorLabel;
import dranovel.jobserver.webapp.common.AppLog;
import dranovel.jobserver.webapp.common.AppStatusLabel;
import dranovel.jobserver.webapp.common.AppTitlePanel;
import dranovel.jobserver.webapp.common.AppWarningException;
import dranovel.jobserver.webapp.common.GWTSaveInputBeanBtn;
import dranovel.jobserver.webapp.common.InputTaskBeanCustomizerPanel;
import dranovel.jobserver.webapp.common.ListEditorBox;
import dranovel.jobserver.webapp.common.NameValueLabel;
import dranovel.jobserver.webapp.common.TaskBeanLoadException;
import dranovel.jobserver.webapp.common.TooltipLabel;
import dranovel.wgf.base.HelpPanel;
import dranovel.wgf.base.ProgButton;
import dranovel.wgf.base.SelectableViewListener;
import dranovel.wgf.base.WebLog;

/**
 * Listens to its own buttons and selector as an ActionListener, and as a SelectableViewListener it
 * is told by the editor instance when this view gains or loses focus, which drives loading and
 * closing the epoch window.
 */
public class EditTaskBeanPanel extends Panel implements ActionListener, SelectableViewListener {

    /**
     * Mode words used in labels and messages: the App/Job pair prefixes the id and name labels,
     * and the Weblet/Tasklet pair names the edited item in titles and validation messages.
     */
    private static final String APP = "App";
    private static final String JOB = "Job";
    private static final String SOAAPPLET = "Weblet";
    private static final String SOATASKLET = "Tasklet";

    /**
     * Both are set once in the constructor from isAppMode and never change, so one panel instance
     * always serves a single mode.
     */
    private String          _stAppMode = null;
    private String          _stLetMode = null;

    private EditorInstance _oAppInstance = null;

    //Task Info
    private NameValueLabel _oJobNameLabel = null;
    private NameValueLabel _oJobIdLabel = null;

    private NameValueLabel _oTaskBeanIdLabel = new NameValueLabel("Tasklet ID: ");

    private TextField _oNameField = new TextField(50);           // The name of the TaskBean
    private TooltipLabel _oTaskNameLabel = new TooltipLabel("Name:");       //Create a TooltipLabel
    private TooltipLabel _oTaskDescLabel = new TooltipLabel("Description:");

    private TextArea _oDescField = new TextArea();

    private TextArea _oHtmlInjectTextField = new TextArea();

    private RadioButton _oEnableRadio = new RadioButton("Enable");
    private RadioButton _oDisableRadio = new RadioButton("Disable");
    private RadioButton _oContinueRadio = new RadioButton("Continue Job on Tasklet Failure");
    private RadioButton _oStopRadio = new RadioButton("Stop Job on Tasklet Failure");

    private RadioButton _oNoSaveIORadio = new RadioButton("None");
    private RadioButton _oOutOnlySaveIORadio = new RadioButton("Output Only");
    private RadioButton _oInOnlySaveIORadio = new RadioButton("Input Only");
    private RadioButton _oAllSaveIORadio = new RadioButton("Input and Output");

    private RadioButton _oThreadWaitRadio = new RadioButton("Yes");
    private RadioButton _oThreadContinueRadio = new RadioButton("No");

    private SelectField _oSelectType = new SelectField();
    /**
     * Rebuilt by generateTypeModel from the same array as _oTaskBeanDirNameList, so a selected
     * index in _oSelectType maps to the list entry at that position.
     */
    private SelectFieldModel _oSelectTypeModel = null;   // The list of types

    /**
     * Sorted bundle directory entries for the type selector; each entry has a " -- " separator and
     * the text before it is the bean type key, so code that reads the selector splits on that
     * separator.
     */
    private List<String> _oTaskBeanDirNameList = new LinkedList<String>();

    /**
     * Only one of these two grids is meant to be visible: _taskTypeGrid shows the current type
     * with the Change Type button, and _taskTypeSelectorGrid shows the type selector; saveTaskBean
     * changes the type only while the selector grid is visible.
     */
    private Grid _taskTypeGrid = null;
    private Grid _taskTypeSelectorGrid = null;
    /**
     * Created only in job mode and null in app mode, which is why every use of it is guarded by a
     * check that the instance is not in app mode.
     */
    private Grid _oEpochWidgetLayout = null;

    private InputTaskBeanCustomizerPanel _oInputBeanContainer = null;

    /**
     * Bean type key handed to updateTaskBeanCustomizer; generateModel reads it from the stored
     * model and saveTaskBean replaces it with the part of the chosen selector entry before " -- ".
     */
    private String _stBeanDirName = null;

    private PushButton _oRefreshBtn = null;
    private GWTSaveInputBeanBtn _oSaveBtn = null;
    private PushButton _oBackEditJobChainBtn = null;

    /**
     * Both ids are -1 until the first selectionChange and are compared there with the editor
     * instance's selection to decide whether the task must be reloaded.
     */
    private long    _lCurrentJobId = -1;
    private long    _lTaskId = -1;

    /**
     * Filled by generateModel only when the task has epoch data; otherwise it stays null, and it
     * is handed as-is to the customizer.
     */
    private Object  _oInputTaskBean = null;  // A local copy of the selected InputBean

    private int         _iDefaultBeanIndex = -1;

    /**
     * Shows the text "type -- name", the same shape as the entries in _oTaskBeanDirNameList, so
     * Change Type can find the current entry by plain string equality.
     */
    private NameValueLabel _oTaskBeanTypeName = null;                               // The name and version of the TaskBean

    private ConfirmButton _oMigrateTaskletTypeNameBtn = new ConfirmButton("Change Type");
    private PushButton  _oUploadResourcesBtn = new PushButton("Upload Resources");

    private AppErrorLabel _oMsgError = new AppErrorLabel();      // An error message box
    private AppStatusLabel _oMsgStatus = new AppStatusLabel();   // A status message box

    /**
     * Filled by generateModel with one readable label per stored epoch; its model size is 0 until
     * an epoch list has been loaded.
     */
    private SelectField _oSelectEpoch = new SelectField();         // The list of past/future Epochs
    private PushButton  _oEditEpochBtn = new PushButton("Edit Past/Future Versions");

    /**
     * The effective epoch of the loaded bean, once as a string in the _oDateFormat pattern and
     * once as a Date; both are null when the task has no epoch data, and saveTaskBean parses the
     * string back to date the saved bean.
     */
    private String      _stCurrentEpoch = null;                  // This is the current SFB Epoch that has been loaded
    private Date        _dtCurrentEpoch = null;

    /**
     * Storage pattern and display pattern: stored epoch strings use the first, and
     * reformatCalendar turns them into the second for the select field.
     */
    private final SimpleDateFormat _oDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
    private final SimpleDateFormat _oDisplayDateFormat = new SimpleDateFormat("MMM dd, yyyy  hh:mm a");

    /**
     * At most one epoch window is kept; it is closed and dropped when the view loses focus and
     * before every save, so the next Edit click creates a fresh window.
     */
    private EpochEditWindow _oEpochEditWindow = null;

    private ListEditorBox   _oEndpointListBox = new ListEditorBox("(Weblet Authorized Mule Endpoints)", this);

    /**
     * Starts true so Save and epoch editing are refused until generateModel succeeds for the first
     * time; generateModel clears it and every load failure handler sets it again.
     */
    private boolean _bLoadError = true;

    // Screen Constructor
    private EditTaskBeanPanel() { }

    /**
     * Adds the components in the order they appear down the page and fixes their layout for the
     * panel's lifetime; later loads only change values and visibility. The editor instance must be
     * non-null because its isAppMode is read at once.
     */
    public EditTaskBeanPanel(EditorInstance instance) {
        super();
        _oAppInstance = instance;
        // The customizer panel needs the mode when it is created but is added to the page last,
        // below the separator.
        _oInputBeanContainer = new InputTaskBeanCustomizerPanel(_oAppInstance.isAppMode());

        setHorizontalAlignment(2);
        String stHelpDoc = null;

        if (_oAppInstance.isAppMode()) {
            stHelpDoc = "help-docs/appEditorEditTaskBean-help.html";
            _stAppMode = APP;
            _stLetMode = SOAAPPLET;
        } else {
            stHelpDoc = "help-docs/jobEditorEditTaskBean-help.html";
            _stAppMode = JOB;
            _stLetMode = SOATASKLET;
        }

        // The help page path depends on the mode chosen above and is shown in a 580 by 570 help
        // panel.
        add(new HelpPanel(stHelpDoc, 580, 570));

        add(Filler.createVerticalStrut(5));

        if (_oAppInstance.isAppMode())
            add(new AppTitlePanel("Edit " + SOAAPPLET));
        else
            add(new AppTitlePanel("Edit " + SOATASKLET));

        add(Filler.createVerticalStrut(10));

        _oBackEditJobChainBtn = new PushButton("<-- Back");
        _oBackEditJobChainBtn.addActionListener(this);
        add(_oBackEditJobChainBtn);

        add(Filler.createHorizontalStrut(5));

        _oRefreshBtn = new ProgButton("Refresh");
        _oRefreshBtn.addActionListener(this);
        add(_oRefreshBtn);

        add(Filler.createHorizontalStrut(5));

        _oSaveBtn = new GWTSaveInputBeanBtn("Save");
        _oSaveBtn.addActionListener(this);
        add(_oSaveBtn);

        add(Filler.createHorizontalStrut(10));
        add(_oMsgStatus);
        add(_oMsgError);

        //Add the ID and Name labels
        add(Filler.createVerticalStrut(20));
        // One row of labels: the task id in column 0 and the job or app id in column 2; the job
        // name in column 4 is added only in job mode.
        Grid grid = null;
        grid = new Grid();
        add(grid);

        _oJobIdLabel = new NameValueLabel(_stAppMode + " ID: ");
        _oJobNameLabel = new NameValueLabel(_stAppMode + " Name: ");

        grid.add(0, 0, _oTaskBeanIdLabel);    // The Tasklet ID
        grid.add(1, 0, Filler.createHorizontalStrut(10));
        grid.add(2, 0, _oJobIdLabel);         // The Job ID Number
        if (!_oAppInstance.isAppMode()) {
            grid.add(3, 0, Filler.createHorizontalStrut(10));
            grid.add(4, 0, _oJobNameLabel);       // The Job Name
        }
        //Add SOATask Name/Description Input Boxes
        add(Filler.createVerticalStrut(20));

        // Row 0 holds the two tooltip labels and row 1 the name field and the description area,
        // which spans three columns so it can be wider than a single cell.
        int row = 0;
        Grid taskGrid = new Grid();
        taskGrid.add(0, row, _oTaskNameLabel);       //Create a TooltipLabel
        taskGrid.add(1, row, Filler.createHorizontalStrut(5));
        taskGrid.add(2, row, _oTaskDescLabel);       //Create a TooltipLabel
        row++;
        taskGrid.add(0, row, _oNameField);           // The name field
        taskGrid.add(1, row, Filler.createHorizontalStrut(10));
        taskGrid.add(2, row, _oDescField).setColumnSpan(3);       // The description field
        _oDescField.setRows(3);
        _oDescField.setColumns(35);
        add(taskGrid);

        // Job-only options: four titled radio boxes in one grid row, in the even columns 0, 2, 4
        // and 6 with spacers in the odd columns between them. In app mode they are never shown,
        // but generateModel still sets them from the stored task, so a save writes back the stored
        // choices.
        if (!_oAppInstance.isAppMode()) {

            add(Filler.createVerticalStrut(15));
            row = 0;
            //Add Enable/Disable Buttons, Error Dependency and Thread Join Radio Buttons
            Grid oRadioGrid = new Grid();

            //Create Enable Radio Button
            ButtonGroup group = new ButtonGroup();
            // The ButtonGroup makes each pair mutually exclusive; Enable and Stop are preselected
            // only until generateModel sets the stored values.
            group.add(_oEnableRadio);
            group.add(_oDisableRadio);
            GroupBox enableBox = new GroupBox();
            enableBox.setInsets(new Insets(5, 5));
            enableBox.setTitle("State");
            
            enableBox.add(_oEnableRadio);
            _oEnableRadio.setText("enable");
            _oEnableRadio.setSelected(true);
            
            enableBox.add(_oDisableRadio);
            _oDisableRadio.setText("disable");
            oRadioGrid.add(0, row, enableBox);
            oRadioGrid.add(1, row, Filler.createHorizontalStrut(10));

            //Create the Error Dependency Radio Buttons
            GroupBox errorDepGroupBox = new GroupBox();
            group = new ButtonGroup();
            group.add(_oStopRadio);
            group.add(_oContinueRadio);
            errorDepGroupBox.setTitle("Error Dependency");
            errorDepGroupBox.setInsets(new Insets(5, 5));
            errorDepGroupBox.add(_oStopRadio);
            _oStopRadio.setSelected(true);
            errorDepGroupBox.add(_oContinueRadio);
            oRadioGrid.add(2, row, errorDepGroupBox);
            oRadioGrid.add(3, row, Filler.createHorizontalStrut(10));

            //Create the Save InputBean/Output Radio Buttons
            group = new ButtonGroup();
            // This group has no initial selection; if none of the four is selected, saveTaskBean
            // falls through to code 4, input and output.
            group.add(_oNoSaveIORadio);
            group.add(_oOutOnlySaveIORadio);
            group.add(_oInOnlySaveIORadio);
            group.add(_oAllSaveIORadio);
  
            GroupBox saveIOGroupBox = new GroupBox();
            saveIOGroupBox.setInsets(new Insets(5, 5));
            saveIOGroupBox.setTitle("Save Input/Output JavaBean");
            saveIOGroupBox.add(_oNoSaveIORadio);
            saveIOGroupBox.add(_oOutOnlySaveIORadio);
            saveIOGroupBox.add(_oInOnlySaveIORadio);
            saveIOGroupBox.add(_oAllSaveIORadio);
            oRadioGrid.add(4, row, saveIOGroupBox);
            oRadioGrid.add(5, row, Filler.createHorizontalStrut(10));

            //Create the thread join radio buttons
            group = new ButtonGroup();
            group.add(_oThreadWaitRadio);
            group.add(_oThreadContinueRadio);

            GroupBox threadGroupBox = new GroupBox();
            threadGroupBox.setInsets(new Insets(5, 5));
            threadGroupBox.setTitle("Wait on background threads?");
            threadGroupBox.add(_oThreadWaitRadio);
            threadGroupBox.add(_oThreadContinueRadio);
            oRadioGrid.add(6, row, threadGroupBox);

            add(oRadioGrid);
        }
        //Add the endpoint list box
        add(Filler.createVerticalStrut(10));

        // The hide/show and row options are set before initialize() is called on the box.
        _oEndpointListBox.setEnableHideShowCheckBox(true);
        _oEndpointListBox.setBoxMaxRowsVisible(3);
        _oEndpointListBox.initialize();
        HorizontalPanel oEndPointHTMLPanel = new HorizontalPanel();

        // The HTML box is shown only in app mode, but the text field is loaded in generateModel
        // and saved in saveTaskBean in both modes, so in job mode the stored value is written back
        // unchanged.
        if (_oAppInstance.isAppMode()) {
            //Create the HTML Injection text box
            _oHtmlInjectTextField.setRows(3);
            _oHtmlInjectTextField.setColumns(45);

            GroupBox htmlInjectBox = new GroupBox();
            htmlInjectBox.setTitle("Inject HTML");
            htmlInjectBox.setInsets(new Insets(5, 5));

            htmlInjectBox.add(_oHtmlInjectTextField);

            oEndPointHTMLPanel.add(htmlInjectBox);
        }

        //Add the endpoint list box
        ResourceFactory oRes = ResourceFactory.getInstance();

        // The endpoint box is placed on the page only when the resource factory reports
        // availability; saveTaskBean writes endpoints only when the box reports a change.
        if (oRes.isMuleAvailable()) {
            oEndPointHTMLPanel.add(_oEndpointListBox);
        }

        add(oEndPointHTMLPanel);

        if (_oAppInstance.isAppMode()) {
            add(Filler.createVerticalStrut(5));
        }
        String stTaskBeanTypeTitle = null;

        if (_oAppInstance.isAppMode()) {
            stTaskBeanTypeTitle = SOAAPPLET + " Bundle Type: ";
        } else {
            stTaskBeanTypeTitle = SOATASKLET + " Bundle Type: ";
        }
        _oTaskBeanTypeName = new NameValueLabel(stTaskBeanTypeTitle);

        // The selector starts hidden and the type label starts visible; Change Type and reloads
        // switch between them.
        _taskTypeSelectorGrid = new Grid();     // The type selector
        add(_taskTypeSelectorGrid);
        _taskTypeSelectorGrid.setVisible(false);

        _taskTypeSelectorGrid.add(0, 0, new Label(stTaskBeanTypeTitle));
        _taskTypeSelectorGrid.add(0, 1, _oSelectType);   // The InputBean type selector

        _oSelectType.addActionListener(this);

        _taskTypeGrid = new Grid();     // The current type display
        _taskTypeGrid.setVisible(true);
        add(_taskTypeGrid);

        _taskTypeGrid.add(0, 0, _oTaskBeanTypeName); // The InputBean name
        _taskTypeGrid.add(1, 0, Filler.createHorizontalStrut(20));
        _taskTypeGrid.add(2, 0, _oMigrateTaskletTypeNameBtn).setVerticalAlignment(4);

        _oMigrateTaskletTypeNameBtn.addActionListener(this);
        _oMigrateTaskletTypeNameBtn.setMessage("Are you sure you want to change the Tasklet Bundle type? " +
                "Becareful, this could break your Tasklet if the new Tasklet is not compatible.");

        add(Filler.createVerticalStrut(15));

        // Epoch row for job mode. columnSpot places the label at column 0, a spacer at 1, the Edit
        // button at 2, a spacer at 3 and the Upload button at 4. The select field sits at (0,1)
        // under the label, and both buttons span two rows so they line up beside it.
        if (!_oAppInstance.isAppMode()) {

            //Add the past/future Epochs list
            _oEpochWidgetLayout = new Grid();
            add(_oEpochWidgetLayout);

            int columnSpot = 0;
            _oEpochWidgetLayout.add(columnSpot++, 0, new Label("List of Past/Future Versions"));

            _oEpochWidgetLayout.add(0, 1, _oSelectEpoch);   // The list of past and future versions
            _oEpochWidgetLayout.add(columnSpot++, 0, Filler.createHorizontalStrut(30));

            _oEditEpochBtn.addActionListener(this);
            Grid.Cell editEpochCell = _oEpochWidgetLayout.add(columnSpot++, 0, _oEditEpochBtn);
            editEpochCell.setRowSpan(2);
            editEpochCell.setVerticalAlignment(16);
            _oEpochWidgetLayout.add(columnSpot++, 0, Filler.createHorizontalStrut(30));
            _oUploadResourcesBtn.addActionListener(this);
            Grid.Cell uploadCell = _oEpochWidgetLayout.add(columnSpot++, 0, _oUploadResourcesBtn);
            uploadCell.setRowSpan(2);
            uploadCell.setVerticalAlignment(16);
        }
        add(Filler.createVerticalStrut(20));

        Panel oGuiCustomLabel = new Panel();
        oGuiCustomLabel.setHorizontalAlignment(4);
        if (_oAppInstance.isAppMode()) {
            oGuiCustomLabel.add(new Label("(Weblet GUI)"));
        } else {
            oGuiCustomLabel.add(new Label("(Tasklet Customizer)"));
        }
        add(oGuiCustomLabel);
        add(new Separator());
        add(Filler.createVerticalStrut(3));

        // Empty until loadCustomizer fills it in updateTaskBeanCustomizer.
        add(_oInputBeanContainer);     // The place were the custom InputBean Panel is placed.
    }

    /**
     * Hides both message boxes first, so after each click only that click's outcome is shown;
     * synchronized keeps two events on this panel from running at once.
     */
    public synchronized void actionPerformed(ActionEvent e) {

        _oMsgError.hide();
        _oMsgStatus.hide();

        if (e.getSource() == _oEditEpochBtn) {
            if (_bLoadError)
                return;
            // A window whose getWindowUsed is null has been closed, so a new EpochEditWindow is
            // built for the current task and job; a window that is still open is just brought to
            // the front.
            if ((_oEpochEditWindow == null) || (_oEpochEditWindow.getWindowUsed() == null)) {
                _oEpochEditWindow = new EpochEditWindow(_lTaskId, _lCurrentJobId, _oAppInstance, this);
                _oEpochEditWindow.initGUI();
            } else {                                                                    //The Window has already been created.
                _oEpochEditWindow.getWindowUsed().toFront();
            }

        } else if (e.getSource() == _oSaveBtn) {
            // The customizer must accept its current state before anything else runs; on false
            // nothing is written.
            if (!_oInputBeanContainer.customizerSaveState()) {
                _oMsgError.showText("Check " + _stLetMode + ": Validation error");
                return;
            }

            try {
                // AppWarningException covers the load-error and empty-name refusals, while
                // transaction and epoch errors are shown in _oMsgError inside saveTaskBean.
                saveTaskBean();
            } catch (AppWarningException e1) {
                AppLog.logMsg(_oMsgError, e1);
                return;
            }
            // saveTaskBean shows its own errors; then nothing was saved.
            if (_oMsgError.isVisible())
                return;

            // Reloads from the database so the widgets show what was stored; refreshScreen hides
            // the messages, so the status is shown after it.
            refreshScreen();

            _oMsgStatus.show();

        } else if (e.getSource() == _oBackEditJobChainBtn) {
            // Returns to the view registered as "config taskbean" without saving; edits left here
            // stay in the widgets until the next reload.
            _oAppInstance.selectView("config taskbean");

        } else if (e.getSource() == _oEnableRadio) {
            _oDisableRadio.setSelected(false);

        } else if (e.getSource() == _oDisableRadio) {
            _oEnableRadio.setSelected(false);

        } else if (e.getSource() == _oContinueRadio) {
            _oStopRadio.setSelected(false);

        } else if (e.getSource() == _oStopRadio) {
            _oContinueRadio.setSelected(false);

        } else if (e.getSource() == _oRefreshBtn) {
            // Reloading overwrites any unsaved edits with the stored values.
            refreshScreen();

        } else if (e.getSource() == _oMigrateTaskletTypeNameBtn) {
            // Swaps the type label for the selector, rebuilds the sorted list and preselects the
            // entry equal to the label text. For example, with the list ["a -- A", "b -- B"] and
            // the label "b -- B", the loop breaks with i equal to 1.
            try {
                _taskTypeGrid.setVisible(false);
                _taskTypeSelectorGrid.setVisible(true);
                generateTypeModel();
                String stTaskBeanTypeTypeVer = _oTaskBeanTypeName.getText();
                int i = 0;
                for (Iterator<String> it = _oTaskBeanDirNameList.iterator(); it.hasNext(); i++) {
                    String stType = it.next();
                    if (stType.equals(stTaskBeanTypeTypeVer))
                        break;
                }
                _oSelectType.setSelectedIndex(i);

            } catch (ServerTxException e1) {
                // A failed directory listing counts as a load error, so Save is refused until a
                // reload succeeds.
                _bLoadError = true;
                AppLog.logMsg(_oMsgError, new AppErrorException(e1.getMessage()));
            }

        } else if ((e.getSource() == _oSelectType)) {        // Switch the GUI to the selected TaskBean
            //Allow the user to select a new TaskBean for this Job

            String stTaskBeanDirName = _oTaskBeanDirNameList.get(_oSelectType.getSelectedIndex());
            // A selected entry such as "dirA -- NameA" gives "dirA" as the version passed to the
            // customizer, so the new type's editor is shown at once; the type itself is written
            // only when Save runs.
            _stBeanDirName = stTaskBeanDirName;
            int iIndex = stTaskBeanDirName.indexOf(" -- ");
            String stBeanVersion = stTaskBeanDirName.substring(0, iIndex);

            try {
                updateTaskBeanCustomizer(stBeanVersion);
            } catch (TaskBeanLoadException e1) {
                _bLoadError = true;
                AppLog.logMsg(_oMsgError, new AppErrorException(e1.getMessage()));
            }
        } else if (e.getSource() == _oUploadResourcesBtn) {
            // The upload view is created the first time and registered under this name; after
            // that, the non-null result of selectView shows the view already exists and it is
            // reused.
            String stUploadResourcePage = "upload resources";
            
            if (_oAppInstance.selectView(stUploadResourcePage) != null)
                _oAppInstance.selectView(stUploadResourcePage);
            else {
                _oAppInstance.addView(new UploadTaskletResourcesPanel(_oAppInstance, this), stUploadResourcePage);
                _oAppInstance.selectView(stUploadResourcePage);
            }
        }
    }

    /**
     * On focus, the task is reloaded only when the editor instance now points at a different job
     * or task, and unsaved edits to the same task survive a switch away and back.
     */
    public void selectionChange(boolean selected) {
        if (selected) {

            if ((_lCurrentJobId == _oAppInstance.getSelectedJob()) && (_oAppInstance.getCurrentEditTaskId() == _lTaskId)) {
                //This is the same task bean, so no need to reload the screen.
                //Make sure to show just the task bean name and not to chang the type
                _taskTypeGrid.setVisible(true);
                // Same task: values are kept, and only an unfinished type change is dropped by
                // showing the label again.
                _taskTypeSelectorGrid.setVisible(false);
            } else {
                //Load a new task bean from the Database
                _lCurrentJobId = _oAppInstance.getSelectedJob();
                // The epoch row is shown again before loading because generateModel hides it when
                // the previous task had no epoch data.
                _lTaskId = _oAppInstance.getCurrentEditTaskId();
                if (!_oAppInstance.isAppMode()) {
                    if (_oEpochWidgetLayout.isVisible() == false)
                        _oEpochWidgetLayout.setVisible(true);
                }
                try {
                    // Clearing first means a failed load leaves empty fields instead of the
                    // previous task's values; generateModel must run before the customizer load
                    // because it sets the type, bean and epoch that the load reads.
                    resetUI();
                    generateModel();
                    // Update the customizer Based on our Model
                    // _stBeanDirName has been loaded correctly by generateModel
                    updateTaskBeanCustomizer(_stBeanDirName);

                } catch (ServerTxException e) {
                    _bLoadError = true;
                    WebLog.getInstance().logError("SFB Edit: Not able to read SFB", e);
                    _oMsgError.showText("Error: Not able to read InputBean from DB");

                } catch (TaskBeanLoadException e) {
                    _bLoadError = true;
                    WebLog.getInstance().logError("SFB Edit: Not able to read InputBean", e);
                    _oMsgError.showText("Error: Not able to read InputBean");
                }
            }

            // Runs on every focus, whether or not the task was reloaded, so the endpoint box never
            // reopens in edit mode.
            _oEndpointListBox.resetUIHideState();

        } else {                         // Close EpochEdit Page on unFocus
            // Losing focus closes the epoch window, and dropping the reference makes the next Edit
            // click build a new one.
            if (_oEpochEditWindow != null) {
                _oEpochEditWindow.closeWindow();
                _oEpochEditWindow = null;
            }
        }
    }

    /**
     * Builds a TaskModelW keyed by the current job and task ids from the widget values and writes
     * it in one transaction. It refuses by exception on a load error or an empty name, and any
     * other failure is logged, shown in _oMsgError and ends the method early.
     */
    private boolean saveTaskBean() throws AppWarningException {

        boolean bRefresh = false;
        String errMsg = "Can't save changes, since the load had errors. Try refreshing the UI.";

        if (_bLoadError) {
            throw new AppWarningException(errMsg);
        }
        if (_oSelectEpoch.getModel().size() == 0) {
            bRefresh = true;
        }
        // The epoch window is closed before writing so it does not stay open over data that is
        // about to change.
        if (_oEpochEditWindow != null) {
            _oEpochEditWindow.closeWindow();
            _oEpochEditWindow = null;
        }

        // Save Our Small Model Changes in one Transaction.
        TaskBeanAccess access = new TaskBeanAccess();
        TaskModelW model = new TaskModelW(_lCurrentJobId, _lTaskId);

        // The type changes only while the selector is visible. The chosen entry such as "dirA --
        // NameA" is cut to "dirA", stored in _stBeanDirName and set as the model type, and the
        // page goes back to the type label.
        if (_taskTypeSelectorGrid.isVisible()) {
            String stTaskBeanDirName = _oTaskBeanDirNameList.get(_oSelectType.getSelectedIndex());
            _stBeanDirName = stTaskBeanDirName;
            int iIndex = stTaskBeanDirName.indexOf(" -- ");
            String stBeanVersion = stTaskBeanDirName.substring(0, iIndex);
            _stBeanDirName = stBeanVersion;
            _taskTypeSelectorGrid.setVisible(false);
            _taskTypeGrid.setVisible(true);
            model.setType(stBeanVersion);
        }

        // The name is trimmed, and a null or blank name stops the save before the transaction
        // runs.
        String stSOATaskName = _oNameField.getText();  // Get the new SOATask Name
        if (stSOATaskName != null) {
            stSOATaskName = stSOATaskName.trim();
        }
        if ((stSOATaskName == null) || (stSOATaskName.length() == 0))
            throw new AppWarningException(_stLetMode + " name required");

        model.setName(stSOATaskName);
        // The codes below match generateModel: enabled 1 and disabled 2, stop 1 and continue 2,
        // thread wait 1 and no-wait 2. A stored thread join of 0 is shown using the server default
        // and is saved back as an explicit 1 or 2.
        model.setDescription(_oDescField.getText());

        //Get the state of the current task
        if (_oEnableRadio.isSelected())
            model.setEnabled(1);
        else
            model.setEnabled(2);

        //Get the error dependency state of the current task
        if (_oContinueRadio.isSelected())
            model.setErrorDep(2);
        else
            model.setErrorDep(1);

        // I/O save codes: 1 none, 2 output only, 3 input only, and 4 input and output, which is
        // also the result when no radio is selected.
        if (_oNoSaveIORadio.isSelected())
            model.setIOSave(1);
        else if (_oOutOnlySaveIORadio.isSelected())
            model.setIOSave(2);
        else if (_oInOnlySaveIORadio.isSelected())
            model.setIOSave(3);
        else
            model.setIOSave(4);

        //Get the thread join choice
        if (_oThreadWaitRadio.isSelected())
            model.setThreadJoin(1);
        else
            model.setThreadJoin(2);

        //if endpoint list has changed
        if (_oEndpointListBox.isChange()) {
            // Endpoints are joined with a single space, the same separator generateModel passes to
            // updateModel when loading. The HTML text below is trimmed, and a null text is stored
            // as an empty string.
            model.setMuleEndpoints(_oEndpointListBox.getModelAsBlobString(" "));
        }

        //Save HTML to be injected via SOAApplet GUI
        if (_oHtmlInjectTextField.getText() == null)
            model.setHtmlInject("");
        else
            model.setHtmlInject(_oHtmlInjectTextField.getText().trim());

        Calendar calEffective = null;
        String stTaskBeanType = _stBeanDirName;
        // The bean is read from the customizer panel, which holds the user's edits.
        Object oInputBean = _oInputBeanContainer.getInputTaskBean();
        Date dtNow = null;

        // Set the Epoch dated to time entered by screen to at the least throw exception
        // if this is a bad format.
        try {
            // The bean is dated with the loaded epoch parsed back from its string form, so it is
            // saved under the epoch it was loaded from. With no epoch loaded, the current time is
            // used; a parse failure shows an error and returns before any write.
            if (_stCurrentEpoch != null) {
                dtNow = _oDateFormat.parse(_stCurrentEpoch);
            } else {
                dtNow = new Date();
            }
        } catch (ParseException e) {
            WebLog.getInstance().logError("Error: Problem saving SFB epoch", e);
            _oMsgError.showText("Error: Problem saving InputBean epoch");
            return bRefresh;
        }

        // Only a customizer that is not the GWT kind has its bean placed in the model, together
        // with the effective calendar built from that date.
        if (!_oInputBeanContainer.isGWTCustomizer()) {
            // Put the input bean in the model
            calEffective = Calendar.getInstance();
            calEffective.setTime(dtNow);
            model.setInputBean(oInputBean, calEffective);
        }

        try {
            // App mode uses the two-argument update with false, and job mode uses the one-argument
            // form.
            if (_oAppInstance.isAppMode()) {
                access.updateTaskBeanTX(model, false);
            } else {
                access.updateTaskBeanTX(model);
            }

        } catch (ServerTxException e) {
            // The visible error makes actionPerformed skip its refresh, so the user's edits stay
            // on screen.
            WebLog.getInstance().logError("Error: Not able to Save InputBean", e);
            _oMsgError.showText("Error: Problem saving InputBean");
            
            return bRefresh;
        }

        return bRefresh;
    }

    /**
     * Clears the load flag, reads the task (the third argument is false) and copies each field
     * into its widget. A class-load failure while looking up the bundle is rethrown as
     * ServerTxException, so callers handle a single type; they set _bLoadError again when anything
     * fails.
     */
    private void generateModel() throws ServerTxException {

        _bLoadError = false;
        TaskBeanAccess access = new TaskBeanAccess();

        // The ids are shown before the read, so they stay visible even when the read fails.
        _oTaskBeanIdLabel.setText(String.valueOf(_lTaskId));
        _oJobIdLabel.setText(String.valueOf(_lCurrentJobId));

        TaskModelRO taskBean = access.getTaskModel(_lCurrentJobId, _lTaskId, false);

        _oTaskNameLabel.setTooltip(taskBean.getName());
        _oTaskDescLabel.setTooltip(taskBean.getDescription());

        _oNameField.setText(taskBean.getName());   // The name of the TaskBean

        _oDescField.setText(taskBean.getDescription());

        _oJobNameLabel.setText(_oAppInstance.getSelectedJobName());

        // Only the value 1 means enabled; any other stored value selects Disable. The error
        // dependency below follows the same rule, with 1 meaning Stop.
        if (taskBean.getEnabled() == 1) {
            _oEnableRadio.setSelected(true);
            _oDisableRadio.setSelected(false);
        } else {
            _oEnableRadio.setSelected(false);
            _oDisableRadio.setSelected(true);
        }

        if (taskBean.getErrorDep() == 1) {
            _oStopRadio.setSelected(true);
            _oContinueRadio.setSelected(false);
        } else {
            _oStopRadio.setSelected(false);
            _oContinueRadio.setSelected(true);
        }

        // Values 1 to 3 select their radio, and any other value selects input and output.
        if (taskBean.getIOSave() == 1) {
            _oNoSaveIORadio.setSelected(true);
            _oOutOnlySaveIORadio.setSelected(false);
            _oInOnlySaveIORadio.setSelected(false);
            _oAllSaveIORadio.setSelected(false);
        } else if (taskBean.getIOSave() == 2) {
            _oNoSaveIORadio.setSelected(false);
            _oOutOnlySaveIORadio.setSelected(true);
            _oInOnlySaveIORadio.setSelected(false);
            _oAllSaveIORadio.setSelected(false);
        } else if (taskBean.getIOSave() == 3) {
            _oNoSaveIORadio.setSelected(false);
            _oOutOnlySaveIORadio.setSelected(false);
            _oInOnlySaveIORadio.setSelected(true);
            _oAllSaveIORadio.setSelected(false);
        } else {
            _oNoSaveIORadio.setSelected(false);
            _oOutOnlySaveIORadio.setSelected(false);
            _oInOnlySaveIORadio.setSelected(false);
            _oAllSaveIORadio.setSelected(true);
        }

        //Get the thread join choice; 0 means use the server resource default
        if (taskBean.getThreadJoin() == 0) {
            // Thread join 0 follows the server default from ResourceFactory: true selects Yes
            // (wait) and false selects No.
            ResourceFactory oResources = ResourceFactory.getInstance();

            if (oResources.getTaskBeanThreadJoin()) {
                _oThreadContinueRadio.setSelected(false);
                _oThreadWaitRadio.setSelected(true);
            } else {
                _oThreadContinueRadio.setSelected(true);
                _oThreadWaitRadio.setSelected(false);
            }

        } else if (taskBean.getThreadJoin() == 2) {
            // 2 selects No; every other non-zero value selects Yes.
            _oThreadContinueRadio.setSelected(true);
            _oThreadWaitRadio.setSelected(false);
        } else {
            _oThreadContinueRadio.setSelected(false);
            _oThreadWaitRadio.setSelected(true);
        }
        // The stored type is the key for the bundle class-loader cache, and its handler supplies
        // the bundle's name and version.
        _stBeanDirName = taskBean.getType();
        String stTaskBeanName = null;
        String stTaskBeanVersion = null;

        //Get the JavaBean name and version number
        try {
            stTaskBeanName = TBCLCache.getInstance().getHandler(_stBeanDirName).getName();
            stTaskBeanVersion = TBCLCache.getInstance().getHandler(_stBeanDirName).getVersion();

        } catch (TBClassloadException e) {
            throw new ServerTxException(e);
        }
        // Written as "type -- name", for example "dirA -- NameA", so it matches the selector
        // entries when Change Type looks up the current type.
        _oTaskBeanTypeName.setText(_stBeanDirName + " -- " + stTaskBeanName);

        // Set the current Models List of Mule Endpoints Into the ListEditorPane
        _oEndpointListBox.updateModel(taskBean.getMuleEndpoints(), " ");

        //Get the HTML to inject via SOAApplet GUI
        if (taskBean.getHtmlInject() == null)
            _oHtmlInjectTextField.setText("");
        else
            _oHtmlInjectTextField.setText(taskBean.getHtmlInject());

        // The epoch list is built only when both the epoch wrapper and the effective epoch exist;
        // otherwise the else branch clears all epoch state.
        EpochWrapper beanEpochWrapper = taskBean.getBeanEpochWrapper();

        if ((beanEpochWrapper != null) && (taskBean.getEffBeanEpoch() != null)) {
            //Get the epochs list for GUI
            ArrayList<String> calList = beanEpochWrapper.calEffList;
            _stCurrentEpoch = null;
            _dtCurrentEpoch = null;

            // Formatting the effective epoch with the storage pattern lets it be compared by
            // string with the entries of calEffList, which reformatCalendar parses with the same
            // pattern.
            _stCurrentEpoch = _oDateFormat.format(taskBean.getEffBeanEpoch().getTime());
            _dtCurrentEpoch = taskBean.getEffBeanEpoch().getTime();

            String[] epochModel = new String[calList.size()];
            String stCurrentEpoch = null;

            // Each stored epoch becomes a readable label at the same index. For example, with
            // three epochs where the second equals the current one, iDefault ends at 1 and that
            // label gets " (Current)". An entry that does not parse becomes null.
            int indexEdit = 0;
            int iDefault = 0;
            Iterator<String> it = calList.iterator();
            while (it.hasNext()) {
                final String stEpoch1 = it.next();

                if (stEpoch1.equals(_stCurrentEpoch)) {
                    //Change to a more readable format
                    stCurrentEpoch = reformatCalendar(stEpoch1);
                    stCurrentEpoch += " (Current)";
                    iDefault = indexEdit;
                } else {
                    //Change to a more readable format
                    stCurrentEpoch = reformatCalendar(stEpoch1);
                }
                epochModel[indexEdit++] = stCurrentEpoch;
            }

            DefaultSelectFieldModel epochSelectFieldModel = new DefaultSelectFieldModel(epochModel);
            _oSelectEpoch.setModel(epochSelectFieldModel);
            _oSelectEpoch.setSelectedIndex(iDefault);   // Set the default Epoch

            // The stored input bean is taken only in this branch; without epoch data the
            // customizer gets null.
            _oInputTaskBean = taskBean.getInputBean();

        } else {
            // Without epoch data the epoch row is hidden in job mode, and the epoch and bean state
            // is cleared so the customizer and the next save do not use the previous task's
            // values.
            if (!_oAppInstance.isAppMode() && _oEpochWidgetLayout.isVisible()) {
                _oEpochWidgetLayout.setVisible(false);
            }
            _stCurrentEpoch = null;
            _dtCurrentEpoch = null;
            _oInputTaskBean = null;
        }
    }

    /**
     * Empties the texts, tooltips and customizer GUI, takes the endpoint box out of edit mode,
     * sets the thread radios back to Yes and shows the type label. The other radio groups and the
     * epoch list keep their values until generateModel overwrites them.
     */
    private void resetUI() {
        _oMsgStatus.hide();
        _oMsgError.hide();

        _oTaskBeanIdLabel.setText("");
        _oJobIdLabel.setText("");
        _oNameField.setText("");
        _oDescField.setText("");
        _oJobNameLabel.setText("");
        _oTaskNameLabel.setTooltip("");
        _oTaskDescLabel.setTooltip("");
        _oTaskBeanTypeName.setText("");  // The name and version of the TaskBean
        _oHtmlInjectTextField.setText("");
        _oInputBeanContainer.clearGui();  // Clean out old Input Bean GUI
        _oEndpointListBox.resetUIHideState();  // Make sure we are not in edit mode.

        _oThreadContinueRadio.setSelected(false);
        _oThreadWaitRadio.setSelected(true);

        _taskTypeGrid.setVisible(true);
        _taskTypeSelectorGrid.setVisible(false);
    }

    /**
     * Loads the bean editor for the given bundle type in DESIGN mode, passing the current input
     * bean, the job's persistent directory, the ids, the epoch date and the mode. It reads state
     * set by generateModel, so it must run after it. mkdir creates only the last level of the
     * directory, and its result is not checked.
     */
    private void updateTaskBeanCustomizer(String _stBeanVersion) throws TaskBeanLoadException {

        // This section is for the InputBean Cusomizer Screen
        File taskBeanPersistentDir = EJobServerProxy.getInstance().getTaskBeanPersistentDir(_lCurrentJobId);

        if (!taskBeanPersistentDir.exists()) {
            taskBeanPersistentDir.mkdir();
        }
        _oInputBeanContainer.loadCustomizer(_stBeanVersion, _oInputTaskBean, taskBeanPersistentDir, Weblet.Mode.DESIGN, _lCurrentJobId, _lTaskId, _dtCurrentEpoch, _oAppInstance.isAppMode());

    }

    /**
     * Converts an epoch string from the storage pattern to the display pattern; a parse failure is
     * swallowed and null is returned.
     */
    private String reformatCalendar(String stEpoch1) {
        String stCurrentEpoch = null;
        try {
            stCurrentEpoch = _oDisplayDateFormat.format(_oDateFormat.parse(stEpoch1));
        } catch (ParseException e) {
        }
        return stCurrentEpoch;
    }

    /**
     * Reloads the current task and its customizer with the same steps as selectionChange, but
     * without resetUI, so each field keeps its old value until generateModel overwrites it.
     * Failures set _bLoadError and show a message instead of throwing.
     */
    public void refreshScreen() {
        _oMsgStatus.hide();
        _oMsgError.hide();
        _taskTypeGrid.setVisible(true);
        _taskTypeSelectorGrid.setVisible(false);

        try {
            generateModel();
            updateTaskBeanCustomizer(_stBeanDirName);

        } catch (ServerTxException e) {
            _bLoadError = true;
            WebLog.getInstance().logError("SFB Edit: Not able to read SFB", e);
            _oMsgError.showText("Error: Not able to read from DB");

        } catch (TaskBeanLoadException e) {
            _bLoadError = true;
            WebLog.getInstance().logError("SFB Edit: Not able to read SFB InputBean", e);
            _oMsgError.showText("Error: Not able to read InputBean");
        }
    }

    /**
     * Replaces the list with the bundle directories of the kind matching the mode (APPLET in app
     * mode, TASKLET otherwise) and sorts them in natural string order. The select model is then
     * built from that same sorted array, so index i in the selector is entry i in the list; for
     * example, ["b -- B", "a -- A"] becomes ["a -- A", "b -- B"] in both.
     */
    private void generateTypeModel() throws ServerTxException {
        _oTaskBeanDirNameList.clear();
        TaskBeanAccess access = new TaskBeanAccess();
        TaskBeanAccess.SFB_TYPE locatorType = TaskBeanAccess.SFB_TYPE.TASKLET;
        if (_oAppInstance.isAppMode())
            locatorType = TaskBeanAccess.SFB_TYPE.APPLET;
        _oTaskBeanDirNameList = access.getTaskBeanJarDirs(locatorType);
      
        Collections.sort(_oTaskBeanDirNameList);
        Object[] choices = _oTaskBeanDirNameList.toArray();
        _oSelectTypeModel = new DefaultSelectFieldModel(choices);
        _oSelectType.setModel(_oSelectTypeModel);
    }

}
