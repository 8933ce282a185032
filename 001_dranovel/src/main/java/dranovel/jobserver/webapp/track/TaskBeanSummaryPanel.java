/*
 * Builds a tracking panel for one job run, listing each tasklet with its timing, state, exit
 * condition, error and warning flags, log and viewer buttons, and custom status code and message.
 * The run and job ids come from a shared ReportingAdapter; the constructor, refreshUI and
 * selectionChange each clear the task list container and rebuild it through generateTaskListGrid.
 * That method loads status models through LogAccess and, when none exist, falls back to the Mesos
 * command script loaded through DomainProcAccess. Viewer buttons call back into actionPerformed,
 * which copies the row's task identity into the adapter before asking it to open the matching
 * view.
 */
package dranovel.jobserver.webapp.track;

import echopoint.PushButton;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

import nextapp.echo.Color;
import nextapp.echo.Component;
import nextapp.echo.Container;
import nextapp.echo.Filler;
import nextapp.echo.Font;
import nextapp.echo.Grid;
import nextapp.echo.Insets;
import nextapp.echo.Label;
import nextapp.echo.Panel;
import nextapp.echo.TextArea;
import nextapp.echo.event.ActionEvent;
import nextapp.echo.event.ActionListener;

import dranovel.jobserver.access.DomainProcAccess;
import dranovel.jobserver.access.LogAccess;
import dranovel.jobserver.access.ServerTxException;
import dranovel.jobserver.core.view.OpStatusModel;
import dranovel.jobserver.mesos.MesosJobRunInfo;
import dranovel.jobserver.util.ResourceFactory;
import dranovel.jobserver.util.TBCLCache;
import dranovel.jobserver.util.TBClassloadException;
import dranovel.jobserver.webapp.common.AppLog;
import dranovel.jobserver.webapp.common.LookFeel;
import dranovel.jobserver.webapp.common.NameValueLabel;
import dranovel.wgf.base.AuthInstance;
import dranovel.wgf.base.HelpPanel;
import dranovel.wgf.base.LabelWrapper;
import dranovel.wgf.base.LinkButton;
import dranovel.wgf.base.MoreToolTipLabel;
import dranovel.wgf.base.SelectableViewListener;
import dranovel.wgf.base.ToolTipLabel;

/**
 * Shows the tasklets executed in a job run: task status, exit condition, error and warning
 * summary, log and viewer buttons, custom status code and status message. When no tasklets
 * have run, the Mesos command script of the run is shown if present.
 */
public class TaskBeanSummaryPanel extends Panel implements ActionListener, SelectableViewListener {
  /**
   * Row backgrounds alternate between these two colors, starting with the even color on the first
   * task row.
   */
  private static final Color _oOddColor = LookFeel.ODD_COLOR;
  private static final Color _oEvenColor = LookFeel.EVEN_COLOR;
  private static final Font TITLE_FONT = new Font(Font.ARIAL, 1, 14);
  /**
   * Formats start and exit times as abbreviated month, day, four-digit year and 12-hour time with
   * an AM/PM marker; each panel holds its own formatter instance.
   */
  private SimpleDateFormat _oDateFormat = new SimpleDateFormat("MMM d, yyyy hh:mm:ss a");
  /**
   * Stays hidden until a load fails; AppLog.logMsg receives it with the failure, and
   * actionPerformed and selectionChange hide it again before new work.
   */
  private Label _oErrorMsg = new Label();
  /**
   * Holds only the rebuilt task content, so clearing it on refresh leaves the help, title and
   * buttons in place.
   */
  private Container _oTaskListContainer = null;

  /**
   * Shared with the rest of the tracking UI; it supplies the run, job and server state, and
   * receives the selected task identity and close requests.
   */
  private ReportingAdapter _oAdapter = null;
  /**
   * Both ids stay at -1 only until the constructor copies them from the adapter; selectionChange
   * copies them again.
   */
  private long _lCurrentRunId = -1;
  private long _lCurrentJobId = -1;
  private AuthInstance _oAppInstance = null;
  private boolean _bDirty = false;

  /**
   * Only the two-argument constructor yields a working panel, because every method dereferences
   * the adapter.
   */
  @SuppressWarnings("unused")
  private TaskBeanSummaryPanel() {
  }

  /** CTOR */
  public TaskBeanSummaryPanel(ReportingAdapter oAdapter, AuthInstance oAppInstance) {
    // The adapter must be non-null: its ids are read right away and the first grid build runs
    // before the constructor returns.
    _oAppInstance = oAppInstance;
    _oAdapter = oAdapter;
    _lCurrentRunId = _oAdapter.getRunId();
    _lCurrentJobId = _oAdapter.getJobId();

    _oErrorMsg.setForeground(Color.RED);
    _oErrorMsg.setVisible(false);

    // first line is the help description area
    HelpPanel oHelp = new HelpPanel("help-docs/jobTrackerDetails-help.html", 580, 570);
    this.add(oHelp);

    // title line
    Panel oPanTitleLine = new Panel();
    oPanTitleLine.setHorizontalAlignment(4);
    Label oLab = new Label("Summary of Executed Tasklets");
    oLab.setFont(TITLE_FONT);
    oPanTitleLine.add(oLab);
    this.add(oPanTitleLine);
    this.add(Filler.createVerticalStrut(2));

    // Run details
    _oTaskListContainer = new Container();
    this.add(_oTaskListContainer);

    // buttons
    PushButton oBut = new PushButton("Refresh");
    oBut.setActionCommand("task_refresh");
    oBut.addActionListener(this);
    PushButton oClose = new PushButton("Close");
    oClose.setActionCommand("task_close");
    oClose.addActionListener(this);
    this.add(Filler.createVerticalStrut(20));
    this.add(oClose);
    this.add(Filler.createHorizontalStrut(5));
    this.add(oBut);
    this.add(Filler.createHorizontalStrut(5));
    this.add(_oErrorMsg);

    // generate the task list to view by run details
    try {
      // A database failure here does not stop construction; the panel still shows with its
      // buttons, and the error is passed to the error label.
      generateTaskListGrid();
    } catch (ServerTxException oSVE) {
      AppLog.logMsg("Not able to get records from database", _oErrorMsg, oSVE);
    }
  }

  /** Do following on action of button */
  public synchronized void actionPerformed(ActionEvent oAE) {
    // Any earlier error is cleared first, so a message shown afterwards belongs to this action.
    if (_oErrorMsg.isVisible())
      _oErrorMsg.setVisible(false);
    // Row buttons are recognized by their class rather than by action command; Refresh and Close
    // are matched by command string only when the source is not a ViewButton.
    if (oAE.getSource() instanceof ViewButton) {
      ViewButton oView = (ViewButton) oAE.getSource();
      // 3 = log, 6 = input viewer, 5 = output viewer, 7 = runtime viewer
      if (oView.getPopWindowType() == 3) {
        // Each branch sets the task id, bean name and tasklet name on the adapter before its
        // select call, so the adapter carries this row's identity when the view is opened.
        _oAdapter.setTaskId(oView.getId());
        _oAdapter.setBeanName(oView.getBeanName());
        _oAdapter.setTaskletName(oView.getTaskletName());
        _oAdapter.selectViewTaskBeanLog();
      } else if (oView.getPopWindowType() == 6) {
        _oAdapter.setTaskId(oView.getId());
        _oAdapter.setBeanName(oView.getBeanName());
        _oAdapter.setTaskletName(oView.getTaskletName());
        _oAdapter.selectViewInputViewer();
      } else if (oView.getPopWindowType() == 5) {
        _oAdapter.setTaskId(oView.getId());
        _oAdapter.setBeanName(oView.getBeanName());
        _oAdapter.setTaskletName(oView.getTaskletName());
        _oAdapter.selectViewOutputViewer();
      } else if (oView.getPopWindowType() == 7) {
        _oAdapter.setTaskId(oView.getId());
        _oAdapter.setBeanName(oView.getBeanName());
        _oAdapter.setTaskletName(oView.getTaskletName());
        _oAdapter.selectViewRuntimeViewer();
      }
    }
    else if (oAE.getActionCommand().equals("task_refresh")) {
      refreshUI();
    } else if (oAE.getActionCommand().equals("task_close")) {
      _oAdapter.closeWindow();
    }
  }

  /** Refresh the table with the latest status information */
  public void refreshUI() {
    // Without this removeAll, each refresh would append another grid below the previous one.
    _oTaskListContainer.removeAll();
    // generate the task list to view by run details
    try {
      generateTaskListGrid();
    } catch (ServerTxException oSVE) {
      AppLog.logMsg("Not able to get records from database", _oErrorMsg, oSVE);
    }
  }

  /**
   * Marks this panel as needing a reload.
   */
  public void setDirty() {
    _bDirty = true;
  }

  /** Change the selection on this task view */
  public void selectionChange(boolean selected) {
    // selectionChange always rebuilds, whether or not the adapter's run id has changed.
    _bDirty = true;

    if (_lCurrentRunId == _oAdapter.getRunId()) {
    }

    if (_oErrorMsg.isVisible())
      _oErrorMsg.setVisible(false);

    // The adapter may now point to another run, so both ids are read again before the grid is
    // rebuilt.
    _lCurrentRunId = _oAdapter.getRunId();
    _lCurrentJobId = _oAdapter.getJobId();
    _oTaskListContainer.removeAll();

    // generate the task list to view by run details
    try {
      generateTaskListGrid();
    } catch (ServerTxException oSVE) {
      AppLog.logMsg("Not able to get records from database", _oErrorMsg, oSVE);
    }
  }

  /**
   * This will generate the grid that views the job info
   */
  private void generateTaskListGrid() throws ServerTxException {
    List oModels = null;

    // get all the taskbeans
    oModels = generateOpStatusModelForRun(_lCurrentRunId, _lCurrentJobId);

    // An empty or null model list ends the method early; the grid and its headers are never
    // created.
    if (oModels == null || oModels.size() == 0) {
      _oTaskListContainer.add(Filler.createVerticalStrut(30));
      _oTaskListContainer.add(Filler.createHorizontalStrut(90));
      MesosJobRunInfo oMesosJobRunInfoCmd = getMesosCmdScript(_lCurrentRunId);
      // With no Mesos run info, a plain notice is shown; otherwise the executor script appears in
      // a two-row grid below its caption.
      if (oMesosJobRunInfoCmd == null) {
        Label oNoTaskletsLabel = new Label("(No Tasklets Have Executed)");
        oNoTaskletsLabel.setForeground(Color.BLUE);
        _oTaskListContainer.add(oNoTaskletsLabel);
      } else {
        Grid oCmdExecGrid = new Grid();
        _oTaskListContainer.add(oCmdExecGrid);
        
        Label oCmdExecLabel0 = new Label(" Mesos Command Script:");
        oCmdExecLabel0.setForeground(Color.DARKGRAY);
        oCmdExecGrid.add(0, 0, oCmdExecLabel0);

        // read only display of the script
        TextArea oCmdExecTextArea = new TextArea( 70, 5);
        oCmdExecTextArea.setEditable(false);
        oCmdExecTextArea.setEnabled(false);
        oCmdExecTextArea.setForeground(Color.DARKGRAY);
        oCmdExecTextArea.setText(oMesosJobRunInfoCmd.getMesosCmdExecutorScript());
        oCmdExecGrid.add(0, 1, oCmdExecTextArea);
      }
      
      return;
    } else {
      _oTaskListContainer.add(Filler.createVerticalStrut(10));
    }

    // The grid is added to the container only at the very end. If a viewer class lookup throws
    // partway through, the half-built grid is discarded, and the container keeps only the 10-pixel
    // strut.
    Grid oGrid = new Grid();
    oGrid.setBorderSize(1);
    oGrid.setCellMargin(5);
    oGrid.setWidthUnits(2);
    oGrid.setWidth(100);

    int iRow = 0;
    int iCol = 0;
    // ************** display table header "Tasks Executed"
    Grid oDetailRunInfo = null;
    NameValueLabel oTaskId = null;
    NameValueLabel oName = null;
    Grid.Cell oE = null;
    Grid.Cell oHeaderCell;
    Grid.Cell oButton;
    boolean bEvenColorSet = true;
    Color oColorSet = null;
    Grid.Cell oTaskIdCell;
    Grid.Cell oTaskNameCell;
    Grid.Cell oEnterTimeCell;
    Grid.Cell oExitTimeCell;
    String stExitMsg = null;
    Grid.Cell oStatusCell;
    Grid.Cell oUserExitCodeCell;
    Grid.Cell oUserExitMsgCell;
    Grid.Cell oErrorCell;
    Grid.Cell oWarningCell;

    oDetailRunInfo = new Grid();
    oTaskId = new NameValueLabel("Run ID:", String.valueOf(_oAdapter.getRunId()));
    oName = new NameValueLabel("Job Name:", String.valueOf(_oAdapter.getJobName()));
    oDetailRunInfo.add(0, 0, oTaskId);
    oDetailRunInfo.add(1, 0, Filler.createHorizontalStrut(5));
    oDetailRunInfo.add(2, 0, oName);

    oE = oGrid.add(iCol, iRow, oDetailRunInfo );
    // The span must match the header count: 9 fixed columns up to Logs, plus Runtime Viewer,
    // Status Code and Status Msg, makes 12. The two extra viewer columns under
    // isNorteraViewerPre260Enabled make 14.
    oE.setColumnSpan(ResourceFactory.getInstance().isNorteraViewerPre260Enabled() ? 14 : 12);
    oE.setInsets(new Insets(0,4));
    // Row 0 holds the run id and job name, row 1 the headers, and task rows start at row 2.
    iRow++;
    
    oHeaderCell = oGrid.add(iCol++, iRow, new Label("TaskID"));
    oHeaderCell.setHorizontalAlignment(4);
    oHeaderCell.setBackground(LookFeel.TABLE_HEADER_COLOR);
    oHeaderCell.setFont(LookFeel.TABLE_HEADER_FONT);
    oHeaderCell = oGrid.add(iCol++, iRow, new Label("Name"));
    oHeaderCell.setHorizontalAlignment(4);
    oHeaderCell.setBackground(LookFeel.TABLE_HEADER_COLOR);
    oHeaderCell.setFont(LookFeel.TABLE_HEADER_FONT);
    oHeaderCell = oGrid.add(iCol++, iRow, new Label("Started"));
    oHeaderCell.setHorizontalAlignment(4);
    oHeaderCell.setBackground(LookFeel.TABLE_HEADER_COLOR);
    oHeaderCell.setFont(LookFeel.TABLE_HEADER_FONT);
    oHeaderCell = oGrid.add(iCol++, iRow, new Label("Completed"));
    oHeaderCell.setHorizontalAlignment(4);
    oHeaderCell.setBackground(LookFeel.TABLE_HEADER_COLOR);
    oHeaderCell.setFont(LookFeel.TABLE_HEADER_FONT);
    oHeaderCell = oGrid.add(iCol++, iRow, new Label("State"));
    oHeaderCell.setHorizontalAlignment(4);
    oHeaderCell.setBackground(LookFeel.TABLE_HEADER_COLOR);
    oHeaderCell.setFont(LookFeel.TABLE_HEADER_FONT);
    oHeaderCell = oGrid.add(iCol++, iRow, new Label("Exit Condition"  ) );
    oHeaderCell.setHorizontalAlignment(4);
    oHeaderCell.setBackground(LookFeel.TABLE_HEADER_COLOR);
    oHeaderCell.setFont(LookFeel.TABLE_HEADER_FONT);
    oHeaderCell = oGrid.add(iCol++, iRow, new Label("Error") );
    oHeaderCell.setHorizontalAlignment(4);
    oHeaderCell.setBackground(LookFeel.TABLE_HEADER_COLOR);
    oHeaderCell.setFont(LookFeel.TABLE_HEADER_FONT);
    oHeaderCell = oGrid.add(iCol++, iRow, new Label("Warn") );
    oHeaderCell.setHorizontalAlignment(4);
    oHeaderCell.setBackground(LookFeel.TABLE_HEADER_COLOR);    
    oHeaderCell.setFont(LookFeel.TABLE_HEADER_FONT);

    ToolTipLabel oHeaderToolTip = new ToolTipLabel("Logs", "View Tasklet runtime logging details");
    oHeaderCell = oGrid.add(iCol++, iRow, oHeaderToolTip );
    oHeaderCell.setHorizontalAlignment(4);
    oHeaderCell.setBackground(LookFeel.TABLE_HEADER_COLOR);    
    oHeaderCell.setFont(LookFeel.TABLE_HEADER_FONT);  

    // This flag is read again for each task row, so headers and row cells stay aligned only while
    // it does not change during one build.
    if (ResourceFactory.getInstance().isNorteraViewerPre260Enabled() == true ) {	    
    	ToolTipLabel oHeaderInputViewer = new ToolTipLabel("Input Viewer", "Custom GUI for viewing input JavaBean of Tasklet");
    	oHeaderCell = oGrid.add(iCol++, iRow, oHeaderInputViewer );
    	oHeaderCell.setHorizontalAlignment(4);
    	oHeaderCell.setBackground(LookFeel.TABLE_HEADER_COLOR);    
    	oHeaderCell.setFont(LookFeel.TABLE_HEADER_FONT);
    
    	ToolTipLabel oHeaderOutputViewer = new ToolTipLabel("Output Viewer", "Custom GUI for viewing output JavaBean results of Tasklet and monitoring of runtime status of Tasklet");
    	oHeaderCell = oGrid.add(iCol++, iRow, oHeaderOutputViewer );
    	oHeaderCell.setHorizontalAlignment(4);
    	oHeaderCell.setBackground(LookFeel.TABLE_HEADER_COLOR);    
    	oHeaderCell.setFont(LookFeel.TABLE_HEADER_FONT);
    }
    
    ToolTipLabel oHeaderRuntimeViewer = new ToolTipLabel("Runtime Viewer", "Custom GUI for viewing runtime input/output status of Tasklet");
    oHeaderCell = oGrid.add(iCol++, iRow, oHeaderRuntimeViewer );
    oHeaderCell.setHorizontalAlignment(4);
    oHeaderCell.setBackground(LookFeel.TABLE_HEADER_COLOR);    
    oHeaderCell.setFont(LookFeel.TABLE_HEADER_FONT);
    
    ToolTipLabel oCustomStatusCode = new ToolTipLabel("Status Code", "Custom status code defined by Tasklet");
    oHeaderCell = oGrid.add(iCol++, iRow, oCustomStatusCode );
    oHeaderCell.setHorizontalAlignment(4);
    oHeaderCell.setBackground(LookFeel.TABLE_HEADER_COLOR);    
    oHeaderCell.setFont(LookFeel.TABLE_HEADER_FONT);
    
    ToolTipLabel oCustomStatusMsg = new ToolTipLabel("Status Msg", "Custom status message defined by Tasklet");
    oHeaderCell = oGrid.add(iCol++, iRow, oCustomStatusMsg );
    oHeaderCell.setHorizontalAlignment(4);
    oHeaderCell.setBackground(LookFeel.TABLE_HEADER_COLOR);    
    oHeaderCell.setFont(LookFeel.TABLE_HEADER_FONT);    

    iRow++;

    int iIndex = 0;
    // *********** display the list of task beans and their detail on following row;
    Component oText = null;
    Component oExitStatus = null;

    ResourceFactory oResources = ResourceFactory.getInstance();
    
    // Every model becomes one grid row. iIndex restarts at 0 per row and counts up through each
    // cell in header order, so every branch below must add exactly one cell per column.
    Iterator oIter = oModels.iterator();
    while (oIter.hasNext()) {
      OpStatusModel oModel = (OpStatusModel) oIter.next();

      if (bEvenColorSet) {
        oColorSet = _oEvenColor;
        bEvenColorSet = false;
      } else {
        oColorSet = _oOddColor;
        bEvenColorSet = true;
      }

      iIndex = 0;
      // The task id is shown with a trailing "..", and the tooltip gives the type version; id 42
      // displays as "42..".
      oText = LabelWrapper.createTipLabel(String.valueOf(oModel.lIdOp) + "..",  "Type:" + oModel.stVersion);
      oTaskIdCell = oGrid.add(iIndex++, iRow, oText );
      oTaskIdCell.setBackground(oColorSet);
      oTaskIdCell.setHorizontalAlignment(4);
      oTaskNameCell = oGrid.add(iIndex++, iRow, LabelWrapper.createTipLabel(oModel.stTaskName, 22) );
      oTaskNameCell.setBackground(oColorSet);
      oTaskNameCell.setHorizontalAlignment(4);
      oEnterTimeCell = oGrid.add(iIndex++, iRow, new Label( _oDateFormat.format(oModel.dtEnter) ) );
      oEnterTimeCell.setBackground(oColorSet);
      oEnterTimeCell.setHorizontalAlignment(4);
      // no exit time while the task has not finished
      if (oModel.dtExit == null) {
        oExitTimeCell =
          oGrid.add(iIndex++, iRow, new Label( "NA"));
      } else {
        oExitTimeCell =
          oGrid.add(iIndex++, iRow,
            new Label( _oDateFormat.format(oModel.dtExit)));
      }
      oExitTimeCell.setBackground(oColorSet);
      oExitTimeCell.setHorizontalAlignment(4);

      // map the exit status to display text; an initial status counts as
      // running only while the server runs
      boolean bRunning = false;

      // Status 0 depends on the server: it reads "running" (green) while the server runs and
      // "terminated" (red) otherwise. Statuses 4, 6 and 7 also read "terminated", and unknown
      // values show "NA".
      switch (oModel.iExitStatus) {
        case 0:
          if (_oAdapter.isServerRunning()) {
            stExitMsg = "running";
            bRunning = true;
          } else {
            stExitMsg = "terminated";
          }
          break;
        case 1:
          stExitMsg = "completed";
          break;
        case 2:
          stExitMsg = "failure";
          break;
        case 3:
          stExitMsg = "disabled";
          break;
        case 4:
          stExitMsg = "terminated";
          break;
        case 5:
          stExitMsg = "pending approval";
          break;
        case 6:
          stExitMsg = "terminated";
          break;
        case 7:
          stExitMsg = "terminated";
          break;
        default:
          stExitMsg = "NA";
      }
      // The copied check comes first, so a row that is both copied and a retry gets the "**.."
      // suffix and the copy tooltip, not the single "*".
      if (oModel.isCopiedFromParentForReporting()) {
        oExitStatus = LabelWrapper.createTipLabel(stExitMsg + "**..", "Copied Tasklet state from previously completed Tasklet execution - Tasklet copied and not run during this job retry attempt" );
      } else {
        if (oModel.isPreviouslyRunBeforeAndToBeTriedAgain()) {
          oExitStatus = LabelWrapper.createTipLabel(stExitMsg + "*..", "Tasklet is a retry");
        } else { 
          oExitStatus = new Label(stExitMsg);
        }
      }
      
      // Red marks statuses 2, 4, 6 and 7, plus status 0 when the server is down; each of these
      // shows as "failure" or "terminated".
      if (oModel.iExitStatus == 4 || oModel.iExitStatus == 7
          || oModel.iExitStatus == 6 || 
             (oModel.iExitStatus == 0 && !_oAdapter.isServerRunning())
             || oModel.iExitStatus == 2
             ) {
        oExitStatus.setForeground(Color.RED);
      }
      oStatusCell = oGrid.add( iIndex++, iRow, oExitStatus);
      
      // The green for a running task is set on the cell, while the red for failures was set on the
      // label itself.
      if (bRunning) {
      	oStatusCell.setForeground(LookFeel.DARK_GREEN);
      }
      oStatusCell.setBackground(oColorSet);
      oStatusCell.setHorizontalAlignment(4);

      // This switch reuses stExitMsg, which now holds the exit-reason text written into the Exit
      // Condition column.
      switch (oModel.iExitReason) {
        case 0:
          stExitMsg = "NA";
          break;
        case 1:
          stExitMsg = "normal";
          break;
        case 2:
          stExitMsg = "exit request";
          break;
        case 3:
          stExitMsg = "continue on failure";
          break;
        case 4:
          stExitMsg = "exit on failure";
          break;
        case 5:
          stExitMsg = "exit on internal error";
          break;
        case 6:
          stExitMsg = "killed";
          break;
        case 7:
          stExitMsg = "system shutdown";
          break;
      }
      
      // exit condition, with the failure message when present
      Grid.Cell oFail;
      // A failure message made only of whitespace counts as absent, so the plain label is used.
      if (oModel.stFailMsg != null && oModel.stFailMsg.trim().length() != 0) {
        MoreToolTipLabel oNameValueLabel = new MoreToolTipLabel( stExitMsg, oModel.stFailMsg);
        oFail = oGrid.add(iIndex++, iRow, oNameValueLabel);
      } else {
        oFail = oGrid.add( iIndex++, iRow, new Label( stExitMsg ) );
      }
      
      oFail.setBackground(oColorSet);
      oFail.setHorizontalAlignment(4);
      
      // The Error and Warn columns show a single "X" in red or orange when the flag is set, and
      // stay empty otherwise.
      String stExitCodeMsg = "";
      if (oModel.bError)
        stExitCodeMsg = "X";

      oErrorCell = oGrid.add( iIndex++, iRow, new Label(stExitCodeMsg) );
      oErrorCell.setBackground(oColorSet);
      oErrorCell.setHorizontalAlignment(4);
      
      if (oModel.bError ) {
        oErrorCell.setForeground(Color.RED);
      }
      
      stExitCodeMsg = "";
      if (oModel.bWarn)
        stExitCodeMsg = "X";

      oWarningCell = oGrid.add( iIndex++, iRow, new Label(stExitCodeMsg));
      oWarningCell.setBackground(oColorSet);
      oWarningCell.setHorizontalAlignment(4);
      if (oModel.bWarn )
        oWarningCell.setForeground(Color.ORANGE);

      // log button, not for disabled tasklets
      if (oModel.iExitStatus != 3) {
        ViewButton oVB =
          new ViewButton( oModel.lIdOp, oModel.lIdJob, 3, this);
        oVB.setTaskletName(oModel.stTaskName);
        oButton = oGrid.add(iIndex++, iRow, oVB);
      } else
        oButton = oGrid.add(iIndex++, iRow, new Label(""));

      oButton.setBackground(oColorSet);
      oButton.setHorizontalAlignment(4);


      if (ResourceFactory.getInstance().isNorteraViewerPre260Enabled() == true ) {
        
        String outputViewer = null;
        try {
      	  // The handler is looked up by the row's stVersion. A class-load failure is rethrown as
      	  // ServerTxException, which ends the build and reaches the caller's error handling.
      	  outputViewer = TBCLCache.getInstance().getHandler(oModel.stVersion).getOutputViewerClass();
        } catch (TBClassloadException oClassEx) {
      	  throw new ServerTxException(oClassEx);
        }
        String inputViewer = null;
        try {
      	  inputViewer = TBCLCache.getInstance().getHandler(oModel.stVersion).getInputViewerClass();
        } catch (TBClassloadException oClassEx) {
      	  throw new ServerTxException(oClassEx);
        }
        
        // no inputs, nor outputs for disabled op status models (skipped)
        // input viewer shown only when the input is saved
        if ((oModel.iIOSave == 3 || oModel.iIOSave == 4) &&
                inputViewer != null && inputViewer.trim().length() > 0
                && oModel.iExitStatus != 3) {
          ViewButton oVB =
            new ViewButton(oModel.stVersion, oModel.lIdOp, oModel.lIdJob,
                    6, this);
          oVB.setTaskletName(oModel.stTaskName);
          oButton = oGrid.add(iIndex++, iRow, oVB);
        } else
          oButton = oGrid.add(iIndex++, iRow, new Label(""));

        oButton.setBackground(oColorSet);
        oButton.setHorizontalAlignment(4);
        // output viewer shown only when the output is saved
        if ((oModel.iIOSave == 2 ||oModel.iIOSave == 4) &&
                   outputViewer != null && outputViewer.trim().length() > 0
                   && oModel.iExitStatus != 3) {
          ViewButton oVB =
            new ViewButton(oModel.stVersion, oModel.lIdOp, oModel.lIdJob,
                    5, this);
          oVB.setTaskletName(oModel.stTaskName);
          oButton = oGrid.add(iIndex++, iRow, oVB);
        } else
          oButton = oGrid.add(iIndex++, iRow, new Label(""));

        oButton.setBackground(oColorSet);
        oButton.setHorizontalAlignment(4);
      }
      
      // runtime viewer button if the tasklet defines one
      String runtimeViewer = null;
      try {
      	// The runtime viewer lookup runs for every row whatever the pre-260 flag, so a class-load
      	// failure here aborts the whole grid.
      	runtimeViewer = TBCLCache.getInstance().getHandler(oModel.stVersion).getRuntimeViewerClass();
      } catch (TBClassloadException oClassEx) {
      	throw new ServerTxException(oClassEx);
      }
      if (runtimeViewer != null && runtimeViewer.trim().length() > 0 && oModel.iExitStatus != 3) {
        ViewButton oVB =
          new ViewButton(oModel.stVersion, oModel.lIdOp, oModel.lIdJob, 7, this);
        oVB.setTaskletName(oModel.stTaskName);
        oButton = oGrid.add(iIndex++, iRow, oVB);
      } else {
        oButton = oGrid.add(iIndex++, iRow, new Label( "" ) );
      }

      oButton.setBackground(oColorSet);
      oButton.setHorizontalAlignment(4);

      
      // no custom exit status code defined? 
      if (oModel.iUserExitStatus != null) {
        oUserExitCodeCell = oGrid.add( iIndex++, iRow, new Label( oModel.iUserExitStatus.toString() ) );
      } else {
        oUserExitCodeCell = oGrid.add( iIndex++, iRow, new Label( "" ) );
      }

      oUserExitCodeCell.setBackground(oColorSet);
      oUserExitCodeCell.setHorizontalAlignment(4);

      // no custom exit message defined?
      if (oModel.stUserExitMsg != null) {          
        String stModMsg = oModel.stUserExitMsg;
        // a message of the form [url|text] is shown as a link
        if (stModMsg.startsWith("[http://") || stModMsg.startsWith("[https://")) {
      	  int indEndBracket = stModMsg.indexOf(']');
      	  if (indEndBracket != -1) {
      		  String stLink = stModMsg.substring(1, indEndBracket);
      		  String stReadableLinkText = "details";
      		  int indPipe = stLink.indexOf('|');
      		  if (indPipe != -1) {
      			  stReadableLinkText = stLink.substring(indPipe+1, stLink.length()).trim();
      			  stLink = stLink.substring(0, indPipe);
      		  }
      		  LinkButton oLinkButton = new LinkButton(stReadableLinkText, stLink);
                // Sets the link button's width and height to 900 and 650, and turns off line
                // wrapping in its cell.
                oLinkButton.setWidth(900);
                oLinkButton.setHeight(650);  
                oLinkButton.setForeground(Color.BLUE);  
                oUserExitMsgCell = oGrid.add( iIndex++, iRow, oLinkButton);
                oUserExitMsgCell.setLineWrap(false);  
      	  } else {        		  
      		  // A bracketed link with no closing "]" falls back to the same tooltip label used for
      		  // ordinary messages.
      		  oUserExitMsgCell = oGrid.add( iIndex++, iRow, LabelWrapper.createTipLabel(oModel.stUserExitMsg, oResources.getCustomStatusMsgMaxTip()) );
      	  }
        } else {
          oUserExitMsgCell = oGrid.add( iIndex++, iRow, LabelWrapper.createTipLabel(oModel.stUserExitMsg, oResources.getCustomStatusMsgMaxTip()) );
        }
      } else {
        oUserExitMsgCell = oGrid.add( iIndex++, iRow, new Label( "" ) );
      }

      oUserExitMsgCell.setBackground(oColorSet);
      oUserExitMsgCell.setHorizontalAlignment(4);

      iRow++;
    } // end while
    // The finished grid is added only after every row has been built.
    _oTaskListContainer.add(oGrid);
  }

  /** do the backend server get the list of taskbeans on this job run instance */
  private List generateOpStatusModelForRun(long lRunId, long lJobId) throws ServerTxException {
    LogAccess oLAccess = new LogAccess();
    List oModelList = null;
    // The list holds OpStatusModel objects, which the grid builder casts one by one.
    oModelList = oLAccess.getTaskBeanStatusModel(lRunId, lJobId, -1L);
    return oModelList;
  }
  
  /** Gets the Mesos run info of the given run */
  private MesosJobRunInfo getMesosCmdScript(long lRunId) throws ServerTxException {
	    DomainProcAccess oDAccess = new DomainProcAccess();
	    // A null result makes the grid builder show the "(No Tasklets Have Executed)" notice.
	    return oDAccess.getMesosJobRunInfo(lRunId);
  }

}
