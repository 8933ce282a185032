/*
 * Builds and runs a web admin panel for the job server's Mesos framework connection: it shows
 * connection status, lets users with edit rights connect, disconnect, change the master URL and
 * credentials, and switch between accepting and declining offers, and it shows statistics on the
 * last offers and on pending job requests. The GUI is built lazily on first selection, and every
 * later selection, button press or save ends in refreshModel, which re-reads one MesosServerInfo
 * snapshot through a new ServerAccess and rewrites every label, field and stats grid from it. Each
 * server call's ServerTxException is caught at the event handler and shown in the error label.
 * Both stats grids are cleared and rebuilt from totals, averages and maxima that are computed into
 * a CpuMemStatsWrapper.
 */
package dranovel.jobserver.webapp.sysadmin;

import com.google.protobuf.InvalidProtocolBufferException;

import echopoint.ConfirmButton;
import echopoint.PushButton;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nextapp.echo.Color;
import nextapp.echo.DefaultSelectFieldModel;
import nextapp.echo.Filler;
import nextapp.echo.Grid;
import nextapp.echo.Insets;
import nextapp.echo.Label;
import nextapp.echo.Panel;
import nextapp.echo.PasswordField;
import nextapp.echo.SelectField;
import nextapp.echo.TextArea;
import nextapp.echo.TextField;
import nextapp.echo.event.ActionEvent;
import nextapp.echo.event.ActionListener;

import org.apache.mesos.Protos;

import dranovel.jobserver.access.ServerAccess;
import dranovel.jobserver.access.ServerTxException;
import dranovel.jobserver.core.flow.MesosServerInfo;
import dranovel.jobserver.mesos.JobResourceRequest;
import dranovel.jobserver.mesos.MesosOffersStats;
import dranovel.jobserver.mesos.MesosPendingRequestsStats;
import dranovel.jobserver.mesos.QueueResourceReq;
import dranovel.jobserver.webapp.common.AppErrorLabel;
import dranovel.jobserver.webapp.common.AppLog;
import dranovel.jobserver.webapp.common.AppStatusLabel;
import dranovel.jobserver.webapp.common.AppTitlePanel;
import dranovel.jobserver.webapp.common.LookFeel;
import dranovel.jobserver.webapp.common.NameValueLabel;
import dranovel.wgf.base.AuthInstance;
import dranovel.wgf.base.HelpPanel;
import dranovel.wgf.base.SelectableViewListener;

/**
 * Admin tab panel; it acts as the listener for its own buttons and for tab selection changes.
 */
public class MesosAdminTab extends Panel implements ActionListener, SelectableViewListener {
	private AuthInstance _oAppInstance = null;
	private PushButton _oUpdateMasterUrlBtn  = new PushButton("Update");
	private ConfirmButton _oDisconnectBtn  = new ConfirmButton("Disconnect");
	/**
	 * Its visibility is switched against the Disconnect button in refreshModel, so only one of the
	 * two shows at a time for users with edit rights.
	 */
	private PushButton _oConnectBtn  = new ConfirmButton("Connect");
	private PushButton _oUpdateAcceptStastusBtn  = new PushButton("Update");
	private PushButton _oRefreshBtn  = new PushButton("Refresh");
	// true once the GUI has been built
	private boolean _bGuiInitialized = false;
	/**
	 * Fixed at construction; decides whether the connect, disconnect and update controls ever
	 * become visible and whether the config fields can be edited.
	 */
	private boolean _bHasMesosEditRights = false;
	// GUI parts
	private Grid _oMesosLastOfferStatsGrid = new Grid();
	private Label _oFrameworkStatusLabelVal = new Label();
	private SelectField _oOfferAcceptSuspendChooser = new SelectField();
	/**
	 * Order matters: index 0 means accepting and index 1 means declining, both in refreshModel and
	 * in saveOfferStatus.
	 */
	private String[] _stOfferStatusAr = { "Accepting Offers", "Declining All Offers" };
	private TextArea _oMesosMasterURLField = new TextArea(45,4);
	
	private Grid _oMesosPendingRequestsStatsGrid = new Grid();
	private TextField _oMesosUserField = new TextField();
	private PasswordField _oMesosPassField = new PasswordField();
	private Grid _oMesosMasterGrid = new Grid();
	/**
	 * Password last read from the server; the visible password field is cleared on each refresh
	 * instead of showing it.
	 */
	private String _stMesosPassCache = "";
	
	// status label, is show when action is succesful
	private AppStatusLabel _oStatusLabel = new AppStatusLabel();
	private AppErrorLabel _oErrorLabel = new AppErrorLabel();
	
	/**
	 * Not callable from outside; instances come from the two-argument constructor.
	 */
	private MesosAdminTab() {
		
	}

	/**
	 * Hides all four action buttons up front for users without edit rights; refreshModel only
	 * toggles Connect/Disconnect when rights are present, so these stay hidden for everyone else.
	 */
	public MesosAdminTab(AuthInstance i, boolean bHasMesosEditRights) {
		_oAppInstance = i;
		_bHasMesosEditRights = bHasMesosEditRights;
		if (! _bHasMesosEditRights) {
			_oDisconnectBtn.setVisible(false);
			_oConnectBtn.setVisible(false);
			_oUpdateAcceptStastusBtn.setVisible(false);
			_oUpdateMasterUrlBtn.setVisible(false);
		}
	}
	
	
	/**
	 * Lays out the tab once: help, title, refresh button and status labels, then a two-column
	 * bordered grid with captions in column 0 and live widgets in column 1, one row per section.
	 * It ends with a first refreshModel so the tab opens filled with data.
	 */
	private void initGUI() {
		setInsets(new Insets(10,10));
		setHorizontalAlignment(2);
		add(new HelpPanel("help-docs/mesosAdmin-help.html",580,570));
		add(new AppTitlePanel("Mesos Admin"));
		// Listeners and grid styling are set before the widgets are placed into the layout below.
		setupWidgets();
		add(Filler.createVerticalStrut(20));
		add(_oRefreshBtn);
		add(Filler.createHorizontalStrut(10));
		add(_oStatusLabel);
		add(_oErrorLabel);
		add(Filler.createVerticalStrut(20));
		Grid g = new Grid();
		g.setBorderColor(Color.LIGHTGRAY);
		g.setBorderSize(1);
		add(g);
		int HPAD = 8;
		int VPAD = 6;
		Grid.Cell c = null;
		c = g.add(0, 0, new Label("Framework Status: "));
		c.setLineWrap(false);
		c.setInsets(new Insets(VPAD,HPAD));
		c.setVerticalAlignment(4);
		c.setBackground(NameValueLabel.BG_COLOR);
		c = g.add(0, 1, new Label("Scheduler Status: "));
		c.setLineWrap(false);
		c.setInsets(new Insets(VPAD,HPAD));
		c.setVerticalAlignment(4);
		c.setBackground(NameValueLabel.BG_COLOR);
		c = g.add(0, 2, new Label("Mesos Master Config: "));
		c.setLineWrap(false);
		c.setInsets(new Insets(VPAD,HPAD));
		c.setVerticalAlignment(4);
		c.setBackground(NameValueLabel.BG_COLOR);
		c = g.add(0, 3, new Label("Job Request Statistics: "));
		c.setLineWrap(false);
		c.setInsets(new Insets(VPAD,HPAD));
		c.setVerticalAlignment(4);
		c.setBackground(NameValueLabel.BG_COLOR);
		c = g.add(0, 4, new Label("Mesos Offer Statistics: "));
		c.setLineWrap(false);
		c.setInsets(new Insets(VPAD,HPAD));
		c.setVerticalAlignment(4);
		c.setBackground(NameValueLabel.BG_COLOR);
		
		
		// Row 0 value cell also holds Connect and Disconnect; refreshModel decides which of them
		// is visible.
		c = g.add(1, 0, _oFrameworkStatusLabelVal);
		c.add(Filler.createHorizontalStrut(30));
		c.add(_oConnectBtn);
		c.add(_oDisconnectBtn);
		c.setLineWrap(false);
		c.setInsets(new Insets(VPAD,HPAD));
		c.setVerticalAlignment(4);
		c = g.add(1, 1, _oOfferAcceptSuspendChooser);
		c.add(Filler.createHorizontalStrut(10));
		c.add(_oUpdateAcceptStastusBtn);
		c.setLineWrap(false);
		c.setInsets(new Insets(VPAD,HPAD));
		c.setVerticalAlignment(4);
		// The master config cell holds a nested grid: URL field and Update button in column 0, a
		// spacer in column 1 and the user/password panel in column 2.
		c = g.add(1, 2, _oMesosMasterGrid);
		c.setLineWrap(false);
		c.setInsets(new Insets(VPAD,HPAD));
		c.setVerticalAlignment(4);
		c = g.add(1, 3, _oMesosPendingRequestsStatsGrid);
		c.setLineWrap(false);
		c.setInsets(new Insets(VPAD,HPAD));
		c.setVerticalAlignment(4);
		c = g.add(1, 4, _oMesosLastOfferStatsGrid);
		c.setLineWrap(false);
		c.setLineWrap(false);
		c.setInsets(new Insets(VPAD,HPAD));
		
		// setup panel for master config
		_oMesosMasterGrid.add(0,0,new Label (" Master URL:"));
		_oMesosMasterGrid.add(0,1,_oMesosMasterURLField);
		_oMesosMasterGrid.add(0,2,Filler.createVerticalStrut(10));
		_oMesosMasterGrid.add(0,3,_oUpdateMasterUrlBtn);
		_oMesosMasterGrid.add(1,0,Filler.createHorizontalStrut(10));
			
		Grid upPanel = new Grid();
		// Spans the four rows of column 0 so the credential fields sit beside the URL field and
		// its button.
		Grid.Cell upCell = _oMesosMasterGrid.add(2,0,upPanel);
		upCell.setRowSpan(4);
		upPanel.add(0,0, new Label (" Username: (optional)"));
		upPanel.add(0,1, _oMesosUserField);
		upPanel.add(0,2, Filler.createVerticalStrut(6));
		upPanel.add(0,3, new Label (" Password: (optional)"));
		upPanel.add(0,4, _oMesosPassField);
		
		
		// Failures on the first load leave the layout in place and only show the error label.
		try {
			refreshModel();
		} catch (ServerTxException e) {
			AppLog.logMsg(_oErrorLabel, e);
		}
	}


	
	/**
	 * Wires every button to actionPerformed and gives the chooser its two fixed choices; called
	 * from initGUI before the widgets are placed.
	 */
	private void setupWidgets() {
		_oRefreshBtn.addActionListener(this);
		_oUpdateMasterUrlBtn.addActionListener(this);
		_oUpdateAcceptStastusBtn.addActionListener(this);
		_oOfferAcceptSuspendChooser.setModel(new DefaultSelectFieldModel(_stOfferStatusAr));
		_oMesosLastOfferStatsGrid.setCellMargin(4);
		_oMesosLastOfferStatsGrid.setBorderSize(1);
		_oMesosLastOfferStatsGrid.setBorderColor(Color.LIGHTGRAY);
		_oMesosPendingRequestsStatsGrid.setCellMargin(4);
		_oMesosPendingRequestsStatsGrid.setBorderSize(1);
		_oMesosPendingRequestsStatsGrid.setBorderColor(Color.LIGHTGRAY);
		_oDisconnectBtn.setMessage("Are you sure you want to disconnect from Mesos?");
		_oDisconnectBtn.addActionListener(this);
		_oConnectBtn.addActionListener(this);
		_oFrameworkStatusLabelVal.setFont(LookFeel.MESOS_STATUS_FONT);
		
	}
	


	@Override
	public void selectionChange(boolean b) {
		if (b && ! _bGuiInitialized) {
			_bGuiInitialized = true;
			// first selection builds the GUI
			initGUI();
		} else if (b && _bGuiInitialized) {
			try {
				refreshModel();
			} catch (ServerTxException e) {
				AppLog.logMsg(_oErrorLabel, e);
			}
		}
	}


	
	@Override
	public synchronized void actionPerformed(ActionEvent e) {
		// Clears messages from the previous action so only this action's outcome is shown.
		_oErrorLabel.hide();
		_oStatusLabel.hide();
		if (e.getSource() == _oUpdateMasterUrlBtn)  {
			try {
				// A true return shows the label's default success text; otherwise the message says
				// the new URL takes effect only after the framework is started or restarted.
				boolean isLocal = saveSimpleMesosURL();
				if (isLocal) {
					_oStatusLabel.show();
				} else {
					_oStatusLabel.showText("Success - URL change apply after Mesos Framework start/restart");
				}
				refreshModel();
			} catch (ServerTxException ex) {
				AppLog.logMsg(_oErrorLabel, ex);
			}
		} else if (e.getSource() == _oRefreshBtn) {
			try {
				refreshModel();
			} catch (ServerTxException ex) {
				AppLog.logMsg(_oErrorLabel, ex);
			}
		} else if (e.getSource() == _oUpdateAcceptStastusBtn) {
			try {
				// The status label is shown only when both the save and the refresh succeed, since
				// an exception skips it.
				saveOfferStatus();
				refreshModel();
				_oStatusLabel.show();
			} catch (ServerTxException ex) {
				AppLog.logMsg(_oErrorLabel, ex);
			}
		} else if (e.getSource() == _oDisconnectBtn) {
			try {
				disconnectMesos();
				// sleep and get model again
				try { this.wait(2000); } catch (InterruptedException e1) {};
				refreshModel();
			} catch (ServerTxException ex) {
				AppLog.logMsg(_oErrorLabel, ex);
			}
		} else if (e.getSource() == _oConnectBtn) {
			try {
				connectMesos();
				// sleep and get model again
				try { this.wait(2000); } catch (InterruptedException e1) {};
				refreshModel();
			} catch (ServerTxException ex) {
				AppLog.logMsg(_oErrorLabel, ex);
			}
		}
	}
	
	/**
	 * Fetches one MesosServerInfo snapshot and pushes it into every widget: the status text, which
	 * controls are editable or visible, the config fields, both stats grids and the accept/decline
	 * choice.
	 */
	private void refreshModel() throws ServerTxException {
		ServerAccess oAccess = new ServerAccess();	
		MesosServerInfo oMesosServerInfo = oAccess.getMesosServerInfo(); 
		MesosServerInfo.MesosServerStatus oStatus = oMesosServerInfo.getMesosServerStatus();		
		String stMesosStatus = null;
		// Example: DISCONNECTED with error message "timeout" shows "Disconnected (timeout)"; a
		// null or blank message shows just "Disconnected".
		switch (oStatus) {
			case CONNECTED:
				stMesosStatus = "Connected";
				break;
			case DISCONNECTED:
				stMesosStatus = "Disconnected";
				if (oMesosServerInfo.getDisconnectErrorMsg() != null && oMesosServerInfo.getDisconnectErrorMsg().trim().length() > 0) {
					stMesosStatus = stMesosStatus + " (" + oMesosServerInfo.getDisconnectErrorMsg() + ")";
				}
				break;
			case DISCONNECTED_NO_URL:
				stMesosStatus = "Disconnected (master URL not configured)";
				break;
			case DISCONNECTED_NO_NATIVE_LIB:
				stMesosStatus = "Disconnected (native library path not configured)";
				break;
		} 	
		_oFrameworkStatusLabelVal.setText(stMesosStatus);
		
		// Config is read-only while connected; while disconnected it is editable only with edit
		// rights, and the no-rights branch below undoes the enabling just done.
		if (oStatus == MesosServerInfo.MesosServerStatus.CONNECTED) {
			// disable config editing while connected
			_oMesosMasterURLField.setEditable(false);
			_oMesosMasterURLField.setEnabled(false);
			_oMesosMasterURLField.setForeground(Color.DARKGRAY);
			_oUpdateMasterUrlBtn.setEnabled(false);
			_oUpdateMasterUrlBtn.setForeground(Color.LIGHTGRAY);
			_oMesosUserField.setEditable(false);
			_oMesosUserField.setEnabled(false);
			_oMesosUserField.setForeground(Color.DARKGRAY);
			_oMesosPassField.setEditable(false);
			_oMesosPassField.setEnabled(false);
			_oMesosPassField.setForeground(Color.DARKGRAY);
			if (_bHasMesosEditRights) {
				_oDisconnectBtn.setVisible(true);
				_oConnectBtn.setVisible(false);
			}
		} else {
			// enable config editing while disconnected
			_oMesosMasterURLField.setEditable(true);
			_oMesosMasterURLField.setEnabled(true);
			_oMesosMasterURLField.setForeground(Color.BLACK);
			_oUpdateMasterUrlBtn.setEnabled(true);
			_oUpdateMasterUrlBtn.setForeground(Color.BLACK);
			_oMesosUserField.setEditable(true);
			_oMesosUserField.setEnabled(true);
			_oMesosUserField.setForeground(Color.BLACK);
			_oMesosPassField.setEditable(true);		
			_oMesosPassField.setEnabled(true);
			_oMesosPassField.setForeground(Color.BLACK);
			// connect ability
			if (_bHasMesosEditRights) {
				_oDisconnectBtn.setVisible(false);
				_oConnectBtn.setVisible(true);
			} else {
				// disable editing 
				_oMesosMasterURLField.setEditable(false);
				_oMesosMasterURLField.setEnabled(false);
				_oMesosMasterURLField.setForeground(Color.DARKGRAY);
				_oMesosUserField.setEditable(false);
				_oMesosUserField.setEnabled(false);
				_oMesosUserField.setForeground(Color.DARKGRAY);
				_oMesosPassField.setEditable(false);
				_oMesosPassField.setEnabled(false);
				_oMesosPassField.setForeground(Color.DARKGRAY);
			}
		}
			
		
		// Null config values become empty strings so the fields never get null text.
		String stMesosURL = oMesosServerInfo.getMesosURL();
		if (stMesosURL == null) {
			stMesosURL = "";
		}
		_oMesosMasterURLField.setText(stMesosURL);
		String stMesosUser = oMesosServerInfo.getMesosUser();
		if (stMesosUser == null) {
			stMesosUser = "";
		}
		_oMesosUserField.setText(stMesosUser);
		String stMesosPass = oMesosServerInfo.getMesosPass();
		if (stMesosPass == null) {
			stMesosPass = "";
		}
		_stMesosPassCache = stMesosPass;
		// The password field is always emptied; saveSimpleMesosURL treats an empty field as no new
		// password.
		_oMesosPassField.setText("");
		
		
		// build grids
		// last offer stats
		try {
			renderOfferStats(oMesosServerInfo.getMesosOffersStats());
		} catch (InvalidProtocolBufferException e) {
			throw new ServerTxException (e);
		}
		
		// request stats
		renderJobRequestStats(oMesosServerInfo.getMesosPendingRequestsStats());
		
		// set accept offer drop down	
		boolean bOfferAccept = oMesosServerInfo.isAcceptOffers();
		// true selects index 0 ("Accepting Offers"), false selects index 1 ("Declining All
		// Offers").
		if (bOfferAccept) {
			_oOfferAcceptSuspendChooser.setSelectedIndex(0);
		} else {
			_oOfferAcceptSuspendChooser.setSelectedIndex(1);
		}
		
	}

	private void disconnectMesos() throws ServerTxException {
		ServerAccess oAccess = new ServerAccess();	
		oAccess.mesosDisconnect();
	}
	
	private void connectMesos() throws ServerTxException {
		ServerAccess oAccess = new ServerAccess();	
		oAccess.mesosConnect();
	}
	
	
	
	/**
	 * Sends the trimmed URL and user, with null text turned into empty strings, plus the password
	 * to the server, and returns the server's flag that actionPerformed uses to pick the success
	 * message.
	 */
	private boolean saveSimpleMesosURL() throws ServerTxException {
		String stMesosURL = _oMesosMasterURLField.getText();
		if (stMesosURL == null) {
			stMesosURL = "";
		} else {
			stMesosURL = stMesosURL.trim();
		}
		String stMesosUser = _oMesosUserField.getText();
		if (stMesosUser == null) {
			stMesosUser = "";
		} else {
			stMesosUser = stMesosUser.trim();
		}
		String stMesosPass = _oMesosPassField.getText();
		// An empty or null password field is sent as null, not as an empty string; a non-empty one
		// is sent trimmed.
		if (stMesosPass == null || stMesosPass.length() == 0) {
			// no change from cache
			 stMesosPass = null;
		} else {
			stMesosPass = _oMesosPassField.getText().trim();
		}
		
		
		ServerAccess oAccess = new ServerAccess();	
		boolean bIsLocal = oAccess.setMesosMasterConfig(stMesosURL, stMesosUser, stMesosPass);
		return bIsLocal;
	}
	
	/**
	 * Any index other than 0, including -1 for no selection, is sent as decline.
	 */
	private void saveOfferStatus() throws ServerTxException {
		int nSelIdx = _oOfferAcceptSuspendChooser.getSelectedIndex();
		boolean bAccept = false;
		if (nSelIdx == 0) {
			bAccept = true;
		}
		ServerAccess oAccess = new ServerAccess();
		oAccess.setMesosAcceptDeclineStatus(bAccept);
	}
	
	
	
	
	/**
	 * Rebuilds the offer grid from scratch. A null stats object or a null offer list leaves the
	 * date "N/A" and every number 0, because the wrapper starts at zero.
	 */
	private void renderOfferStats(MesosOffersStats oStats) throws InvalidProtocolBufferException {
		_oMesosLastOfferStatsGrid.removeAll();
		
		Date oLastTime = null;
		int nMatchedJobs = 0;
		int nSlaveCount = 0;
		CpuMemStatsWrapper oSlaveStats = new CpuMemStatsWrapper();
		
		if (oStats != null) {
			oLastTime = oStats.getOfferDate();
			nMatchedJobs = oStats.getNumMatchedJobs();
			nSlaveCount = oStats.getNumSlaves();
			if (oStats.getOffersProtocolBuffers() != null) {
				calcOffersStatsCPUandMem(oStats.getOffersProtocolBuffers(), oSlaveStats);
			}
		}
		Label oDateLabel = null;
		if (oLastTime != null) {
			oDateLabel = new Label(oLastTime.toString());
		} else {
			oDateLabel = new Label("N/A");
		}
		_oMesosLastOfferStatsGrid.add(0,0, new Label("Last Offer Time: ")).setHorizontalAlignment(8);
		_oMesosLastOfferStatsGrid.add(1,0, oDateLabel).setHorizontalAlignment(4);
		Label oMatchedJobsLabel = new Label(String.valueOf(nMatchedJobs));
		_oMesosLastOfferStatsGrid.add(0,1, new Label("# Matched Jobs: ")).setHorizontalAlignment(8);
		_oMesosLastOfferStatsGrid.add(1,1, oMatchedJobsLabel).setHorizontalAlignment(4);
		Label oSlaveCountLabel = new Label(String.valueOf(nSlaveCount));
		_oMesosLastOfferStatsGrid.add(0,2, new Label("# Slaves Offered: ")).setHorizontalAlignment(8);
		_oMesosLastOfferStatsGrid.add(1,2, oSlaveCountLabel).setHorizontalAlignment(4);
		
		// Memory goes through longValue, so a fractional amount is cut off, e.g. 1536.9 shows as
		// "1536M"; the CPU value prints as a Double such as "6.0".
		Label oSlaveTotalLabel = new Label((oSlaveStats.cpusTotal + " / " + oSlaveStats.memTotal.longValue() + "M"));
		_oMesosLastOfferStatsGrid.add(0,3, new Label("Total Slave CPU/Memory Offered: ")).setHorizontalAlignment(8);
		_oMesosLastOfferStatsGrid.add(1,3, oSlaveTotalLabel).setHorizontalAlignment(4);
		
		Label oSlaveAvgLabel = new Label((oSlaveStats.cpusAvg + " / " + oSlaveStats.memAvg.longValue() + "M"));
		_oMesosLastOfferStatsGrid.add(0,4, new Label("Avg Slave CPU/Memory Offered: ")).setHorizontalAlignment(8);
		_oMesosLastOfferStatsGrid.add(1,4, oSlaveAvgLabel).setHorizontalAlignment(4);
		
		Label oSlaveMaxLabel = new Label((oSlaveStats.cpusMax + " / " + oSlaveStats.memMax.longValue() + "M"));
		_oMesosLastOfferStatsGrid.add(0,5, new Label("Max Slave CPU/Memory Offered: ")).setHorizontalAlignment(8);
		_oMesosLastOfferStatsGrid.add(1,5, oSlaveMaxLabel).setHorizontalAlignment(4);
	}
	
	
	/**
	 * Rebuilds the pending-request grid: the job count comes from countRequests and the CPU/memory
	 * figures come from the queue and partition maps merged into one map.
	 */
	private void renderJobRequestStats(MesosPendingRequestsStats oStats) {
		_oMesosPendingRequestsStatsGrid.removeAll();
		int nPendingJobs = 0;
		Date oLastMatchDate = null;
		CpuMemStatsWrapper oStatsWrapper = new CpuMemStatsWrapper();
		if (oStats != null) {
			// countRequests runs before the merge below and works on its own HashMap copy, so it
			// gets the two maps as returned.
			nPendingJobs = countRequests(oStats.getRequestedQueueMap(), oStats.getRequestedPartitionMap());
			oLastMatchDate = oStats.getLastOfferMatchedDate();
			Map<Long,QueueResourceReq> oSingleMap = oStats.getRequestedQueueMap();
			if (oStats.getRequestedPartitionMap() != null) {
				// putAll writes into the map returned by getRequestedQueueMap, and a partition
				// entry replaces any queue entry with the same key.
				oSingleMap.putAll(oStats.getRequestedPartitionMap());
			}	
			calcRequestsStatsCPUandMem(oSingleMap, oStatsWrapper);
		}
		Label oDateLabel = null;
		if (oLastMatchDate != null) {
			oDateLabel = new Label(oLastMatchDate.toString());
		} else {
			oDateLabel = new Label("N/A");
		}
		_oMesosPendingRequestsStatsGrid.add(0,0, new Label("Last Request/Offer Match Time: ")).setHorizontalAlignment(8);
		_oMesosPendingRequestsStatsGrid.add(1,0, oDateLabel).setHorizontalAlignment(4);
		_oMesosPendingRequestsStatsGrid.add(0,1, new Label("Current # Pending Jobs: ")).setHorizontalAlignment(8);
		_oMesosPendingRequestsStatsGrid.add(1,1, new Label(String.valueOf(nPendingJobs))).setHorizontalAlignment(4);
		Label oTotalLabel = new Label(oStatsWrapper.cpusTotal + " / " + oStatsWrapper.memTotal.longValue() + "M"); 
		_oMesosPendingRequestsStatsGrid.add(0,2, new Label("Total CPU/Memory Requested: ")).setHorizontalAlignment(8);
		_oMesosPendingRequestsStatsGrid.add(1,2, oTotalLabel).setHorizontalAlignment(4);
		Label oAvgLabel = new Label(oStatsWrapper.cpusAvg + " / " + oStatsWrapper.memAvg.longValue() + "M"); 
		_oMesosPendingRequestsStatsGrid.add(0,3, new Label("Average CPU/Memory Requested: ")).setHorizontalAlignment(8);
		_oMesosPendingRequestsStatsGrid.add(1,3, oAvgLabel).setHorizontalAlignment(4);
		Label oMaxLabel = new Label(oStatsWrapper.cpusMax + " / " + oStatsWrapper.memMax.longValue() + "M"); 
		_oMesosPendingRequestsStatsGrid.add(0,4, new Label("Max CPU/Memory Requested: ")).setHorizontalAlignment(8);
		_oMesosPendingRequestsStatsGrid.add(1,4, oMaxLabel).setHorizontalAlignment(4);
		
	}
	
	/**
	 * Counts pending requests by copying oMap1 into a new HashMap, overlaying oMap2 when present,
	 * and summing size() of every non-null value. Example: values of sizes 3 and 2 under different
	 * keys give 5; the same key in both maps counts only oMap2's entry.
	 */
	private int countRequests(Map<Long,QueueResourceReq> oMap1, Map<Long,QueueResourceReq> oMap2) {	
		Map<Long,QueueResourceReq> oSingleMap = new HashMap<Long, QueueResourceReq>(oMap1);		
		if (oMap2 != null) {
			oSingleMap.putAll(oMap2);
		}		
		if (oSingleMap.size() == 0) {
			return 0;
		} else {
			int nCount = 0;
			Set<Long> oKeys = oSingleMap.keySet();
			Iterator<Long> oIt = oKeys.iterator();
			QueueResourceReq oResourceReq = null;
			while (oIt.hasNext()) {
				Long oKey = oIt.next();
				oResourceReq = oSingleMap.get(oKey);
				if (oResourceReq != null) {
					nCount = nCount + oResourceReq.size();
				}
			}
			return nCount;
		}
	}
	
	/**
	 * Result holder filled by both calc methods and read by the render methods; the zero defaults
	 * are what gets shown when there is nothing to compute.
	 */
	private class CpuMemStatsWrapper {
		Double cpusTotal = 0d;
		Double memTotal = 0d;
		Double cpusAvg = 0d;
		Double memAvg = 0d;
		Double cpusMax = 0d;
		Double memMax = 0d;
	}
	
	/**
	 * Sums and tracks maxima of scalar "cpus" and "mem" resources over all offers, then averages
	 * per offer. Example: offers of 2 cpus/1024 mem and 4 cpus/2048 mem give totals 6/3072,
	 * averages 3/1536 and maxima 4/2048.
	 */
	private void calcOffersStatsCPUandMem(List<Protos.Offer> oList, CpuMemStatsWrapper oStats) throws InvalidProtocolBufferException {
		double cpus_total = 0.0;
		double mem_total = 0.0;
		double cpus_avg = 0.0;
		double mem_avg = 0.0;
		double cpus_max = 0.0;
		double mem_max = 0.0;

		int nCount = 0;
		for (Protos.Offer oOffer : oList) {
			// Every offer counts toward the divisor, even one with no cpus or mem resource, which
			// pulls the averages down.
			nCount++;
			for (Protos.Resource oResource : oOffer.getResourcesList()) {
				// Resources that are not scalar, and names other than "cpus" and "mem", add
				// nothing.
				if (oResource.getName().equals("cpus")) {
					if (oResource.getType().equals(Protos.Value.Type.SCALAR)) {
						cpus_total = cpus_total + oResource.getScalar().getValue();
						if (oResource.getScalar().getValue() > cpus_max) {
							cpus_max = oResource.getScalar().getValue();
						}
					}
				} else if (oResource.getName().equals("mem")) {
					if (oResource.getType().equals(Protos.Value.Type.SCALAR)) {
						mem_total = mem_total + oResource.getScalar().getValue();
						if (oResource.getScalar().getValue() > mem_max) {
							mem_max = oResource.getScalar().getValue();
						}
					}
				} else if (oResource.getName().equals("disk") || oResource.getName().equals("ports")) {
					// do nothing
				}
			}
		}
		// avg
		if (nCount != 0) {
			cpus_avg = cpus_total / (double) nCount;
			mem_avg = mem_total / (double) nCount;
		} 
		oStats.cpusTotal = cpus_total;
		oStats.memTotal = mem_total;
		oStats.cpusAvg = cpus_avg;
		oStats.memAvg = mem_avg;
		oStats.cpusMax = cpus_max;
		oStats.memMax = mem_max;	
	}
	
	/**
	 * Same total/average/max calculation as for offers, but per job request: every
	 * JobResourceRequest in every queue adds one to the count and its cpu and mem to the totals.
	 * Example: requests of 1/512 and 3/1536 give totals 4/2048, averages 2/1024 and maxima 3/1536.
	 */
	private void calcRequestsStatsCPUandMem(Map<Long,QueueResourceReq> oQueueMap, CpuMemStatsWrapper oStats) {
		double cpus_total = 0.0;
		double mem_total = 0.0;
		double cpus_avg = 0.0;
		double mem_avg = 0.0;
		double cpus_max = 0.0;
		double mem_max = 0.0;

		int nCount = 0;
		Set<Long> oKeys = oQueueMap.keySet();
		Iterator<Long> oIt = oKeys.iterator();
		QueueResourceReq oQueueReq = null;
		while (oIt.hasNext()) {
			Long oQueueId = oIt.next();
			oQueueReq = oQueueMap.get(oQueueId);
			new QueueResourceReq(oQueueId);
			for (JobResourceRequest oJobReq :  oQueueReq.getRequestList()) {
				nCount++;
				cpus_total = cpus_total + oJobReq.getResourceRequest().getCpu();
				mem_total = mem_total + oJobReq.getResourceRequest().getMem();
				// Maxima start at 0, so they only show the largest positive request; the same
				// holds for the offer calculation.
				if (oJobReq.getResourceRequest().getCpu() > cpus_max) {
					cpus_max =oJobReq.getResourceRequest().getCpu();
				}
				if (oJobReq.getResourceRequest().getMem() > mem_max) {
					mem_max = oJobReq.getResourceRequest().getMem();
				}
				
			}
		}
	
		// avg
		if (nCount != 0) {
			cpus_avg = cpus_total / (double) nCount;
			mem_avg = mem_total / (double) nCount;
		} 
		oStats.cpusTotal = cpus_total;
		oStats.memTotal = mem_total;
		oStats.cpusAvg = cpus_avg;
		oStats.memAvg = mem_avg;
		oStats.cpusMax = cpus_max;
		oStats.memMax = mem_max;	
		
	}
	
	
}
