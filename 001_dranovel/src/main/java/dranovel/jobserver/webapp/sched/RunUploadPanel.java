package dranovel.jobserver.webapp.sched;

import echopoint.PushButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nextapp.echo.Grid;
import nextapp.echo.Label;
import nextapp.echo.Panel;
import nextapp.echo.TextField;
import nextapp.echo.event.ActionEvent;
import nextapp.echo.event.ActionListener;
import nextapp.echo.filetransfer.event.UploadEvent;
import nextapp.echo.filetransfer.event.UploadListener;

import dranovel.common.util.DirectoryUtil;
import dranovel.jobserver.util.FileBufferWrapper;
import dranovel.jobserver.util.ResourceFactory;
import dranovel.wgf.base.MyUploadSelect;

/**
 * Panel that holds the files uploaded for a job during a manual run.
 */
public class RunUploadPanel extends Panel implements UploadListener, ActionListener {
	/**
	 * Temp folders sit under WEB-INF/tmp_run_upload/<host name>/ in the servlet's real path.
	 */
	public static final String TMP_UPLOAD_DIR = "tmp_run_upload";
	
	private SimpleDateFormat _oDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat _oDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	// the text field of the property name
	private List<TextField> _oNameFieldList = new ArrayList<TextField>();
	// the text field of the property value
	private List<TextField> _oValueFieldList = new ArrayList<TextField>();

	/**
	 * The name, value, select, buffer and clear-button lists are parallel. Index i in each is the
	 * same row, so every row addition must append to all five.
	 */
	private List<MyUploadSelect> _oUploadSelectList = new ArrayList<MyUploadSelect>();
	private List<PushButton> _oClearFileBtnList = new ArrayList<PushButton>();

	/**
	 * A null entry means no file is held for that row.
	 */
	private List<FileBufferWrapper> _oUploadedByteArrayList = new ArrayList<FileBufferWrapper>();

	// holds GUI properties
	private Grid _oGrid = new Grid();

	/**
	 * Built as "<jobId>_<random digits>_<millis>", for example job 42 with random 0.123 gives
	 * "42_123_" followed by the current millis.
	 */
	private String _oUploadDirDynamicPath = null;
	
	/**
	 * A temp upload directory, File object to root upload dir for run
	 */
	private File _oRunUploadFolder = null;

	// Database ID to identify which job this panel applies to
	private long _lJobId = -1;
	
	/**
	 * True once a folder name exists. It is reset when the folder is cleared, so the next upload
	 * gets a fresh name and folder.
	 */
	private boolean _bTmpDirSetup = false;
	
	/**
	 * Property View Constructor.
	 * 
	 * @param iInputFieldCount The number of input fields to create
	 */
	public RunUploadPanel(int iInputFieldCount) {
		
		// At least one row is always built.
		if (iInputFieldCount < 1) {
			iInputFieldCount = 1;
		}
		
		TextField oNameFld;
		TextField oValueFld;
		Label oTmpLabel ;
		
		// create headers over property grid
		this.add(_oGrid);
		// Row 0 holds the headers, so data row i sits at grid row i + 1.
		oTmpLabel = null;
		oTmpLabel = new Label("Name");
		Grid.Cell oLabelCell = _oGrid.add(0, 0, oTmpLabel);
		oLabelCell.setHorizontalAlignment(4);
		oTmpLabel = null;
		oTmpLabel = new Label("Value");
		oLabelCell = _oGrid.add(1, 0, oTmpLabel);
		oLabelCell.setHorizontalAlignment(4);
		oTmpLabel = null;
		oTmpLabel = new Label("");
		oLabelCell = _oGrid.add(2, 0, oTmpLabel);
		oLabelCell.setHorizontalAlignment(4);
		oTmpLabel = null;
		oTmpLabel = new Label("");
		oLabelCell = _oGrid.add(3, 0, oTmpLabel);
		oLabelCell.setHorizontalAlignment(4);
		
		MyUploadSelect oTempSelect =  null;
		Grid.Cell oCell = null;
		PushButton oTempBtn = null;

		// create one row per input field
		for (int iIdx = 0; iIdx < iInputFieldCount; iIdx++) {
			// create fields
			oNameFld = new TextField();
			oValueFld = new TextField();
			// Read-only because it only shows the name of the uploaded file.
			oValueFld.setEditable(false);
			
			oTempSelect = new  MyUploadSelect();
			oTempSelect.setUploadListener(this);
			oTempSelect.setActive(true);
			oTempSelect.setSendButtonDisplayed(false);
			oTempSelect.setWidth(90);
			oTempSelect.setHeight(28);

			oTempBtn = new PushButton("Clear Upload");
			oTempBtn.addActionListener(this);
			// actionPerformed routes on this command, then finds the row by button identity.
			oTempBtn.setActionCommand("clearBtn");

			// add to array
			_oNameFieldList.add(oNameFld);
			_oValueFieldList.add(oValueFld);
			_oUploadSelectList.add(oTempSelect);
			_oUploadedByteArrayList.add(null);
			_oClearFileBtnList.add(oTempBtn);
			
			// add blank fields to grid
			oCell = _oGrid.add(0, iIdx + 1, oNameFld);
			oCell.setHorizontalAlignment(4);
			oCell.setVerticalAlignment(4);
			
			oCell = _oGrid.add(1, iIdx + 1, oValueFld);
			oCell.setHorizontalAlignment(4);
			oCell.setVerticalAlignment(4);
			
			oCell = _oGrid.add(2, iIdx + 1, oTempSelect);
			oCell.setHorizontalAlignment(4);
			oCell.setVerticalAlignment(4);
			
			oCell = _oGrid.add(3, iIdx + 1, oTempBtn);
			oCell.setHorizontalAlignment(4);
			oCell.setVerticalAlignment(4);
		}
	}

	/**
	 * Adds a supplied property to this view.
	 */
	public void addRow() {
		// 1 create a TextField and add to list
		TextField oNameFld = new TextField();
		_oNameFieldList.add(oNameFld);
		
		// 1 - create value field
		TextField oValueFld = new TextField();
		oValueFld.setEditable(false);
		_oValueFieldList.add(oValueFld);
		
		// 2) create upload select box
		MyUploadSelect oTempBox = new MyUploadSelect();
		oTempBox.setUploadListener(this);
		oTempBox.setActive(true);
		oTempBox.setSendButtonDisplayed(false);
		oTempBox.setWidth(90);
		oTempBox.setHeight(28);
		_oUploadSelectList.add(oTempBox);
		
		// no file uploaded yet
		_oUploadedByteArrayList.add(null);

		// 3) create clear file button
		PushButton oTempBtn = new PushButton("Clear Upload");
		oTempBtn.addActionListener(this);
		oTempBtn.setActionCommand("clearBtn");
		_oClearFileBtnList.add(oTempBtn);
		
		Grid.Cell oCell = null;
		int iRow = _oGrid.getSize().getHeight();
		oCell = _oGrid.add(0, iRow, oNameFld);
		oCell.setHorizontalAlignment(4);
		oCell.setVerticalAlignment(4);
		
		oCell = _oGrid.add(1, iRow, oValueFld);
		oCell.setHorizontalAlignment(4);
		oCell.setVerticalAlignment(4);

		oCell = _oGrid.add(2, iRow, oTempBox);
		oCell.setHorizontalAlignment(4);
		oCell.setVerticalAlignment(4);
		
		oCell = _oGrid.add(3, iRow, oTempBtn);
		oCell.setHorizontalAlignment(4);
		oCell.setVerticalAlignment(4);
	}

	/**
	 * Gets a map of the uploaded files keyed by the property names entered
	 * in the grid.
	 * 
	 * @return A map containing the property name/file pairs
	 * @throws ProperyMapException 
	 */
	public Map<String, FileBufferWrapper> getPropertyMap() throws ProperyMapException {
		// 1 property map
		Map<String, FileBufferWrapper> oMap = new HashMap<String, FileBufferWrapper>();

		// 1 cycle through all uploaded files with a property name
		for (int iIdx = 0; iIdx < _oUploadedByteArrayList.size(); iIdx++) {
			// Rows without a held file, or with a blank name, are skipped. Names are used
			// untrimmed. With duplicate names, the later row wins.
			if (_oUploadedByteArrayList.get(iIdx) != null) {
				String sName = _oNameFieldList.get(iIdx).getText();
				
				if (sName == null || sName.trim().length() == 0) {
					continue; // skip blank names - allowed
				}
				oMap.put(sName, _oUploadedByteArrayList.get(iIdx));
			}			
		}

		return oMap;
	}

	/**
	 * Clears all the properties.
	 * 
	 * @param lNewJobId the new job id to set
	 */
	public void clearProperties(long lNewJobId) {
		// Clears names, shown file names and held buffers, but keeps the rows themselves.
		Iterator<TextField> oField = _oNameFieldList.iterator();
		TextField oCurrField;

		while (oField.hasNext()) {
			oCurrField = oField.next();
			oCurrField.setText("");
		}
		
		oField = _oValueFieldList.iterator();
		while (oField.hasNext()) {
			oCurrField = oField.next();
			oCurrField.setText("");
		}
		
		for (int iIdx = 0; iIdx < _oUploadedByteArrayList.size(); iIdx ++) {
			_oUploadedByteArrayList.set(iIdx, null);
		}
		
		// This must run before _lJobId is replaced, since it decides on the old id. When the old
		// id is -1 it does nothing.
		clearCurrentTmpDir();
		
		_lJobId = lNewJobId;
	}

	/**
	 * Handle upload success.
	 * 
	 * @param event The upload event
	 * @see nextapp.echo.filetransfer.event.UploadListener#fileUpload(nextapp.echo.filetransfer.event.UploadEvent)
	 */
	public void fileUpload(UploadEvent event) {
		// The folder is made lazily on the first upload after construction or a clear.
		if (!_bTmpDirSetup) {
			this.generateDynDirPathName();
			this.createUploadDir();
		}
		
		Iterator<MyUploadSelect> oSelEnum = _oUploadSelectList.iterator();
		MyUploadSelect oFileUpldCntrll = null;
		int iIdx = 0;
		
		// Finds the row by matching the event source. The source must be one of this panel's
		// selects, or the index runs past the lists.
		while (oSelEnum.hasNext()) {
			if (oSelEnum.next().equals(event.getSource())) {
				break;
			}
			iIdx++;
		}
		
		oFileUpldCntrll = (MyUploadSelect) (event.getSource());
		_oValueFieldList.get(iIdx).setText(event.getFileName());
		_oUploadedByteArrayList.set(iIdx, null);

		InputStream oInStream = event.getInputStream();
		byte[] aBuffer = null;
		try {
			ByteArrayOutputStream oUsrOut = new ByteArrayOutputStream();
			 byte aBytes[] = new byte[1000];
				
			 int iBytesRead = 0, iCount = 0;
			 int iMaxSize = ResourceFactory.getInstance().getMaxUploadFileSize();
				
			 while (true) {
				iBytesRead = oInStream.read(aBytes);
				if (iBytesRead == -1) {
					break;
				}
				// the limit counts the bytes read so far
				iCount += iBytesRead;
				if (iCount > iMaxSize) {
					throw new IOException("File upload size exceeded max size allowed, MaxUploadFileSize=" + iMaxSize);
				}
				oUsrOut.write(aBytes, 0, iBytesRead);
			 }
			 aBuffer = oUsrOut.toByteArray();
			 // close streams
			 oUsrOut.close();
		} catch (IOException ex) {
			ex.printStackTrace();
			// On a read error the row is left without a held file.
			aBuffer = null;
			_oValueFieldList.get(iIdx).setText("");
			return;
		} finally {
			try {
				oInStream.close();
			} catch (IOException exClose) {
				exClose.printStackTrace();
			}
		}
		
		FileBufferWrapper oTemp = new FileBufferWrapper();
		oTemp.setFileName(event.getFileName());
		oTemp.setBuffer(aBuffer);
		_oUploadedByteArrayList.set(iIdx, oTemp);
	}

	/**
	 * Handle upload failure.
	 * 
	 * @param event The upload event
	 * @see nextapp.echo.filetransfer.event.UploadListener#invalidFileUpload(nextapp.echo.filetransfer.event.UploadEvent)
	 */
	public void invalidFileUpload(UploadEvent event) {
	}

	public String getUploadDirDynamicPathName() {
		return _oUploadDirDynamicPath;
	}

	private void createUploadDir() {
		String sFileSep = ResourceFactory.FILESEP;
		
		// Path is <real path>/WEB-INF/tmp_run_upload/<host>/<dynamic name>/.
		_oRunUploadFolder = new File(
				ResourceFactory.getInstance().getServletRealPath() 
				+ sFileSep 
				+ "WEB-INF"
				+ sFileSep
				+ TMP_UPLOAD_DIR
				+ sFileSep
				+ ResourceFactory.getInstance().getHostName()
				+ sFileSep
				+ _oUploadDirDynamicPath
				+ sFileSep);
		
		// A leftover folder with the same name is wiped so each setup starts empty.
		if (_oRunUploadFolder.exists()) {
			DirectoryUtil.deleteDirList(_oRunUploadFolder);
		}
		// creates tmp upload dir for current job
		_oRunUploadFolder.mkdirs();
	}

	// deletes current uploads temp folder
	private void clearCurrentTmpDir() {
		// -1 means no job has been set yet, so there is no folder to remove.
		if (_lJobId == -1) {
			return;
		}
		_bTmpDirSetup = false;
		if (_oRunUploadFolder != null && _oRunUploadFolder.exists()) {
			DirectoryUtil.deleteDirList(_oRunUploadFolder);
		}
	}

	private void generateDynDirPathName() {
		// substring(2) drops the leading "0." of the random value.
		_oUploadDirDynamicPath = _lJobId + "_"
				+ String.valueOf(Math.random()).substring(2)
				+ "_" + System.currentTimeMillis();
		_bTmpDirSetup = true;
	}
	
	/**
	 * Perform an action.
	 * 
	 * @param e The event
	 * @see nextapp.echo.event.ActionListener#actionPerformed(nextapp.echo.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		// Only the clicked row's buffer and shown file name are cleared. Its property name and the
		// temp folder are left alone.
		if (e.getActionCommand().equals("clearBtn")) {
			Iterator<PushButton> oClearBtnEnum = _oClearFileBtnList.iterator();
			PushButton oTempBtn = null;
			int iIdx = 0;
			
			while (oClearBtnEnum.hasNext()) {
				oTempBtn = oClearBtnEnum.next();
				if (oTempBtn.equals(e.getSource())) {
					break;
				}
				iIdx++;
			}
			_oUploadedByteArrayList.set(iIdx, null);
			
			// also reset upload text control
			_oValueFieldList.get(iIdx).setText("");
		}
	}

}
