/*
 * Each time the view is shown it reads the selected job's tasklets and the deployed bundle types
 * from the server. From there the user goes back to "edit job" or on to the shared "edit taskbean"
 * view. The choosers' indexes point straight into _oTaskList and _oTypeList, so every reload
 * replaces a list and its chooser model together. Adding writes a new task model through
 * TaskBeanAccess, reloads the chain and opens the new task. A missing pick or a server failure
 * shows in the error label through AppLog.
 */
package dranovel.jobserver.webapp.editor;

import echopoint.HorizontalPanel;
import echopoint.PushButton;

import java.util.ArrayList;
import java.util.List;

import nextapp.echo.DefaultSelectFieldModel;
import nextapp.echo.Filler;
import nextapp.echo.Label;
import nextapp.echo.Panel;
import nextapp.echo.SelectField;
import nextapp.echo.event.ActionEvent;
import nextapp.echo.event.ActionListener;

import dranovel.jobserver.access.ServerTxException;
import dranovel.jobserver.access.TaskBeanAccess;
import dranovel.jobserver.core.flow.dba.TaskModelRO;
import dranovel.jobserver.core.flow.dba.TaskModelW;
import dranovel.jobserver.webapp.common.AppErrorException;
import dranovel.jobserver.webapp.common.AppErrorLabel;
import dranovel.jobserver.webapp.common.AppLog;
import dranovel.jobserver.webapp.common.AppTitlePanel;
import dranovel.wgf.base.SelectableViewListener;

/**
 * The "config taskbean" view: the tasklets (weblets) of the selected job (app) in chain order. The
 * user picks one to edit (EditTaskBeanPanel, view "edit taskbean") or adds one of a bundle type,
 * which joins the end of the chain and opens for editing.
 */
public class ConfigTaskBeanChainPanel extends Panel implements ActionListener, SelectableViewListener {
	private EditorInstance _oAppInstance = null;
	private String _stLetMode = null;
	private PushButton _oBackBtn = new PushButton("<-- Back");
	private SelectField _oTaskChooser = new SelectField();
	private PushButton _oEditBtn = null;
	private SelectField _oTypeChooser = new SelectField();
	private PushButton _oAddBtn = null;
	private Label _oJobLabel = new Label();
	private AppErrorLabel _oErrorLabel = new AppErrorLabel();
	// the listed tasklets and bundle entries ("<type> -- <name>"), in the order of the choosers
	private List<TaskModelRO> _oTaskList = new ArrayList<TaskModelRO>();
	private List<String> _oTypeList = new ArrayList<String>();

	public ConfigTaskBeanChainPanel(EditorInstance oAppInstance) {
		_oAppInstance = oAppInstance;
		// Holds "Weblet" in app mode and "Tasklet" otherwise; it feeds the button labels, the list
		// caption and the error texts.
		_stLetMode = oAppInstance.isAppMode() ? "Weblet" : "Tasklet";
		setHorizontalAlignment(2);
		add(new AppTitlePanel(oAppInstance.isAppMode() ? "Configure Application" : "Edit Workflow"));
		add(Filler.createVerticalStrut(10));
		add(_oBackBtn);
		add(Filler.createVerticalStrut(10));
		add(_oJobLabel);
		add(_oErrorLabel);
		add(Filler.createVerticalStrut(10));

		_oEditBtn = new PushButton("Edit " + _stLetMode);
		HorizontalPanel oHPanel = new HorizontalPanel();
		oHPanel.setCellSpacing(10);
		oHPanel.add(new Label(_stLetMode + "s:"));
		oHPanel.add(_oTaskChooser);
		oHPanel.add(_oEditBtn);
		add(oHPanel);

		_oAddBtn = new PushButton("Add " + _stLetMode);
		oHPanel = new HorizontalPanel();
		oHPanel.setCellSpacing(10);
		oHPanel.add(new Label("Type:"));
		oHPanel.add(_oTypeChooser);
		oHPanel.add(_oAddBtn);
		add(oHPanel);

		_oBackBtn.addActionListener(this);
		_oEditBtn.addActionListener(this);
		_oAddBtn.addActionListener(this);
	}

	/** Shown: the selected job's tasklets and the bundle types are read anew. */
	public void selectionChange(boolean bSelected) {
		// Hiding the view reloads nothing; only showing it does.
		if (!bSelected)
			return;
		_oErrorLabel.hide();
		// The job name and id come from the editor instance, so they show whichever job it holds
		// at the moment the view appears.
		_oJobLabel.setText(_oAppInstance.getSelectedJobName() + " (ID " + _oAppInstance.getSelectedJob() + ")");
		try {
			loadTasks();
			// App mode lists applet bundles and workflow mode lists tasklet bundles; addTask
			// depends on their "<type> -- <name>" form.
			_oTypeList = new TaskBeanAccess().getTaskBeanJarDirs(_oAppInstance.isAppMode()
					? TaskBeanAccess.SFB_TYPE.APPLET : TaskBeanAccess.SFB_TYPE.TASKLET);
			_oTypeChooser.setModel(new DefaultSelectFieldModel(_oTypeList.toArray()));
			// With no bundle deployed nothing is picked, so pressing Add then reports "Select a
			// type first".
			_oTypeChooser.setSelectedIndex(_oTypeList.isEmpty() ? -1 : 0);
		} catch (ServerTxException oEx) {
			AppLog.logMsg(_oErrorLabel, oEx);
		}
	}

	private void loadTasks() throws ServerTxException {
		_oTaskList = new TaskBeanAccess().getTaskModelList(_oAppInstance.getSelectedJob());
		String[] arItems = new String[_oTaskList.size()];
		for (int i = 0; i < arItems.length; i++)
			arItems[i] = _oTaskList.get(i).getId() + ": " + _oTaskList.get(i).getName() + " [" + _oTaskList.get(i).getType() + "]";
		_oTaskChooser.setModel(new DefaultSelectFieldModel(arItems));
		_oTaskChooser.setSelectedIndex(arItems.length == 0 ? -1 : 0);
	}

	public void actionPerformed(ActionEvent e) {
		_oErrorLabel.hide();
		try {
			if (e.getSource() == _oBackBtn) {
				_oAppInstance.selectView("edit job");
			} else if (e.getSource() == _oEditBtn) {
				int i = _oTaskChooser.getSelectedIndex();
				// Catches both -1 (nothing picked) and an index beyond the list, which keeps the
				// get below in range.
				if (i < 0 || i >= _oTaskList.size())
					throw new AppErrorException("Select a " + _stLetMode + " first");
				editTask(_oTaskList.get(i).getId());
			} else if (e.getSource() == _oAddBtn) {
				int i = _oTypeChooser.getSelectedIndex();
				if (i < 0 || i >= _oTypeList.size())
					throw new AppErrorException("Select a type first");
				addTask(_oTypeList.get(i));
			}
		} catch (AppErrorException oEx) {
			AppLog.logMsg(_oErrorLabel, oEx);
		} catch (ServerTxException oEx) {
			AppLog.logMsg(_oErrorLabel, oEx);
		}
	}

	/** A tasklet of the bundle entry ("<type> -- <name>"), named after the bundle, ends the chain. */
	private void addTask(String stEntry) throws ServerTxException {
		// The new id is one above the highest existing id and never below 1: ids 1, 2 and 5 give
		// 6, and an empty chain gives 1.
		long lTaskId = 1;
		for (TaskModelRO oTask : _oTaskList)
			lTaskId = Math.max(lTaskId, oTask.getId() + 1);
		// For the entry "ftp -- FTP Get", iSep is 3, so the type is "ftp"; adding 4 (the
		// separator's length) gives the name "FTP Get".
		int iSep = stEntry.indexOf(" -- ");
		TaskModelW oModel = new TaskModelW(_oAppInstance.getSelectedJob(), lTaskId);
		oModel.setType(stEntry.substring(0, iSep));
		oModel.setName(stEntry.substring(iSep + 4));
		oModel.setEnabled(1);
		// The second argument is true for a workflow and false in app mode.
		new TaskBeanAccess().updateTaskBeanTX(oModel, !_oAppInstance.isAppMode());
		// Reloading puts the new task into both the chooser and _oTaskList before its edit view
		// opens.
		loadTasks();
		editTask(lTaskId);
	}

	private void editTask(long lTaskId) {
		// The task id is stored first so that it is in place before the edit view is selected.
		_oAppInstance.setCurrentEditTaskId(lTaskId);
		// A null result is taken to mean the view does not exist yet, so the edit panel is built
		// on first use, then selected; later calls reuse it.
		if (_oAppInstance.selectView("edit taskbean") == null) {
			_oAppInstance.addView(new EditTaskBeanPanel(_oAppInstance), "edit taskbean");
			_oAppInstance.selectView("edit taskbean");
		}
	}
}
