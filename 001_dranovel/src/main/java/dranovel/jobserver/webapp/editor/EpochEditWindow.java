/*
 * Builds a popup for one tasklet of one job and keeps its own copy of the version strings,
 * index-aligned with the chooser. loadEpochs fills both from the server when the window opens and
 * again after each successful delete or add, and the owning EditTaskBeanPanel is then told to
 * refresh. Errors from parsing or the server are shown in the popup's error label and leave the
 * list as it was. windowClosing clears the window reference, which getWindowUsed and closeWindow
 * rely on to tell whether the popup is still open.
 */
package dranovel.jobserver.webapp.editor;

import echopoint.HorizontalPanel;
import echopoint.PushButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nextapp.echo.DefaultSelectFieldModel;
import nextapp.echo.Label;
import nextapp.echo.Panel;
import nextapp.echo.SelectField;
import nextapp.echo.TextField;
import nextapp.echo.Window;
import nextapp.echo.event.ActionEvent;
import nextapp.echo.event.ActionListener;
import nextapp.echo.event.WindowEvent;
import nextapp.echo.event.WindowListener;

import dranovel.jobserver.access.ServerTxException;
import dranovel.jobserver.access.TaskBeanAccess;
import dranovel.jobserver.core.flow.dba.TaskModelRO;
import dranovel.jobserver.core.flow.dba.TaskModelW;
import dranovel.jobserver.util.EpochWrapper;
import dranovel.jobserver.webapp.common.AppErrorLabel;

/**
 * The popup with the past and future versions of a tasklet's input bean: a version can be
 * deleted (not the only one), or the input bean in effect now copied to a new effective time.
 * Each change reloads the tasklet's edit screen.
 */
public class EpochEditWindow implements ActionListener, WindowListener {
	/**
	 * Format the user types a new effective time in; list entries are parsed with
	 * EpochWrapper.EPOCH_PATTERN instead.
	 */
	private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm";

	private long _lTaskId = -1;
	private long _lJobId = -1;
	private EditorInstance _oAppInstance = null;
	private EditTaskBeanPanel _oEditPanel = null;
	private Window _oWindow = null;
	private SelectField _oEpochChooser = new SelectField();
	private PushButton _oDeleteBtn = new PushButton("Delete Version");
	private TextField _oNewEpochField = new TextField(16);
	private PushButton _oAddBtn = new PushButton("Add Version");
	private PushButton _oCloseBtn = new PushButton("Close");
	private AppErrorLabel _oErrorLabel = new AppErrorLabel();
	/**
	 * Version strings shown in the chooser, same order, so a chooser index picks the entry to
	 * delete.
	 */
	private List<String> _oEpochList = new ArrayList<String>();

	public EpochEditWindow(long lTaskId, long lJobId, EditorInstance oAppInstance, EditTaskBeanPanel oEditPanel) {
		_lTaskId = lTaskId;
		_lJobId = lJobId;
		_oAppInstance = oAppInstance;
		_oEditPanel = oEditPanel;
	}

	/** Opens the window. */
	public void initGUI() {
		_oWindow = new Window("Tasklet Input Versions");
		_oWindow.setDefaultCloseOperation(3);
		_oWindow.addWindowListener(this);
		_oWindow.setWidth(500);
		_oWindow.setHeight(300);
		Panel oPane = new Panel();
		oPane.setHorizontalAlignment(2);
		HorizontalPanel oHPanel = new HorizontalPanel();
		oHPanel.setCellSpacing(10);
		oHPanel.add(_oEpochChooser);
		oHPanel.add(_oDeleteBtn);
		oPane.add(oHPanel);
		oHPanel = new HorizontalPanel();
		oHPanel.setCellSpacing(10);
		oHPanel.add(new Label("Effective (" + TIME_PATTERN + "):"));
		oHPanel.add(_oNewEpochField);
		oHPanel.add(_oAddBtn);
		oPane.add(oHPanel);
		oPane.add(_oCloseBtn);
		oPane.add(_oErrorLabel);
		_oWindow.setContent(oPane);
		_oDeleteBtn.addActionListener(this);
		_oAddBtn.addActionListener(this);
		_oCloseBtn.addActionListener(this);
		loadEpochs();
		_oWindow.setVisible(true);
		// Registered with the instance after it is made visible, so the popup appears in the
		// user's session.
		_oAppInstance.addWindow(_oWindow);
	}

	/** The open window; null once it is closed. */
	public Window getWindowUsed() {
		return _oWindow;
	}

	public void closeWindow() {
		// After the user closes the window, windowClosing has set it to null and this does
		// nothing.
		if (_oWindow != null)
			_oWindow.userClose();
	}

	private void loadEpochs() {
		try {
			TaskModelRO oTask = new TaskBeanAccess().getTaskModel(_lJobId, _lTaskId, true);
			// The chooser entries are the effective-time strings held by the tasklet's epoch
			// wrapper.
			_oEpochList = oTask.getBeanEpochWrapper().calEffList;
		} catch (ServerTxException e) {
			_oErrorLabel.showText("Error: " + e.getMessage());
			// On a server error the chooser is emptied instead of keeping stale entries.
			_oEpochList = new ArrayList<String>();
		}
		_oEpochChooser.setModel(new DefaultSelectFieldModel(_oEpochList.toArray()));
		// -1 leaves an empty chooser with no selection; otherwise the first version is picked.
		_oEpochChooser.setSelectedIndex(_oEpochList.isEmpty() ? -1 : 0);
	}

	public synchronized void actionPerformed(ActionEvent e) {
		_oErrorLabel.hide();
		try {
			if (e.getSource() == _oCloseBtn) {
				closeWindow();
				return;
			} else if (e.getSource() == _oDeleteBtn) {
				int i = _oEpochChooser.getSelectedIndex();
				// Refuses a missing or out-of-range selection, and refuses when only one version
				// is left: with one entry, size is 1 and nothing is deleted.
				if (i < 0 || i >= _oEpochList.size() || _oEpochList.size() == 1) {
					_oErrorLabel.showText("Select a version; the only version cannot be deleted");
					return;
				}
				// The chosen string is turned back into a time with the same pattern the wrapper
				// wrote it in.
				new TaskBeanAccess().deleteInputBeanEpochTX(_lJobId, _lTaskId,
						new SimpleDateFormat(EpochWrapper.EPOCH_PATTERN).parse(_oEpochList.get(i)));
			} else if (e.getSource() == _oAddBtn) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(new SimpleDateFormat(TIME_PATTERN).parse(_oNewEpochField.getText().trim()));
				// Only the bean returned now can be copied; with none there is nothing to store
				// under the new time.
				Object oBean = new TaskBeanAccess().getTaskModel(_lJobId, _lTaskId, false).getInputBean();
				if (oBean == null) {
					_oErrorLabel.showText("No input in effect now to copy");
					return;
				}
				TaskModelW oModel = new TaskModelW(_lJobId, _lTaskId);
				// The copied bean is stored under the typed time as a new version of this tasklet.
				oModel.setInputBean(oBean, cal);
				new TaskBeanAccess().updateTaskBeanTX(oModel);
			}
			// Reached only after a delete or add went through; close and refused actions return
			// earlier.
			loadEpochs();
			_oEditPanel.refreshScreen();
		} catch (ParseException ex) {
			// Thrown by either parse, the typed time or a list entry.
			_oErrorLabel.showText("Error: the time must be given as " + TIME_PATTERN);
		} catch (ServerTxException ex) {
			_oErrorLabel.showText("Error: " + ex.getMessage());
		}
	}

	public void windowClosing(WindowEvent e) {
		// Marks the popup as closed, so a later closeWindow does not close it twice.
		_oWindow = null;
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}
}
