/*
 * Builds an editor view that imports a job or app from an uploaded .jobx file and reports the
 * outcome. The constructor picks the App or Job wording and help page from the editor instance's
 * mode, and shows the run-status chooser only outside app mode. An upload reaches fileUpload,
 * which checks the file extension, passes a reader over the upload and the chosen run status to
 * JobAccess, and shows the imported name and ID. When the imported kind matches the editor's mode,
 * the new entry is also handed to the main editor panel so that its list matches the server.
 */
package dranovel.jobserver.webapp.editor;

import echopoint.PushButton;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import nextapp.echo.Color;
import nextapp.echo.DefaultSelectFieldModel;
import nextapp.echo.Filler;
import nextapp.echo.Grid;
import nextapp.echo.Label;
import nextapp.echo.Panel;
import nextapp.echo.SelectField;
import nextapp.echo.event.ActionEvent;
import nextapp.echo.event.ActionListener;
import nextapp.echo.filetransfer.UploadSelect;
import nextapp.echo.filetransfer.event.UploadEvent;
import nextapp.echo.filetransfer.event.UploadListener;

import dranovel.jobserver.access.JobAccess;
import dranovel.jobserver.access.JobImportException;
import dranovel.jobserver.access.JobImportResult;
import dranovel.jobserver.access.ServerTxException;
import dranovel.jobserver.webapp.common.AppErrorLabel;
import dranovel.jobserver.webapp.common.AppStatusLabel;
import dranovel.jobserver.webapp.common.AppTitlePanel;
import dranovel.wgf.base.HelpPanel;
import dranovel.wgf.base.SelectableViewListener;

/**
 *  View to import a job or app
 *   
 */
public class ImportJobPanel extends Panel implements ActionListener, SelectableViewListener, UploadListener 
{
  /**
   * These labels are used in both the title and the success message; _stAppMode starts as JOB and
   * becomes APP only when the instance is in app mode.
   */
  private static final String APP = "App", JOB = "Job";
  private String _stAppMode = JOB;
  private EditorInstance _oAppInstance = null;
  private EditorMainPanel _oEditorMainPanel = null;

	private PushButton _oMainBtn = null;
	private SelectField _oRunStatusChooser = new SelectField();
	/**
	 * Order matters: fileUpload reads index 0, "default", as no run status and passes null to the
	 * import.
	 */
	private String [] _arRunStatusTypes = { "default", "stop", "pause", "active" };
	private AppErrorLabel _oMsgError = new AppErrorLabel();
	private AppStatusLabel _oStatusLabel = new AppStatusLabel();
  
  /**
   * Constructor
   * @param app
   * @param editorMainPanel
   */
  @SuppressWarnings("unused")
	private ImportJobPanel() { }
  public ImportJobPanel(EditorInstance app, EditorMainPanel editorMainPanel)
  {    
    _oAppInstance = app;
    _oEditorMainPanel = editorMainPanel;
    if (_oAppInstance.isAppMode())
    	_stAppMode = APP;
        
		this.setHorizontalAlignment(2);
		
		HelpPanel hpPanel = null;  	
  	if (app.isAppMode())
  		hpPanel = new HelpPanel("help-docs/appEditorJobImport-help.html",580, 570);
		else
			hpPanel = new HelpPanel("help-docs/jobEditorJobImport-help.html",580, 570);
		add(hpPanel);
		add(Filler.createVerticalStrut(5));

    add(new AppTitlePanel("Import " + _stAppMode));
		add(Filler.createVerticalStrut(20));
		
		_oMainBtn = new PushButton("<-- Back");
		_oMainBtn .addActionListener(this);
    add(_oMainBtn);
    add(_oMsgError);
    add(_oStatusLabel);

		add(Filler.createVerticalStrut(20));
    // The chooser is set up even in app mode, where it is never added to the layout.
    _oRunStatusChooser.addActionListener(this);
    _oRunStatusChooser.setModel(new DefaultSelectFieldModel(_arRunStatusTypes));
		
		add(Filler.createVerticalStrut(20));
		if (!_oAppInstance.isAppMode())
		{
			Grid gr = new Grid();
			add(gr);
			
			gr.add(0, 0, new Label("Job Run Status"));
			gr.add(0, 1, _oRunStatusChooser);
		}
		
		add(Filler.createVerticalStrut(20));
 
		
		UploadSelect us = new nextapp.echo.filetransfer.UploadSelect();
    us.setBackground(new Color(0xdfdfdf));
    us.setForeground(Color.BLACK);
    us.setUploadListener(this);
    us.setSendButtonDisplayed(false);
    
		add(new Label("Select jobx file to import (must have extension .jobx)"));
    add(Filler.createVerticalStrut(1));
    add(us);   
  }
  
  /**
   * Handle the button presses
   */
  public synchronized void actionPerformed(ActionEvent e)
  {
  	// Both labels are cleared on any action, so a message from an earlier import does not linger.
  	_oMsgError.hide();
  	_oStatusLabel.hide();

  	if (e.getSource() == _oMainBtn)
    	_oAppInstance.selectView("main");    
  }
  
	public void selectionChange(boolean selected)
	{
	}

	/**
   * Method called when a uploaded file is received
   */
  public void fileUpload(UploadEvent upEvent)
  {
  	InputStream in = null;
  	Reader rd = null;
  	
  	try {
	  	
	  	_oMsgError.hide();
  		_oStatusLabel.hide();

  		String fn = upEvent.getFileName();
			// Only the ending is checked, and case counts: report.jobx passes, while report.JOBX
			// or report.xml is rejected before any stream is opened.
			if (! fn.endsWith(".jobx") )
			{
	    	_oMsgError.showText("Error: File must be end with \".jobx\" and be a job/app import file");			
				return;	    	
			}
			
			in = upEvent.getInputStream();

			rd = new InputStreamReader(in);

			JobAccess ja = new JobAccess();
			String runStatus = null;
			
			// For example, choosing "pause" (index 2) passes "pause" to the import, while leaving
			// "default" selected passes null.
			if (_oRunStatusChooser.getSelectedIndex() != 0)
				runStatus = _oRunStatusChooser.getSelectedItem().toString(); 
			
			JobImportResult jres = null;
			
			// The main editor panel decides which import call is made, while the editor instance
			// decides the labels and the list update below.
			if (_oEditorMainPanel.isApp())
				jres = ja.importAppTx(rd, runStatus);
			else
				jres = ja.importJobTx(rd, runStatus);
			
			String stDisplay = JOB; 
			if (!jres.isJob())
				stDisplay = APP;
			
    	_oStatusLabel.showText("Success: Imported " + stDisplay + ": " + jres.getJobName() + " [" + jres.getJobID() + "]");
    	
			// Now the new job/app exists on the job server.  To sync up the display
    	// tell the editor panel to add this job/app to the list of (visible) jobs
    	if (! _oAppInstance.isAppMode() == jres.isJob())
    		_oEditorMainPanel.importNewJob(jres.getJobID(), jres.getJobName());
  	}
  	catch (ServerTxException tx)
  	{
    	_oMsgError.showText("Error: Problem viewing results of importing jobx file: " + tx.getMessage());      	
  	}
  	catch (JobImportException tx2)
  	{
    	_oMsgError.showText("Error: Problem importing jobx file: " + tx2.getMessage());      	
  	}
  	finally
  	{
			// The import is over by this point, whether or not it succeeded, so a close failure is ignored.
			try {
				// The reader wraps the upload stream, so it is closed first; both are null-checked
				// because the extension check returns before either is created.
				if (rd != null)
					rd.close();
				if (in != null)
					in.close();
			} catch (IOException ioex)
			{}
  	}
  }
  
  public void invalidFileUpload(UploadEvent upEvent)
  {
  	_oMsgError.hide();
  	_oStatusLabel.hide();

  	_oMsgError.showText("Invalid file imported: " + upEvent.getFileName());
  }
}
