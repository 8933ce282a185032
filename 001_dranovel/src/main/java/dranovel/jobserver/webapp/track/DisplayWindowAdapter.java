/*
 * Shows a popup of twelve check boxes that lets the user choose which columns the job log report
 * table shows, and stores the choice in the parent tab's display-fields config. The constructor
 * copies each config flag into its box and then builds the window. Apply copies every box back
 * into its flag and then closes the window. The popup reference is cleared when the window is
 * closing, so the parent tab can call isWindowClosed and then either reopen a new window or bring
 * the open one to the front.
 */
package dranovel.jobserver.webapp.track;

import echopoint.PushButton;

import nextapp.echo.CheckBox;
import nextapp.echo.ContentPane;
import nextapp.echo.Filler;
import nextapp.echo.Grid;
import nextapp.echo.Label;
import nextapp.echo.Panel;
import nextapp.echo.Window;
import nextapp.echo.event.ActionEvent;
import nextapp.echo.event.ActionListener;
import nextapp.echo.event.WindowEvent;
import nextapp.echo.event.WindowListener;

import dranovel.jobserver.webapp.common.LookFeel;

/*************************************************************************************
 * Title: DisplayWindowAdapter
 * Description: An event handler for the window that appears on top of the tracklog
 * 				panel, and lets the user pick information from the log to display.
 */

public class DisplayWindowAdapter implements ActionListener, WindowListener 
{
	/**
	 * Supplies both the shared display config and the application instance the popup is added to.
	 * It must be non-null, because the constructor dereferences it at once.
	 */
	private JobLogPanelTab 	_oParentWindow = null;
	/**
	 * Created once per adapter, and this adapter is registered as its listener once. Each new
	 * window re-adds the same button.
	 */
	private PushButton		_oApplyBtn = new PushButton("Apply");
	
	/**
	 * Holds the popup now on screen. setupWindow sets it and windowClosing clears it, and
	 * isWindowClosed reports only whether it is null.
	 */
	private Window					_oPopupWindow = null;
	/**
	 * The boxes are created once per adapter and re-added to every window that setupWindow builds.
	 * A reopened window therefore shows the states the boxes had when the last window closed,
	 * whether or not Apply was pressed.
	 */
	private CheckBox				_oJobIDBox = new CheckBox("Job ID");
	private CheckBox				_oUserNameBox = new CheckBox("Username");
	private CheckBox				_oScheduledDateBox = new CheckBox("Scheduled Date");
	private CheckBox				_oEnterQueueDateBox = new CheckBox("Enter Queue Date");
	private CheckBox				_oBeginExecutionDateBox = new CheckBox("Execution Start Date");
	private CheckBox				_oStartModeBox = new CheckBox("Start Mode");
	private CheckBox				_oDomainRunIn = new CheckBox("Partition");
	private CheckBox				_oAgentRunIn = new CheckBox("Node");
	private CheckBox				_oExternalJvmStatus = new CheckBox("Run Mode");
	private CheckBox				_oUserExitStatus = new CheckBox("Status Code");
	private CheckBox				_oUserExitMsg = new CheckBox("Status Message");
	private CheckBox				_oKillMsg = new CheckBox("Kill Details");
	
	/******************************************************************************
	 * Constructor for the window.
	 * @param tab
	 */
	
	public DisplayWindowAdapter(JobLogPanelTab tab)
	{
		_oParentWindow = tab;
		// The listener is added here rather than in setupWindow, so repeated reopen calls do not
		// attach this adapter to the button more than once.
		_oApplyBtn.addActionListener(this);
		// Every flag seeds its box, since Apply writes every flag from the box states.
		if(_oParentWindow._oDisplayFieldsConfig.bJobID) _oJobIDBox.setSelected(true);
		if(_oParentWindow._oDisplayFieldsConfig.bUserName) _oUserNameBox.setSelected(true);
		if(_oParentWindow._oDisplayFieldsConfig.bSchedDate) _oScheduledDateBox.setSelected(true);
		if(_oParentWindow._oDisplayFieldsConfig.bEnterQueueDate) _oEnterQueueDateBox.setSelected(true);
		if(_oParentWindow._oDisplayFieldsConfig.bBeginExecutionDate) _oBeginExecutionDateBox.setSelected(true);
		if(_oParentWindow._oDisplayFieldsConfig.bStartMode) _oStartModeBox.setSelected(true);
		if(_oParentWindow._oDisplayFieldsConfig.bDomainRunIn) _oDomainRunIn.setSelected(true);
		if(_oParentWindow._oDisplayFieldsConfig.bAgentRunIn) _oAgentRunIn.setSelected(true);
		if(_oParentWindow._oDisplayFieldsConfig.bKillMsg) _oKillMsg.setSelected(true);
		if(_oParentWindow._oDisplayFieldsConfig.bExternalJVM) _oExternalJvmStatus.setSelected(true);
		if(_oParentWindow._oDisplayFieldsConfig.bUserExitMsg) _oUserExitMsg.setSelected(true);
		if(_oParentWindow._oDisplayFieldsConfig.bUserExitStatus)_oUserExitStatus.setSelected(true);
		
		// The window is built last, so every box already holds its config state when first shown.
		setupWindow();
	}

	/******************************************************************************
	 * Reopens the popup Window.
	 */
	
	public void reopen()
	{
		// Builds a brand-new Window, because windowClosing dropped the old reference. Calling this
		// while a popup is still open adds a second window and overwrites the reference to the
		// first.
		setupWindow();
	}
	
	/******************************************************************************
	 * For main tab to determine if this popup window has been closed.
	 */
	
	public boolean isWindowClosed() 
	{
		if ( _oPopupWindow == null ) return true;
		return false;
	}

	/******************************************************************************
	 * Popup the task to the front.
	 */
	
	public void popToTop() 
	{
		// Only valid while isWindowClosed returns false, since the reference is null after
		// windowClosing.
		_oPopupWindow.toFront();
	}

	/****************************************************************
	 * Action Performed: applies the selected fields to the job log
	 * display configuration and closes the popup window.
	 */
	
	public synchronized void actionPerformed(ActionEvent event) 
	{
		// Any action whose source is not the Apply button is ignored.
		if(event.getSource() == _oApplyBtn)
		{
			// Each box maps one to one onto its flag. For example, unticking Job ID and pressing
			// Apply sets bJobID to false, even if it was true before.
			if(_oJobIDBox.isSelected()) _oParentWindow._oDisplayFieldsConfig.bJobID = true;
			else _oParentWindow._oDisplayFieldsConfig.bJobID = false;
			
			if(_oUserNameBox.isSelected()) _oParentWindow._oDisplayFieldsConfig.bUserName = true;
			else _oParentWindow._oDisplayFieldsConfig.bUserName = false;
			
			if(_oScheduledDateBox.isSelected()) _oParentWindow._oDisplayFieldsConfig.bSchedDate = true;
			else _oParentWindow._oDisplayFieldsConfig.bSchedDate = false;
			
			if(_oEnterQueueDateBox.isSelected()) _oParentWindow._oDisplayFieldsConfig.bEnterQueueDate = true;
			else _oParentWindow._oDisplayFieldsConfig.bEnterQueueDate = false;
			
			if(_oBeginExecutionDateBox.isSelected()) _oParentWindow._oDisplayFieldsConfig.bBeginExecutionDate = true;
			else _oParentWindow._oDisplayFieldsConfig.bBeginExecutionDate = false;
			
			if(_oStartModeBox.isSelected()) _oParentWindow._oDisplayFieldsConfig.bStartMode = true;
			else _oParentWindow._oDisplayFieldsConfig.bStartMode = false;
			
			if(_oDomainRunIn.isSelected()) _oParentWindow._oDisplayFieldsConfig.bDomainRunIn = true;
			else _oParentWindow._oDisplayFieldsConfig.bDomainRunIn = false;
			
			if(_oAgentRunIn.isSelected()) _oParentWindow._oDisplayFieldsConfig.bAgentRunIn = true;
			else _oParentWindow._oDisplayFieldsConfig.bAgentRunIn = false;
			
			if(_oExternalJvmStatus.isSelected()) _oParentWindow._oDisplayFieldsConfig.bExternalJVM = true;
			else _oParentWindow._oDisplayFieldsConfig.bExternalJVM = false;
			
			if(_oUserExitStatus.isSelected()) _oParentWindow._oDisplayFieldsConfig.bUserExitStatus = true;
			else _oParentWindow._oDisplayFieldsConfig.bUserExitStatus = false;
			
			if(_oUserExitMsg.isSelected()) _oParentWindow._oDisplayFieldsConfig.bUserExitMsg = true;
			else _oParentWindow._oDisplayFieldsConfig.bUserExitMsg = false;
			
			if(_oKillMsg.isSelected()) _oParentWindow._oDisplayFieldsConfig.bKillMsg = true;
			else _oParentWindow._oDisplayFieldsConfig.bKillMsg = false;
			
			// Closing comes after all twelve flags are written, so the config is fully updated
			// before the window goes away.
			_oPopupWindow.userClose();
		}
		
	}

	/**********************************************************************************
	 * Window events.
	 */
	
	public void windowClosed(WindowEvent event) 
	{
		windowEvent(event);
	}

	public void windowClosing(WindowEvent event) 
	{
		windowEvent(event);
		// Clearing the reference is what makes isWindowClosed return true, and it lets reopen
		// build a new window.
		_oPopupWindow = null;
	}

	public void windowEvent(WindowEvent event) 
	{
		WindowEvent copy = event;
	}

	public void windowOpened(WindowEvent event) 
	{
		windowEvent(event);
	}

	/**********************************************************************************
	 * Private convenience function for setting up a Window. Handles all the titles,
	 * UI attributes, and layout for the Popup window.
	 */
	
	private void setupWindow()
	{
		// Each call creates a new window with a fixed size of 300 by 350, and this adapter listens
		// to it for window events.
		_oPopupWindow = new Window("Edit Report Columns");
		_oPopupWindow.setDefaultCloseOperation(3);
		_oPopupWindow.setVisible(true);
		_oPopupWindow.addWindowListener(this);
		_oPopupWindow.setWidth(300);
		_oPopupWindow.setHeight(350);
		
		ContentPane contentPane = new ContentPane();
		contentPane.setBackground(LookFeel.APP_BG_COLOR);
		_oPopupWindow.setContent(contentPane);
	
		Panel tablePanel = new Panel();
		tablePanel.setHorizontalAlignment(4);
		contentPane.add(tablePanel);
		
		// Spacer above the heading label, separating it from the top of the pane.
		tablePanel.add(Filler.createVerticalStrut(20));	
		tablePanel.add(new Label("(Select Columns to Show in Report Table)"));
		
		Grid figureProperties = new Grid();
		figureProperties.setCellMargin(5);
		figureProperties.setBorderSize(2);
		tablePanel.add(figureProperties);
		
		// Create the content (the set of CheckBox)
		
		Grid.Cell cell = new Grid.Cell();
		// The boxes are stacked in one cell with small vertical struts between them. Their order
		// here sets the order the user sees, which differs slightly from the order Apply writes
		// the flags in.
		cell.add(_oJobIDBox);
		cell.add(Filler.createVerticalStrut(2));
		cell.add(_oUserNameBox);
		cell.add(Filler.createVerticalStrut(2));
		cell.add(_oScheduledDateBox);
		cell.add(Filler.createVerticalStrut(2));
		cell.add(_oEnterQueueDateBox);
		cell.add(Filler.createVerticalStrut(2));
		cell.add(_oBeginExecutionDateBox);
		cell.add(Filler.createVerticalStrut(2));
		cell.add(_oStartModeBox);
		cell.add(Filler.createVerticalStrut(2));
		cell.add(_oDomainRunIn);
		cell.add(Filler.createVerticalStrut(2));
		cell.add(_oAgentRunIn);
		cell.add(Filler.createVerticalStrut(2));
		cell.add(_oExternalJvmStatus);
		cell.add(Filler.createVerticalStrut(2));
		cell.add(_oUserExitStatus);
		cell.add(Filler.createVerticalStrut(2));
		cell.add(_oUserExitMsg);
		cell.add(Filler.createVerticalStrut(2));
		cell.add(_oKillMsg);
		
		// The single cell is placed at row 0, column 0, so the grid holds one column of boxes.
		figureProperties.add(0,0, cell);
		contentPane.add(Filler.createVerticalStrut(20));
		// The Apply button goes directly on the content pane, below the grid and a spacer, not
		// inside the bordered grid.
		contentPane.add(_oApplyBtn);
		// Adding the window to the parent's application instance is the last step, after the
		// listener, content and layout are all set.
		_oParentWindow._oAppInstance.addWindow(_oPopupWindow);
	}
}
