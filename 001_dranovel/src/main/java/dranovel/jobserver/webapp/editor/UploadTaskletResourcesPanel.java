/*
 * Builds an editor view for the resource files of the task being edited: it lists them with one
 * check box each, deletes the checked ones, uploads new ones and refreshes on demand. Every server
 * call goes through TaskBeanAccess, using job and task IDs read from the editor instance at the
 * moment of the call, so the view follows whichever task is current. displayUploadedFiles rebuilds
 * both the on-screen list and _oFileCheckBoxList together. It runs after construction, on refresh,
 * after a delete or upload call that returns without error, and whenever the view is selected.
 */
package dranovel.jobserver.webapp.editor;

import echopoint.HorizontalPanel;
import echopoint.PushButton;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import nextapp.echo.CheckBox;
import nextapp.echo.Container;
import nextapp.echo.Filler;
import nextapp.echo.Font;
import nextapp.echo.Grid;
import nextapp.echo.Insets;
import nextapp.echo.Label;
import nextapp.echo.Panel;
import nextapp.echo.event.ActionEvent;
import nextapp.echo.event.ActionListener;
import nextapp.echo.filetransfer.event.UploadEvent;
import nextapp.echo.filetransfer.event.UploadListener;

import dranovel.jobserver.access.ServerTxException;
import dranovel.jobserver.access.TaskBeanAccess;
import dranovel.jobserver.webapp.common.AppErrorLabel;
import dranovel.jobserver.webapp.common.AppStatusLabel;
import dranovel.jobserver.webapp.common.AppTitlePanel;
import dranovel.wgf.base.HelpPanel;
import dranovel.wgf.base.MyUploadSelect;
import dranovel.wgf.base.SelectableViewListener;

/**
 *  View to manage tasklet resource files
 *   
 */
public class UploadTaskletResourcesPanel extends Panel implements ActionListener, SelectableViewListener, UploadListener 
{
  private EditorInstance _oAppInstance = null;
  private EditTaskBeanPanel _oEditTaskBeanPanel = null;

	private PushButton _oBackBtn = null;
	private AppErrorLabel _oMsgError = new AppErrorLabel();
	private AppStatusLabel _oStatusLabel = new AppStatusLabel();
	/**
	 * displayUploadedFiles empties and refills this container; everything above it is built once
	 * in the constructor.
	 */
	private Container _oMainBody = new Container();	
	private PushButton _oDeleteBtn = new echopoint.PushButton("Delete Selected");
	private PushButton _oRefreshBtn = new echopoint.PushButton("Refresh");

	private MyUploadSelect _oUploadSelect = null;
  
	private List<FileNameCheckBox> _oFileCheckBoxList = new ArrayList<FileNameCheckBox>();  // one check box per listed file
  
  /**
   * The check box carries the file name it stands for, so a delete can recover the names from the
   * selection without reading the grid labels.
   */
  class FileNameCheckBox extends CheckBox
  {
  	private String fileName = "";
  	public FileNameCheckBox(String fn)
  	{
  		super();
  		this.fileName = fn;
  	}
  	public String getFileName()
  	{
  		return this.fileName;
  	}
  }
  
  /**
   * Constructor
   * @param app
   * @param setTaskBeanPanel
   */
  @SuppressWarnings("unused")
	private UploadTaskletResourcesPanel() { }
  public UploadTaskletResourcesPanel(EditorInstance app, EditTaskBeanPanel setTaskBeanPanel)
  {    
    _oAppInstance = app;
    _oEditTaskBeanPanel  = setTaskBeanPanel;
        
		this.setHorizontalAlignment(2);
		
		HelpPanel hpPanel = new HelpPanel("help-docs/uploadTaskletResources-help.html", 580, 570);
		add(hpPanel);

		add(Filler.createVerticalStrut(5));
    add(new AppTitlePanel("Upload Tasklet Resources"));
		add(Filler.createVerticalStrut(20));		

		_oBackBtn = new PushButton("<-- Back");
    add(_oBackBtn);
    add(Filler.createHorizontalStrut(10));
    add(_oRefreshBtn);
    add(Filler.createHorizontalStrut(10));
    add(_oDeleteBtn);
    add(Filler.createHorizontalStrut(10));
    add(_oMsgError);
    add(_oStatusLabel);
  	_oDeleteBtn.addActionListener(this);
  	_oRefreshBtn.addActionListener(this);
  	_oBackBtn.addActionListener(this);		
		add(Filler.createVerticalStrut(20));
 
    _oUploadSelect = new MyUploadSelect();
    _oUploadSelect.setUploadListener(this);
    _oUploadSelect.setActive( true);
    _oUploadSelect.setSendButtonDisplayed(false);
    _oUploadSelect.setWidth(90);
    _oUploadSelect.setHeight(28);
    
    Grid gr0 = new Grid();
    add(gr0);
    Label xc = new Label("Upload New File");
		gr0.add(0, 0, Filler.createHorizontalStrut(10)).add(xc);
		gr0.add(0, 1, _oUploadSelect);
		
		add(Filler.createVerticalStrut(20));		
		add(_oMainBody);

		// The list is filled once here, so the view is not empty before its first selection.
		displayUploadedFiles();
  }
  
	/**
	 * Rebuilds the list of files in the tasklet resource directory
	 */
	private void displayUploadedFiles()
	{
		long jobID = _oAppInstance.getSelectedJob();
		long taskID = _oAppInstance.getCurrentEditTaskId();
		
		// Set the list of file names to a local data structure
		// so we can later tell which names to delete.
		_oFileCheckBoxList.clear();
	    
		TaskBeanAccess ta = new TaskBeanAccess();
		List<String> al = ta.getFilesInTaskletResourceDir(jobID, taskID);
		
		FileNameCheckBox fnCb = null;
		
		// Removing all children also drops the old check boxes from the screen, matching the
		// clearing of _oFileCheckBoxList above, so the list and the grid stay in step.
		_oMainBody.removeAll();
		
    HorizontalPanel xPan = new HorizontalPanel();
    Label xLab = new Label("Available Files");
    xLab.setFont(new Font(Font.ARIAL, Font.BOLD, 11));
		xPan.add(Filler.createHorizontalStrut(10));
    xPan.add(xLab);
    _oMainBody.add(xPan);

    Panel bodyPanel = new Panel();
		_oMainBody.add(Filler.createVerticalStrut(5));
    _oMainBody.add(bodyPanel);
    
    Grid gr = new Grid();
    gr.setBorderSize(5);
    bodyPanel.add(gr);
  	bodyPanel.setInsets(new Insets(40, 0));
  	
  	int i = 0;
  	
		// Each file gets row i, with its check box in column 0 and its name in column 1; for
		// example, files a.txt and b.cfg fill rows 0 and 1.
		for (String fn : al)
		{
	    Label lab = new Label(fn);
	    gr.add(1, i, lab);

			fnCb = new FileNameCheckBox(fn);
			_oFileCheckBoxList.add(fnCb);
			gr.add(0, i, fnCb);
			i++;
		}

	}
	
  
  /**
   * Handle the button presses
   */
  public synchronized void actionPerformed(ActionEvent e)
  {
  	_oMsgError.hide();
  	_oStatusLabel.hide();
 
  	if (e.getSource() == _oBackBtn)
    	_oAppInstance.selectView("edit taskbean");    
  	else if (e.getSource() == _oDeleteBtn)
  	{
   	  	
  		// With no files listed, nothing is sent; with files listed but none checked, an empty name
  		// list is still passed to the delete call.
  		if (_oFileCheckBoxList.size() == 0)
  			return;

   	  	List<String> delFileNames = new ArrayList<String>();

   	  	for (FileNameCheckBox x : _oFileCheckBoxList)
   	  	{
   	  		if (x.isSelected())
   	  			delFileNames.add(x.getFileName());
   	  	}
   	  	
   	  	// The IDs are read now rather than stored, so the delete targets the task currently being
   	  	// edited.
   	  	long jobID = _oAppInstance.getSelectedJob();
   	  	long taskletID = _oAppInstance.getCurrentEditTaskId();
   	  	TaskBeanAccess ta = new TaskBeanAccess();
   			try {
   				ta.deleteFileInTaskeltResourceDir(jobID, taskletID, delFileNames);
   				
   				// list is updated
   				displayUploadedFiles();
   			}
   			catch (ServerTxException ex)
   			{
   	    	_oMsgError.showText("Problem deleting file");    	
   			}
  	}
  	else if (e.getSource() == _oRefreshBtn)
  		displayUploadedFiles();
  }
  
	/**
	 * Refresh the file list when this view is selected
	 */
	public void selectionChange(boolean selected)
	{
		_oMsgError.hide();
  	_oStatusLabel.hide();
		// Only selection triggers a reload; deselection just clears the messages.
		if (selected)
			displayUploadedFiles();
	}

	/**
   * Method called when a uploaded file is received
   */
  public void fileUpload(UploadEvent upEvent)
  {
  	_oMsgError.hide();
  	_oStatusLabel.hide();

  	// The stream is taken first so that every exit path below, including the name rejection, can
  	// close it.
  	InputStream in = upEvent.getInputStream();  	
  	long jobID = _oAppInstance.getSelectedJob();
  	long taskletID = _oAppInstance.getCurrentEditTaskId();
  	
  	String fileName = baseFileName(upEvent.getFileName());
  	// Rejected names are null, blank after trimming, "." or "..", the last two being directory
  	// references rather than file names.
  	if (fileName == null || fileName.length() == 0 || fileName.equals(".") || fileName.equals(".."))
  	{
    	_oMsgError.showText("Problem uploading file");
  		try { if (in != null) in.close(); } catch (IOException ioex) {}
  		return;
  	}
  	
  	TaskBeanAccess ta = new TaskBeanAccess();
			try {
				ta.uploadFileInTaskeltResourceDir(jobID, taskletID, fileName, in);				
			}
			catch (ServerTxException ex)
			{
	    	_oMsgError.showText("Problem uploading file");    	
				// Returning here still runs the finally block, so the stream is closed, but the
				// list is not reloaded and no success message is shown.
				return;
			}
			finally
			{
				// The upload is over by this point, whether or not it succeeded, so a close failure is ignored.
				try {
					if (in != null)
						in.close();
				} catch (IOException ioex)
				{}
			}
  			
  		
  		// This is reached only when the upload call returns without ServerTxException; the reload
  		// makes the new file appear with its own check box.
  		displayUploadedFiles();
    	_oStatusLabel.showText("Success: Upload Completed");    	
  }
  
  public void invalidFileUpload(UploadEvent upEvent)
  {
  	_oMsgError.hide();
  	_oStatusLabel.hide();
  	_oMsgError.showText("Invalid file upload: " + upEvent.getFileName());
  }

  /**
   * Returns the last path component of a client-supplied file name
   */
  private static String baseFileName(String fn)
  {
  	// A null name stays null so that fileUpload can reject it.
  	if (fn == null)
  		return null;
  	// Takes whichever separator comes last, so both path styles work: "C:\docs\a.txt" gives idx 7
  	// and returns "a.txt", while a bare "a.txt" gives idx -1 and the whole name.
  	int idx = Math.max(fn.lastIndexOf('/'), fn.lastIndexOf('\\'));
  	// Trimming turns a name made only of spaces into an empty string, which the caller rejects.
  	return fn.substring(idx + 1).trim();
  }
}
