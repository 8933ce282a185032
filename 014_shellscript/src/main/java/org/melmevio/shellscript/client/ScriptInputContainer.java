/*
 * A GWT form for editing a shell-script tasklet's input bean. The constructor copies the bean into
 * widgets: the script text, the failure, status-report and streaming checkboxes, and the working
 * directory. It also adds a read-only "Job Run Info" list taken from an optional output bean.
 * Getters hand the current widget values to the caller. The environment-variable popup is the
 * exception: it writes names straight into the shared input bean when it closes. disableEditing
 * turns the form into a viewer by freezing controls and swapping the parameter-config panel for
 * the run-info panel.
 */
package org.melmevio.shellscript.client;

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

/**
 * Acts as its own click handler only for the "Configure Environment Vars" button. The handler is
 * registered only after a non-null input bean has been stored, so the popup never runs without a
 * bean.
 */
public class ScriptInputContainer extends FlowPanel implements ClickHandler {

	private TextArea			_oScriptBody            = new TextArea();
	private Grid 				_oRulesConfigGrid = null;
	private CheckBox			_oStdErrorFailBox = null;
	private CheckBox 			_oExitNonZeroBox  = null;
	private CheckBox			_oHideArgsBox = null;
	private CheckBox			_oDisplayJobTrackerJobStatusReportBox = null;
	private CheckBox			_oDisplayJobTrackerTaskletStatusReportBox = null;
	private Button				_oEditViewManualInputArgsBtn = new Button("Configure Environment Vars");
	private CaptionPanel		_oJobRunInfoContainer = null;
	private CaptionPanel		_oInputArgsContainer = null;
	private CaptionPanel		_oWorkingDirContainer = null;
	private CaptionPanel		_oStreamStdOutInDirContainer = null;
	private TextBox				_oWorkingDirTextField = new TextBox();
	private CheckBox			_oStreamStdOutErrorCheckBox = new CheckBox("Realtime Logging");
	/**
	 * Created on the first button click and reused afterwards, so later clicks reopen the same
	 * popup instead of stacking new ones.
	 */
	private JobContextInputArgsPopup _oArgPopup = null;
	/**
	 * Shared by reference with whoever supplied it. The popup's Close button writes environment
	 * names into this same object, so those edits reach the caller without going through the
	 * getters.
	 */
	private ShellScriptInput 		_oInputBean = null;

	/**
	 * Modal-style popup listing environment-variable names, one per row. Each row is a
	 * HorizontalPanel wrapping a 1x2 Grid with a label at column 0 and a TextBox at column 1.
	 * saveToInputBean depends on exactly that nesting when it reads the rows back.
	 */
	private class JobContextInputArgsPopup extends PopupPanel implements ClickHandler {


		private Button				  _oCloseBtn            = new Button("Close");
		private Button				  _oAddMoreBtn            = new Button("Add More");
		private DockLayoutPanel		  _oPopupContainer      = new DockLayoutPanel( Style.Unit.PX );
		private FlowPanel			  _oPopupInnerContainer    = new FlowPanel();
		/**
		 * Replaced by a fresh grid on every show, so holding a reference to an older instance
		 * would point at a detached grid.
		 */
		private Grid 				  _oArgsPropertyGrid = new Grid(0, 1);

		public JobContextInputArgsPopup() {
			super(false); // no auto-hide
			_oCloseBtn.addClickHandler(this);
			_oAddMoreBtn.addClickHandler(this);
			// Three rows: title at row 0, the name grid's container at row 1 and the Close/Add
			// More buttons at row 2.
			Grid lv_outterGrid = new Grid(3, 1);
			lv_outterGrid.setWidth("100%");
			lv_outterGrid.addStyleName("myjs-popupOuterGrid");
			ScrollPanel lv_scrollPanel = new ScrollPanel();
			lv_scrollPanel.setWidget(lv_outterGrid);
			_oPopupContainer.add(lv_scrollPanel);
			_oPopupContainer.addStyleName("myjs-popupContent");
			_oPopupContainer.setWidth("100%");
			_oPopupContainer.setHeight("100%");

			Label lv_lab = new Label("Environment Variables Names [?]");
			lv_lab.addStyleName("myjs-inputArgTitleLabel");
			lv_lab.setTitle("This feature is used to pass name/value environment variables to this shell script tasklet when the job is run manually. The property names shown here will be used to read property values from the JobContext, when the job is run. Any matching name/value properties will be saved as environment variables and passed to this shell script at runtime.");
			HorizontalPanel lv_titlePanl = new HorizontalPanel();
			lv_titlePanl.setWidth("100%");
			lv_titlePanl.add(lv_lab);
			lv_titlePanl.setCellHorizontalAlignment(lv_lab, HorizontalPanel.ALIGN_CENTER);
			lv_outterGrid.setWidget(0, 0, lv_titlePanl);

			_oPopupInnerContainer.add( _oArgsPropertyGrid );
			_oPopupInnerContainer.setWidth("100%");

			_oArgsPropertyGrid.setWidth("100%");
			lv_outterGrid.setWidget(1, 0, _oPopupInnerContainer);

			HorizontalPanel lv_btmTitlePanl = new HorizontalPanel();
			lv_btmTitlePanl.setWidth("100%");
			lv_outterGrid.setWidget(2, 0, lv_btmTitlePanl);
			Grid btnGrid = new Grid(1, 2);
			lv_btmTitlePanl.add(btnGrid);
			lv_btmTitlePanl.setCellHorizontalAlignment(btnGrid, HorizontalPanel.ALIGN_CENTER);
			btnGrid.setWidget(0, 0,_oCloseBtn );
			btnGrid.setWidget(0, 1, _oAddMoreBtn);
			this.setWidget(_oPopupContainer);
		}
		/**
		 * Close first saves the non-blank names into the bean and then hides the popup, so nothing
		 * typed is lost by closing. Add More grows the grid by two rows and fills only the new
		 * cells.
		 */
		public void onClick(final ClickEvent event) {
			Widget sender = (Widget) event.getSource();
			if (sender == _oCloseBtn) {
				saveToInputBean();
				JobContextInputArgsPopup.this.hide();
			} else if (sender == _oAddMoreBtn) {
				int lv_curRowCnt = _oArgsPropertyGrid.getRowCount();
				// resizeRows must come before addEmptyRows, because setWidget on a row past the
				// current row count would be out of range. Example: 5 rows become 7, and rows 5
				// and 6 are filled and labelled (6) and (7).
				_oArgsPropertyGrid.resizeRows(lv_curRowCnt + 2);
				addEmptyRows(lv_curRowCnt, 2);
			}
		}
		/**
		 * Rebuilds the bean's environment-name array from scratch on each call. Empty or
		 * whitespace-only rows are dropped and kept values are trimmed. Example: rows "PATH", "",
		 * " HOME " give ["PATH", "HOME"]. With every row blank, the bean gets an empty array
		 * rather than null.
		 */
		private void saveToInputBean() {
			if (_oInputBean == null) {
				return;
			}
			List<String> lv_nameArray = new ArrayList<String>();
			String lv_thisLocatPath = null;
			int lv_gridRowCount = _oArgsPropertyGrid.getRowCount();
			TextBox lv_txtBx = null;
			for (int b = 0; b < lv_gridRowCount; b++) {
				// The casts assume every row was built by buildJobContextArgsGrid or addEmptyRows.
				// A row with any other layout would fail with a ClassCastException here.
				HorizontalPanel lv_thisHP = (HorizontalPanel) _oArgsPropertyGrid.getWidget(b, 0);
				Grid lv_thisHPLabelGrid = (Grid)lv_thisHP.getWidget(0);
				lv_txtBx = (TextBox)lv_thisHPLabelGrid.getWidget(0, 1);
				if (lv_txtBx.getText() != null && (lv_txtBx.getText().trim().length() > 0) ) {
					lv_nameArray.add(lv_txtBx.getText().trim());
				}
				lv_txtBx = null;
			}
			String[] lv_names = new String[lv_nameArray.size()];
			lv_nameArray.toArray(lv_names);
			_oInputBean.setInputEnvironmentNames(lv_names);
			lv_nameArray = null;
		}
		/**
		 * Discards whatever the previous grid held and rebuilds it from the bean's current names.
		 * Unsaved rows from an earlier opening therefore disappear, and the bean is the single
		 * source of truth. This method reads the bean without a null check, so it must only run
		 * once a bean has been set.
		 */
		private void buildJobContextArgsGrid() {
			// The old grid is detached before the new one is added, so the container never shows
			// two grids.
			_oPopupInnerContainer.remove( _oArgsPropertyGrid );
			_oArgsPropertyGrid = new Grid(0, 1);
			_oArgsPropertyGrid.setWidth("100%");
			_oPopupInnerContainer.add( _oArgsPropertyGrid );

			int lv_rowCnt = 0;
			if (_oInputBean.getInputEnvironmentNames() != null) {
				lv_rowCnt = _oInputBean.getInputEnvironmentNames().length;
			}
			// A null names array is treated as zero rows. The popup then opens with just the two
			// empty rows added below.
			_oArgsPropertyGrid.resizeRows(lv_rowCnt);
			String lv_name = null;
			for (int b = 0; b < lv_rowCnt; b++) {
				TextBox nameTxtBx = new TextBox();
				nameTxtBx.setText(_oInputBean.getInputEnvironmentNames()[b]);
				nameTxtBx.setVisibleLength(20);
				nameTxtBx.setMaxLength(120);
				HorizontalPanel lv_thisHP = new HorizontalPanel();
				lv_thisHP.setWidth("100%");
				Grid nameGrid = new Grid(1, 2);
				lv_thisHP.add(nameGrid);
				lv_thisHP.setCellHorizontalAlignment(nameGrid, HorizontalPanel.ALIGN_CENTER);
				// Row labels are 1-based. Example: 3 saved names are labelled (1) to (3), and the
				// two trailing empty rows continue at (4) and (5).
				lv_name = String.valueOf(b + 1);
				Label lab = new Label("Variable Name (" + lv_name + "): ");
				lab.addStyleName("myjs-argTitleRowLabel");
				nameGrid.setWidget(0, 0, lab);
				nameGrid.setWidget(0, 1, nameTxtBx);
				_oArgsPropertyGrid.setWidget( b, 0, lv_thisHP);
			}
			// now add 2 empty rows...
			int lv_curRowCnt = _oArgsPropertyGrid.getRowCount();
			_oArgsPropertyGrid.resizeRows(lv_curRowCnt + 2);
			addEmptyRows(lv_curRowCnt, 2);
		}
		/**
		 * Fills rows p_curRowCnt to p_curRowCnt+p_newRowCnt-1 with blank name boxes. The caller
		 * must already have resized the grid to include those rows.
		 */
		private void addEmptyRows(int p_curRowCnt, int p_newRowCnt) {
			String lv_name = null;
			for (int b = 0; b < p_newRowCnt; b++) {
				TextBox nameTxtBx = new TextBox();
				nameTxtBx.setVisibleLength(20);
				nameTxtBx.setMaxLength(120);
				HorizontalPanel lv_thisHP = new HorizontalPanel();
				lv_thisHP.setWidth("100%");
				Grid nameGrid = new Grid(1, 2);
				lv_thisHP.add(nameGrid);
				lv_thisHP.setCellHorizontalAlignment(nameGrid, HorizontalPanel.ALIGN_CENTER);
				// Numbering continues from the existing row count, so labels stay sequential after
				// repeated Add More clicks.
				lv_name = String.valueOf(p_curRowCnt + b + 1);
				Label lab = new Label("Variable Name (" + lv_name + "): ");
				lab.addStyleName("myjs-argTitleRowLabel");
				nameGrid.setWidget(0, 0, lab);
				nameGrid.setWidget(0, 1, nameTxtBx);
				_oArgsPropertyGrid.setWidget( p_curRowCnt +  b, 0, lv_thisHP);
			}
		}

		/**
		 * Rebuilds the grid from the bean on every showing, then enables the glass overlay so the
		 * page behind is dimmed while the popup is open.
		 */
		@Override
		public void show() {
			buildJobContextArgsGrid();
			super.setGlassEnabled(true);
			super.show();
		}
		/**
		 * Positions the popup at one third of the spare window width and height. It then sets a
		 * 400x400 size and centres it, so the final placement comes from center() using that size.
		 */
		public void positionAndShow() {
			final PopupPanel popup = this;
			this.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
				@Override
				public void setPosition( int offsetWidth, int offsetHeight) {
					// Example: client width 1200 with an offset width 400 gives left =
					// (1200-400)/3 = 266 by integer division.
					int left = (Window.getClientWidth() - offsetWidth) /3;
					int top = (Window.getClientHeight() - offsetHeight) /3;
					popup.setPopupPosition(left, top);
				}
			});
			popup.setSize("400px", "400px");
			popup.center();
		}
	}

	@SuppressWarnings("unused")
	private ScriptInputContainer() {
		// not used
	}
	/**
	 * Convenience form for the editing case, where no run output exists, so the run-info list
	 * shows "--No Output Bean Available--".
	 */
	public ScriptInputContainer( IsSerializable p_inputBean ) {
		this(p_inputBean, null);
	}
	/**
	 * With a null input bean, it shows the message as a label and an alert and returns early. All
	 * widget fields other than the pre-built ones then stay null, which is why disableEditing
	 * checks the bean first. Otherwise it builds a 2x4 layout grid. Row 0 holds failure rules,
	 * JobTracker options, parameter config and the hidden run-info panel. Row 1 holds the working
	 * directory and the streaming option. Finally it loads the bean's values into the controls.
	 */
	public ScriptInputContainer( IsSerializable p_inputBean, IsSerializable p_outPut ) {

		String lv_noBeanMsg = "Not able to find an input JavaBean associated with this Tasklet. Tasklet may not have saved the input JavaBean.";
		if (p_inputBean == null) {
			this.add( new Label(lv_noBeanMsg));
			Window.alert(lv_noBeanMsg);
			return;
		}
		// The cast assumes the bean is a ShellScriptInput; any other IsSerializable throws
		// ClassCastException here.
		_oInputBean = (ShellScriptInput) p_inputBean;

		_oRulesConfigGrid = new Grid(2,4);
		this.add( _oRulesConfigGrid );

		CaptionPanel failRulesCap = new CaptionPanel("Failure Rules");
		failRulesCap.setTitle("Configure what script conditions can trigger a Tasklet failure");
		failRulesCap.setStyleName("myjs-CaptionPanel");
		_oRulesConfigGrid.setWidget(0, 0, failRulesCap);
		Grid failRuleGrid = new Grid(2,1);
		failRulesCap.add(failRuleGrid);
		_oStdErrorFailBox = new CheckBox("Fail on STDERR output");
		_oStdErrorFailBox.setWordWrap(false);
		_oExitNonZeroBox = new CheckBox("Fail on non-zero exit value");
		_oExitNonZeroBox.setWordWrap(false);
		failRuleGrid.setWidget(0, 0, _oStdErrorFailBox);
		failRuleGrid.setWidget(1, 0, _oExitNonZeroBox);
		
		
		CaptionPanel jobTrackerCap = new CaptionPanel("Customize JobTracker");
		jobTrackerCap.setTitle("Configure if the first few lines of the script's stdout/stderr output should be saved to the job/tasklet context and then shown in JobTracker for custom status reporting purposes");
		jobTrackerCap.setStyleName("myjs-CaptionPanel");
		_oRulesConfigGrid.setWidget(0, 1, jobTrackerCap );
		Grid jobTrckrGrid = new Grid(2,1);
		jobTrackerCap.add(jobTrckrGrid);
		_oDisplayJobTrackerJobStatusReportBox = new CheckBox("Display at job level");
		_oDisplayJobTrackerJobStatusReportBox.setWordWrap(false);	
		_oDisplayJobTrackerTaskletStatusReportBox = new CheckBox("Display at tasklet level");
		_oDisplayJobTrackerTaskletStatusReportBox.setWordWrap(false);
		jobTrckrGrid.setWidget(0, 0, _oDisplayJobTrackerJobStatusReportBox);
		jobTrckrGrid.setWidget(1, 0, _oDisplayJobTrackerTaskletStatusReportBox);	

		
		_oInputArgsContainer = new CaptionPanel("Input Parameter Config");
		_oInputArgsContainer.setStyleName("myjs-CaptionPanel");
		_oRulesConfigGrid.setWidget(0, 2, _oInputArgsContainer);
		Grid inputArgsGrid = new Grid(2, 1);
		_oInputArgsContainer.add(inputArgsGrid);
		_oHideArgsBox = new CheckBox("Hide input parameters from Runtime Viewer");
		_oHideArgsBox.setWordWrap(false);
		inputArgsGrid.setWidget(0, 0, _oHideArgsBox);
		inputArgsGrid.setWidget(1, 0, _oEditViewManualInputArgsBtn);
		_oHideArgsBox.setTitle("Configure if the Runtime Viewer can display the input parameters for this Tasklet (security feature)");
		_oEditViewManualInputArgsBtn.setTitle("Configure environment variables that can be passed to this Tasklet when the job is run manually");
		_oEditViewManualInputArgsBtn.addStyleName("myjs-editViewInputArgsButton");
		// This is the only click source for the container's handler, so onClick needs no sender
		// check.
		_oEditViewManualInputArgsBtn.addClickHandler(this);
		

		_oJobRunInfoContainer = new CaptionPanel("Job Run Info");
		_oJobRunInfoContainer.setTitle("Shows any input parameters passed to the script from other Tasklets and any environment variables loaded from the JobContext (if the job was manually run).");
		// Hidden while editing. disableEditing makes it visible and hides the parameter-config
		// panel in the same grid row.
		_oJobRunInfoContainer.setVisible(false);
		_oJobRunInfoContainer.setStyleName("myjs-CaptionPanel");
		VerticalPanel jobRunInfoContainerBox = new VerticalPanel();
		_oJobRunInfoContainer.add(jobRunInfoContainerBox);
		_oRulesConfigGrid.setWidget(0, 3, _oJobRunInfoContainer);
		
		_oWorkingDirContainer = new CaptionPanel("Working Directory");
		_oWorkingDirContainer.setTitle("Optional working directory used by this script. If not set, then JobServer's default working directory is used.");
		_oWorkingDirContainer.setStyleName("myjs-CaptionPanel");

		_oWorkingDirTextField.setVisibleLength(40);
		_oWorkingDirContainer.add(_oWorkingDirTextField );
		_oRulesConfigGrid.setWidget(1, 0, _oWorkingDirContainer);
		
		
		_oStreamStdOutInDirContainer = new CaptionPanel("Standard Out/Error");
		_oStreamStdOutInDirContainer.setTitle("Enable realtime streaming of standard out/error to the Logger UI, so you can see std out/error as it happens. Otherwise just view std out/error in RuntimeViewer UI on script exit.");
		_oStreamStdOutInDirContainer.setStyleName("myjs-CaptionPanel");
		_oStreamStdOutInDirContainer.add(_oStreamStdOutErrorCheckBox);
		_oStreamStdOutErrorCheckBox.setWordWrap(false);
		_oRulesConfigGrid.setWidget(1, 1, _oStreamStdOutInDirContainer);

		
			
		Label lab = new Label("Input Arguments");
		lab.setWordWrap(false);
		jobRunInfoContainerBox.add(lab);
		
		ListBox list = new ListBox();
		jobRunInfoContainerBox.add(list);
		List<String> lv_inputArgsList = new ArrayList<String>(); 
		// The list content is chosen in this order: no output bean, then hidden arguments, then
		// the actual values. A bean flagged to hide arguments shows "--Not Visible--" even when
		// output exists.
		if (p_outPut == null) {
			lv_inputArgsList.add("--No Output Bean Available--");
		} else if (_oInputBean.isHideArgValues()) {
			lv_inputArgsList.add("--Not Visible--");
		} else {
			ShellScriptOutput outPut = (ShellScriptOutput) p_outPut;
				String[] inputParmArgs = outPut.getInputParamValues();
				String[] inputEnvs = outPut.getInputEnvNameValues();
				if (inputParmArgs != null && inputParmArgs.length > 0) {
					lv_inputArgsList.add("--Input Parameters--");
					for (int b = 0; b<inputParmArgs.length; b++) {
						lv_inputArgsList.add(inputParmArgs[b]);
					}
				}
				if (inputEnvs != null && inputEnvs.length > 0) {
					lv_inputArgsList.add("--Environment Vars--");
					for (int b = 0; b<inputEnvs.length; b++) {
						lv_inputArgsList.add(inputEnvs[b]);
					}
				}
		} 
		// The list only ends up empty when an output bean exists, arguments are not hidden, and
		// both arrays are null or empty. In that case "--Empty--" keeps the one-row list from
		// rendering blank.
		if (lv_inputArgsList.size() == 0) {
			list.addItem("--Empty--");
		} else {
			for (String nm : lv_inputArgsList) {
				list.addItem(nm);
			}
		}
		list.setVisibleItemCount(1);
		
		HorizontalPanel promptPnl = new HorizontalPanel();
		promptPnl.add( new Label("Script:"));
		this.add( promptPnl);

		_oScriptBody  .setVisibleLines(60);
		_oScriptBody  .setWidth("90%");
		this.add( _oScriptBody);
		_oScriptBody. setText( _oInputBean.getScriptBody());

		if ( _oInputBean.isFailureOnNonZeroExit() ) {
			_oExitNonZeroBox.setValue(true);
		} else {
			_oExitNonZeroBox.setValue(false);
		}
		if ( _oInputBean.isFailureOnStdError()) {
			_oStdErrorFailBox.setValue(true);
		} else {
			_oStdErrorFailBox.setValue(false);
		}
		if ( _oInputBean.isHideArgValues()) {
			_oHideArgsBox.setValue(true);
		} else {
			_oHideArgsBox.setValue(false);
		}
		if ( _oInputBean.isSaveStatusMsgToTaskletContext() ) {
			_oDisplayJobTrackerTaskletStatusReportBox.setValue(true);
		} else {
			_oDisplayJobTrackerTaskletStatusReportBox.setValue(false);
		}
		if ( _oInputBean.isSaveStatusMsgToJobContext() ) {
			_oDisplayJobTrackerJobStatusReportBox.setValue(true);
		} else {
			_oDisplayJobTrackerJobStatusReportBox.setValue(false);
		}
		// A null working directory is shown as an empty box. getWorkDirPath maps blank text back
		// to null, so a round trip keeps the unset state.
		String lv_workDirPath = _oInputBean.getWorkingDirectory();
		if (lv_workDirPath == null) {
			_oWorkingDirTextField.setText("");
		} else {
			_oWorkingDirTextField.setText( lv_workDirPath );
		}
		if ( _oInputBean.isStreamStdOutError() ) {
			_oStreamStdOutErrorCheckBox.setValue(true);
		} else {
			_oStreamStdOutErrorCheckBox.setValue(false);
		}
	}
	/**
	 * Switches the form to view-only mode for showing a finished run. It does nothing when the
	 * constructor returned early without a bean, because those widgets were never created.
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
		return(_oScriptBody.getText() );
	}
	public String getWorkDirPath() {
		String lv_txt = _oWorkingDirTextField.getText();
		// Blank or whitespace-only text counts as "not set" and returns null. Non-blank text is
		// returned untrimmed, so "  /tmp " comes back with its spaces.
		if (lv_txt == null || lv_txt.trim().length() == 0) {
			return(null);
		}
		return(lv_txt);
	}
	public boolean isStreamStdOutError() {
		return(this._oStreamStdOutErrorCheckBox.getValue() );
	}
	public boolean isDisplayJobTrackerJobStatusReportBoxChecked() {
		return(this._oDisplayJobTrackerJobStatusReportBox.getValue());
	}
	public boolean isDisplayJobTrackerTaskletStatusReportBoxChecked() {
		return(this._oDisplayJobTrackerTaskletStatusReportBox.getValue() );
	}
	public boolean isStdErrorChecked() {
		return( _oStdErrorFailBox.getValue());
	}
	public boolean isFailureOnNonZeroChecked() {
		return( _oExitNonZeroBox.getValue());
	}
	public boolean isHideArgsBoxChecked() {
		return( _oHideArgsBox.getValue());
	}
	/**
	 * The first click constructs and positions the popup. Later clicks reuse it through show(),
	 * which rebuilds its rows from the bean's current names.
	 */
	@Override
	public void onClick(ClickEvent p_evt) {
		if (_oArgPopup == null) {
			_oArgPopup = new JobContextInputArgsPopup();
			_oArgPopup.positionAndShow();
		} else {
			_oArgPopup.show();
		}
	}
}
