/*
 * Builds the editing form for a script tasklet and loads it from a SparkAppInput bean. The
 * constructor lays out a 2x4 grid of captioned panels holding the failure-rule, status-report,
 * argument-visibility, working-directory and streaming options. It also builds a read-only list of
 * the arguments and environment values taken from an optional SparkAppOutput. It then fills every
 * widget from the bean, and public getters let a caller read the widgets back. disableEditing
 * turns the form into a viewer by showing the run-info panel and locking most fields. Clicking the
 * environment-variables button opens a nested popup that edits the bean's environment names
 * directly.
 */
package org.melmevio.sparkapp.client;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CaptionPanel;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

public class SparkAppInputContainer extends FlowPanel implements ClickHandler {

	/**
	 * Script text area; shown 60 lines tall and 90% wide, filled from and read back as the bean's
	 * script body.
	 */
	private  TextArea _oScriptBody = new TextArea();
	/**
	 * Outer 2x4 layout: row 0 holds failure rules, JobTracker options, input-parameter config and
	 * job run info in columns 0 to 3; row 1 holds working directory and standard out/error in
	 * columns 0 and 1.
	 */
	private Grid _oRulesConfigGrid = null;
	private CheckBox _oStdErrorFailBox = null;
	private CheckBox _oExitNonZeroBox = null;
	private CheckBox _oHideArgsBox = null;
	private CheckBox _oDisplayJobTrackerJobStatusReportBox = null;
	private CheckBox _oDisplayJobTrackerTaskletStatusReportBox = null;
	private Button _oEditViewManualInputArgsBtn = new Button("Configure Environment Variables (passed via JobContext)");

	private CaptionPanel _oJobRunInfoContainer = null;
	private CaptionPanel _oInputArgsContainer = null;
	private CaptionPanel _oWorkingDirContainer = null;
	private CaptionPanel _oStreamStdOutInDirContainer = null;
	private TextBox _oWorkingDirTextField = new TextBox();
	private CheckBox _oStreamStdOutErrorCheckBox = new CheckBox("Realtime Logging");
	
	/**
	 * Created on the first button click and reused afterwards, so the popup keeps its widgets
	 * between openings.
	 */
	private JobContextInputArgsPopup _oArgPopup = null;
	/**
	 * Stays null when the constructor got a null bean; disableEditing and the popup's save step
	 * check this before touching widgets.
	 */
	private SparkAppInput _oInputBean = null;

	/**
	 * Kept private so the container can only be built with a bean.
	 */
	@SuppressWarnings("unused")
	private SparkAppInputContainer() {
		super();
		// disable constructor
	}

	public SparkAppInputContainer(IsSerializable inputBean) {
		this(inputBean, null);
	}
	
	/**
	 * The output bean is optional and only feeds the Job Run Info argument list.
	 */
	public SparkAppInputContainer(IsSerializable inputBean,
			IsSerializable outputBean) {
		super();
		// check to be sure that we actually have a JavaBean serialized from the
		// Server
		if (inputBean == null) {
			// With no bean, only a label is added and a browser alert shown; every widget field
			// built below stays null.
			this
					.add(new Label(
							"Not able to find an input JavaBean associated with this Tasklet. Tasklet may not have saved the input JavaBean."));
			Window
					.alert("Not able to find an input JavaBean associated with this Tasklet. Tasklet may not have saved the input JavaBean.");
			return;
		}

		_oInputBean = (SparkAppInput) inputBean;

		_oRulesConfigGrid = new Grid(2, 4);
		this.add(_oRulesConfigGrid);
		CaptionPanel oRulesPanel = new CaptionPanel("Failure Rules");
		oRulesPanel.setTitle("Configure what script conditions can trigger a Tasklet failure");
		oRulesPanel.setStyleName("myjs-CaptionPanel");
		_oRulesConfigGrid.setWidget(0, 0, oRulesPanel);
		Grid oRuleGrid = new Grid(2, 1);
		oRulesPanel.add(oRuleGrid);

		_oStdErrorFailBox = new CheckBox("Fail on STDERR output");
		_oStdErrorFailBox.setWordWrap(false);
		_oExitNonZeroBox = new CheckBox("Fail on non-zero exit value");
		_oExitNonZeroBox.setWordWrap(false);

		oRuleGrid.setWidget(0, 0, _oStdErrorFailBox);
		oRuleGrid.setWidget(1, 0, _oExitNonZeroBox);

		CaptionPanel oJobTrackerRptContainer = new CaptionPanel("Customize JobTracker");
		oJobTrackerRptContainer.setTitle("Configure if the first few lines of the script's stdout/stderr output should be saved to the job/tasklet context and then shown in JobTracker for custom status reporting purposes");
		oJobTrackerRptContainer.setStyleName("myjs-CaptionPanel");
		_oRulesConfigGrid.setWidget(0, 1, oJobTrackerRptContainer);
		Grid oJobTrackerGrid = new Grid(2, 1);
		oJobTrackerRptContainer.add(oJobTrackerGrid);
		
		_oDisplayJobTrackerJobStatusReportBox = new CheckBox("Display at job level");
		_oDisplayJobTrackerJobStatusReportBox.setWordWrap(false);
		_oDisplayJobTrackerTaskletStatusReportBox = new CheckBox("Display at tasklet level");
		_oDisplayJobTrackerTaskletStatusReportBox.setWordWrap(false);
		oJobTrackerGrid.setWidget(0, 0, _oDisplayJobTrackerJobStatusReportBox);
		oJobTrackerGrid.setWidget(1, 0, _oDisplayJobTrackerTaskletStatusReportBox);
	
		_oInputArgsContainer = new CaptionPanel("Input Parameter Config");
		_oInputArgsContainer.setStyleName("myjs-CaptionPanel");
		_oRulesConfigGrid.setWidget(0, 2, _oInputArgsContainer);
		Grid oInputArgsSettings = new Grid(2, 1);
		_oInputArgsContainer.add(oInputArgsSettings);

		_oHideArgsBox = new CheckBox("Hide input parameters from Runtime Viewer");
		_oHideArgsBox.setWordWrap(false);
		oInputArgsSettings.setWidget(0, 0, _oHideArgsBox);
		oInputArgsSettings.setWidget(1, 0, _oEditViewManualInputArgsBtn);
		
		_oHideArgsBox.setTitle("Configure if the Runtime Viewer can display the input parameters for this Tasklet (security feature)");
		_oEditViewManualInputArgsBtn.setTitle("Configure environment variables that can be passed to this Tasklet when the job is run manually");
		_oEditViewManualInputArgsBtn.addStyleName("myjs-editViewInputArgsButton");
		// The container itself handles the click; its onClick opens the environment-name popup.
		_oEditViewManualInputArgsBtn.addClickHandler(this);
		
		_oJobRunInfoContainer = new CaptionPanel("Job Run Info");
		_oJobRunInfoContainer.setTitle("Shows any input parameters passed to the script from other Tasklets and any environment variables loaded from the JobContext (if the job was manually run).");
		// Stays hidden while editing; only disableEditing makes it visible.
		_oJobRunInfoContainer.setVisible(false);  // hide by default
		_oJobRunInfoContainer.setStyleName("myjs-CaptionPanel");
		VerticalPanel oJobRunContainer = new VerticalPanel();
		_oJobRunInfoContainer.add(oJobRunContainer);
		_oRulesConfigGrid.setWidget(0, 3, _oJobRunInfoContainer);

		_oWorkingDirContainer = new CaptionPanel("Working Directory");
		_oWorkingDirContainer.setTitle("Optional working directory used by this script. If not set, then JobServer's default working directory is used.");
		_oWorkingDirContainer.setStyleName("myjs-CaptionPanel");
		_oWorkingDirTextField.setVisibleLength(40);
		_oWorkingDirContainer.add(_oWorkingDirTextField);
		_oRulesConfigGrid.setWidget(1, 0, _oWorkingDirContainer);

		_oStreamStdOutInDirContainer = new CaptionPanel("Standard Out/Error");
		_oStreamStdOutInDirContainer.setTitle("Enable realtime streaming of standard out/error to the Logger UI, so you can see std out/error as it happens. Otherwise just view std out/error in RuntimeViewer UI on script exit.");
		_oStreamStdOutInDirContainer.setStyleName("myjs-CaptionPanel");
		_oStreamStdOutInDirContainer.add(_oStreamStdOutErrorCheckBox);
		_oStreamStdOutErrorCheckBox.setWordWrap(false);
		_oRulesConfigGrid.setWidget(1, 1, _oStreamStdOutInDirContainer);
		
		Label oArgLabel = new Label("Input Arguments");
		oArgLabel.setWordWrap(false);
		oJobRunContainer.add(oArgLabel);
		
		ListBox oArgsList = new ListBox();
		oJobRunContainer.add(oArgsList);
		
		// Entries are collected first so an empty result can be swapped for a single "--Empty--"
		// item.
		List<String> oArgsListStore = new ArrayList<String>();
		if (outputBean == null) {
			oArgsListStore.add("--No Output Bean Available--");	
		
		} else {
			// When the bean hides argument values, the output bean is never read, so no values
			// reach the page.
			if (_oInputBean.isHideArgValues() == false) {
				SparkAppOutput oMyPO = (SparkAppOutput) outputBean;
				String[] sInputPropVals = oMyPO.getInputParamValues();
				String[] sEnvNameValues = oMyPO.getInputEnvNameValues();
				// A header is added only when its section has entries. For example, two parameters
				// and no environment values give "--Input Parameters--", p1, p2.
				if (sInputPropVals != null && sInputPropVals.length > 0) {
					oArgsListStore.add("--Input Parameters--");
					for (int i = 0; i < sInputPropVals.length; i++) {
						oArgsListStore.add(sInputPropVals[i]);
					}
				}
				if (sEnvNameValues != null && sEnvNameValues.length > 0) {
					oArgsListStore.add("--Environment Vars--");
					for (int i = 0; i < sEnvNameValues.length; i++) {
						oArgsListStore.add(sEnvNameValues[i]);
					}
				}
				
			} else {
				oArgsListStore.add("--Not Visible--");
			}
		}
		
		// Reached only with a non-null output bean whose parameter and environment arrays are both
		// null or empty.
		if (oArgsListStore.size() == 0) {		
			oArgsList.addItem("--Empty--");
			
		} else {
			for (String sNext : oArgsListStore) {
				oArgsList.addItem(sNext);		
			}
		}
		// One visible item makes the list render as a drop-down.
		oArgsList.setVisibleItemCount(1);
		
		HorizontalPanel oTextareLabelPanel = new HorizontalPanel();
		oTextareLabelPanel.add(new Label("Script:"));
		this.add(oTextareLabelPanel);
		_oScriptBody.setVisibleLines(60);
		_oScriptBody.setWidth("90%");
		this.add(_oScriptBody);

		// The widgets are filled from the bean after they exist; each checkbox gets an explicit
		// value from its boolean getter.
		_oScriptBody.setText(_oInputBean.getScriptBody());
		if (_oInputBean.isFailureOnNonZeroExit()) {
			_oExitNonZeroBox.setValue(true);
		} else {
			_oExitNonZeroBox.setValue(false);
		}
		if (_oInputBean.isFailureOnStdError()) {
			_oStdErrorFailBox.setValue(true);
		} else {
			_oStdErrorFailBox.setValue(false);
		}
		if (_oInputBean.isHideArgValues()) {
			_oHideArgsBox.setValue(true);
		} else {
			_oHideArgsBox.setValue(false);
		}

		if (_oInputBean.isSaveStatusMsgToTaskletContext()) {
			_oDisplayJobTrackerTaskletStatusReportBox.setValue(true);
		} else {
			_oDisplayJobTrackerTaskletStatusReportBox.setValue(false);
		}		
		
		if (_oInputBean.isSaveStatusMsgToJobContext()) {
			_oDisplayJobTrackerJobStatusReportBox.setValue(true);
		} else {
			_oDisplayJobTrackerJobStatusReportBox.setValue(false);
		}	
		
		String sWorkDir = _oInputBean.getWorkingDirectory();
		// A null directory shows as an empty field, which getWorkDirPath turns back into null.
		if (sWorkDir == null) {
			_oWorkingDirTextField.setText("");
		} else {
			_oWorkingDirTextField.setText(sWorkDir);
		}
		
		if (_oInputBean.isStreamStdOutError()) {
			_oStreamStdOutErrorCheckBox.setValue(true);
		} else {
			_oStreamStdOutErrorCheckBox.setValue(false);
		}
	}

	/**
	 * Does nothing when the constructor stopped early, because the widgets were never created.
	 * Hiding the input-parameter panel also hides the button that opens the popup.
	 */
	public void disableEditing() {
		if (_oInputBean != null) {
			_oScriptBody.setReadOnly(true);
			_oJobRunInfoContainer.setVisible(true);
			_oInputArgsContainer.setVisible(false);
			_oWorkingDirTextField.setEnabled(false);
			_oStdErrorFailBox.setEnabled(false);
			_oExitNonZeroBox.setEnabled(false);
			_oDisplayJobTrackerJobStatusReportBox.setEnabled(false);
			_oDisplayJobTrackerTaskletStatusReportBox.setEnabled(false);
			_oStreamStdOutErrorCheckBox.setEnabled(false);
		}
	}
	
	public String getScriptText() {
		return _oScriptBody.getText();
	}
	
	/**
	 * Whitespace-only text counts as unset and gives null; other text is returned untrimmed, so "
	 * /tmp " comes back with its spaces.
	 */
	public String getWorkDirPath() {
		String sWorkingDir = _oWorkingDirTextField.getText();
		if (sWorkingDir == null || sWorkingDir.trim().length() == 0) {
			return null;
		} else {
			return sWorkingDir;
		}
	}
	
	/**
	 * CheckBox.getValue returns a Boolean, which is unboxed here; the same holds for the getters
	 * below.
	 */
	public boolean isStreamStdOutError() {
		return _oStreamStdOutErrorCheckBox.getValue();
	}
	
	public boolean isDisplayJobTrackerJobStatusReportBoxChecked() {
		return _oDisplayJobTrackerJobStatusReportBox.getValue();
	}
	
	public boolean isDisplayJobTrackerTaskletStatusReportBoxChecked() {
		return _oDisplayJobTrackerTaskletStatusReportBox.getValue();
	}
	
	public boolean isStdErrorChecked() {
		return _oStdErrorFailBox.getValue();
	}
	
	public boolean isFailureOnNonZeroChecked() {
		return _oExitNonZeroBox.getValue();
	}
	
	public boolean isHideArgsBoxChecked() {
		return _oHideArgsBox.getValue();
	}
	
	
	// ---------------------------------------------------
	// NESTED POPUP WINDOW FOR ENTERING
	// ENV NAME VALUES
	// ---------------------------------------------------
	
	private class JobContextInputArgsPopup extends PopupPanel implements ClickHandler {
		
		/**
		 * Close saves the names into the bean and hides the popup; Add More appends two blank
		 * rows.
		 */
		private Button _oCloseBtn = new Button("Close");
		private Button _oAddMoreBtn = new Button("Add More");
		private DockLayoutPanel _oPopupContainer = new DockLayoutPanel(Style.Unit.PX);
		private FlowPanel _oPopupInnerContainer = new FlowPanel();
		/**
		 * Starts with no rows and one column; each row holds a HorizontalPanel wrapping a 1x2 Grid
		 * of label and TextBox, and saveToInputBean depends on that exact nesting.
		 */
		private Grid _oArgsPropertyGrid = new Grid(0, 1);
		
		/**
		 * Passing false makes the popup not auto-hide, so clicking outside it does not close it.
		 */
		public JobContextInputArgsPopup() {
			super(false);
			
			// add click handler for buttons
			_oCloseBtn.addClickHandler(this);
			_oAddMoreBtn.addClickHandler(this);
			
			// build the popup
			Grid oFrameGrid = new Grid(3, 1);
			// The frame has three rows: the centered title, the inner container with the name
			// grid, and the button row.
			oFrameGrid.setWidth("100%");
			oFrameGrid.addStyleName("myjs-popupOuterGrid");
			ScrollPanel oPopupScroller = new ScrollPanel();
			oPopupScroller.setWidget(oFrameGrid);

			_oPopupContainer.add(oPopupScroller);
			_oPopupContainer.addStyleName("myjs-popupContent");
			_oPopupContainer.setWidth("100%");
			_oPopupContainer.setHeight("100%");
		
			Label oTitleLabel = new Label("Environment Variables Names [?]");
			oTitleLabel.addStyleName("myjs-inputArgTitleLabel");
			oTitleLabel.setTitle("This feature is used to pass name/value environment variables to this shell script tasklet when the job is run manually. The property names shown here will be used to read property values from the JobContext, when the job is run. Any matching name/value properties will be saved as environment variables and passed to this shell script at runtime.");
			HorizontalPanel oHorizCenterPanel = new HorizontalPanel();
			oHorizCenterPanel.setWidth("100%");
			oHorizCenterPanel.add(oTitleLabel);
			oHorizCenterPanel.setCellHorizontalAlignment(oTitleLabel, HasHorizontalAlignment.ALIGN_CENTER);
			oFrameGrid.setWidget(0, 0, oHorizCenterPanel);
			
			_oPopupInnerContainer.add(_oArgsPropertyGrid);
			_oPopupInnerContainer.setWidth("100%");
			_oArgsPropertyGrid.setWidth("100%");
			oFrameGrid.setWidget(1, 0, _oPopupInnerContainer);
			
			HorizontalPanel oBtnRowPanel = new HorizontalPanel();
			oBtnRowPanel.setWidth("100%");
			oFrameGrid.setWidget(2, 0, oBtnRowPanel);
			Grid oBtnGrid = new Grid(1, 2);
			oBtnRowPanel.add(oBtnGrid);
			oBtnRowPanel.setCellHorizontalAlignment(oBtnGrid, HasHorizontalAlignment.ALIGN_CENTER);
			oBtnGrid.setWidget(0, 0, _oCloseBtn);
			oBtnGrid.setWidget(0, 1, _oAddMoreBtn);
			
			this.setWidget(_oPopupContainer);
		}
		
		/**
		 * Add More grows the grid before filling it, because Grid rejects widgets outside its row
		 * range. With 3 rows, it resizes to 5 and fills rows 3 and 4, labelled 4 and 5.
		 */
		public void onClick(ClickEvent event) {
			Widget oSource = (Widget) event.getSource();
			if (oSource == _oCloseBtn) {
				saveToInputBean();
				this.hide();
				
			} else if (oSource == _oAddMoreBtn) {
				int iCurrentRowCount = _oArgsPropertyGrid.getRowCount();
				_oArgsPropertyGrid.resizeRows(iCurrentRowCount + 2);
				addEmptyRows(iCurrentRowCount, 2);
			}
		}
		
		/**
		 * Blank rows are skipped and names are trimmed. For example, rows "A", "", " B " store
		 * ["A", "B"], replacing the bean's previous names.
		 */
		private void saveToInputBean() {
			if (_oInputBean == null) {
				return;
			}
			List<String> oEnvPropertyNamesList = new ArrayList<String>();
			HorizontalPanel oHorizontalPanel = null;
			Grid oHorizGrid = null;
			TextBox oTextBox = null;
			int iRows = _oArgsPropertyGrid.getRowCount();
			// iterate through all arg name rows and grab the property names from each text box
			for (int i = 0; i < iRows; i++) {
				// These casts follow the row structure built by buildJobContextArgsGrid and
				// addEmptyRows; a row with another layout would throw ClassCastException.
				oHorizontalPanel = (HorizontalPanel) _oArgsPropertyGrid.getWidget(i, 0);
				oHorizGrid = (Grid) oHorizontalPanel.getWidget(0);
				oTextBox = (TextBox) oHorizGrid.getWidget(0, 1);
				if (oTextBox.getText() != null && oTextBox.getText().trim().length() > 0) {
					oEnvPropertyNamesList.add(oTextBox.getText().trim());
				}
			}
			// save the arg names to the InputBean
			String[] oArgsAsArray = new String[oEnvPropertyNamesList.size()];
			oEnvPropertyNamesList.toArray(oArgsAsArray);
			_oInputBean.setInputEnvironmentNames(oArgsAsArray);
		}
		
		/**
		 * Clear this popup and populate it with the current arg name/property names
		 */
		private void buildJobContextArgsGrid() {
			
			// first remove existing property editor
			_oPopupInnerContainer.remove(_oArgsPropertyGrid);
			// The field is reassigned to the new grid, so later saves and Add More clicks work on
			// the rebuilt grid, not the removed one.
			_oArgsPropertyGrid = new Grid(0, 1);
			_oArgsPropertyGrid.setWidth("100%");
			_oPopupInnerContainer.add(_oArgsPropertyGrid);
			
			// now add one row for each passed in arg name
			int iMaxProps = 0;
			// A null names array gives zero filled rows, leaving just the two blank rows added at
			// the end.
			if (_oInputBean.getInputEnvironmentNames() != null) {
				iMaxProps = _oInputBean.getInputEnvironmentNames().length;
			}
			
			_oArgsPropertyGrid.resizeRows(iMaxProps);
			HorizontalPanel oHorizCenterPanel = null;
			Label oTitleLabel = null;
			Grid oHorizGrid = null;
			TextBox oTextBox = null;
			String sRowLabel = null;
			for (int i = 0; i < iMaxProps; i++) {
				oTextBox = new TextBox();
				// Each row starts with the bean's stored name, so reopening the popup shows what
				// Close last saved.
				oTextBox.setText(_oInputBean.getInputEnvironmentNames()[i]);
				oTextBox.setVisibleLength(20);
				oTextBox.setMaxLength(120);

				oHorizCenterPanel = new HorizontalPanel();
				oHorizCenterPanel.setWidth("100%");
				oHorizGrid = new Grid(1, 2);
				oHorizCenterPanel.add(oHorizGrid);
				oHorizCenterPanel.setCellHorizontalAlignment(oHorizGrid, HasHorizontalAlignment.ALIGN_CENTER);
		
				sRowLabel = String.valueOf(i + 1);
				oTitleLabel = new Label("Variable Name (" + sRowLabel + "): ");
				oTitleLabel.addStyleName("myjs-argTitleRowLabel");
				oHorizGrid.setWidget(0, 0, oTitleLabel);
				oHorizGrid.setWidget(0, 1, oTextBox);
				
				_oArgsPropertyGrid.setWidget(i, 0, oHorizCenterPanel);
			}
			
			// Two blank rows always follow the saved names; three stored names give a 5-row grid.
			int iCurrentRowCount = _oArgsPropertyGrid.getRowCount();
			_oArgsPropertyGrid.resizeRows(iCurrentRowCount + 2);
			addEmptyRows(iCurrentRowCount, 2);
		}
		
		
		/**
		 * The caller must already have resized the grid to hold rows iStartingRow through
		 * iStartingRow + iRowCount - 1. Row labels continue the 1-based numbering from
		 * iStartingRow + 1.
		 */
		private void addEmptyRows(int iStartingRow, int iRowCount) {
			HorizontalPanel oHorizontalPanel = null;
			Grid oHorizGrid = null;
			TextBox oTextBox = null;
			String sRowLabel = null;
			Label oTitleLabel = null;
			for (int i = 0; i < iRowCount; i++) {
				oTextBox = new TextBox();
				oTextBox.setVisibleLength(20);
				oTextBox.setMaxLength(120);
				oHorizontalPanel = new HorizontalPanel();
				oHorizontalPanel.setWidth("100%");
				oHorizGrid = new Grid(1, 2);
				oHorizontalPanel.add(oHorizGrid);
				oHorizontalPanel.setCellHorizontalAlignment(oHorizGrid, HasHorizontalAlignment.ALIGN_CENTER);
				
				sRowLabel = String.valueOf(iStartingRow + i + 1);
				oTitleLabel = new Label("Variable Name (" + sRowLabel + "): ");
				oTitleLabel.addStyleName("myjs-argTitleRowLabel");
				oHorizGrid.setWidget(0, 0, oTitleLabel);
				oHorizGrid.setWidget(0, 1, oTextBox);
				_oArgsPropertyGrid.setWidget((iStartingRow + i), 0, oHorizontalPanel);
			}
		}
		
		/**
		 * The grid is rebuilt from the bean on every opening, and a glass panel is enabled to
		 * cover the page behind the popup.
		 */
		@Override
		public void show() {
			buildJobContextArgsGrid();
			super.setGlassEnabled(true);
			super.show();
		}
		
		/**
		 * setPopupPositionAndShow calls the overridden show, which builds the grid. The callback
		 * then places the popup at one third of the spare space, e.g. width 1000 with popup 400
		 * gives left 200. After that the size is fixed at 400x400 and center() moves it to the
		 * middle of the window.
		 */
		public void positionAndShow() {
			final PopupPanel popup = this;
			this.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
			   public void setPosition(int offsetWidth, int offsetHeight) {
			      int left = (Window.getClientWidth() - offsetWidth) / 3;
			      int top = (Window.getClientHeight() - offsetHeight) / 3;

			      popup.setPopupPosition(left, top);

			   }
			});
		    // set popup size 
			popup.setSize("400px", "400px");
			popup.center();	
		}
	}
	
	/**
	 * The first click builds the popup and positions it; later clicks only call show, which
	 * rebuilds the rows and keeps the earlier position.
	 */
	public void onClick(ClickEvent event) {
		if (_oArgPopup == null) {
			_oArgPopup = new JobContextInputArgsPopup();
			_oArgPopup.positionAndShow();
		} else {
			_oArgPopup.show();
		}
	}
}
