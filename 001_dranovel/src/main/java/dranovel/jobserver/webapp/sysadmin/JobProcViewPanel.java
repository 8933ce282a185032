/*
 * Renders a job-processing dashboard for an Echo web UI, with one grid row per partition showing
 * cluster type, running and queued counts, and processing and scheduling state. The constructor
 * lays out the title, the server status label, the details checkbox, a container for the grid, the
 * suspension footnotes and the buttons, then calls updateUI. updateUI, Refresh and the checkbox
 * each clear the container and call generateJPHighLevelStatusInfo, which queries the server,
 * queue, scheduler and partition access objects and rebuilds the grid. Count cells are ViewButton
 * subclasses: a click opens a queue popup or a running-jobs popup held by a WindowActionAdapter,
 * or switches the parent tab to a partition editor. The panel keeps the open popups in two keyed
 * lists capped by MAX_QUEUE_POPUP and MAX_JP_POPUP, and setDirty with selectionChange lets the
 * owning tab put off a refresh until the panel is shown again.
 */
package dranovel.jobserver.webapp.sysadmin;

import echopoint.ConfirmButton;
import echopoint.PushButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nextapp.echo.Button;
import nextapp.echo.CheckBox;
import nextapp.echo.Color;
import nextapp.echo.Container;
import nextapp.echo.ContentPane;
import nextapp.echo.Filler;
import nextapp.echo.Font;
import nextapp.echo.Grid;
import nextapp.echo.Insets;
import nextapp.echo.Label;
import nextapp.echo.Panel;
import nextapp.echo.Window;
import nextapp.echo.event.ActionEvent;
import nextapp.echo.event.ActionListener;
import nextapp.echo.event.WindowEvent;
import nextapp.echo.event.WindowListener;

import dranovel.common.util.Debug;
import dranovel.jobserver.access.AgentAccess;
import dranovel.jobserver.access.AgentContainerException;
import dranovel.jobserver.access.AgentServerStateException;
import dranovel.jobserver.access.DomainProcAccess;
import dranovel.jobserver.access.QueueAccess;
import dranovel.jobserver.access.SchedulerAccess;
import dranovel.jobserver.access.ServerAccess;
import dranovel.jobserver.access.ServerStateException;
import dranovel.jobserver.access.ServerTxException;
import dranovel.jobserver.access.WSStateException;
import dranovel.jobserver.core.flow.AgentInfo;
import dranovel.jobserver.core.flow.WbMgrInfo;
import dranovel.jobserver.core.flow.WbState;
import dranovel.jobserver.core.flow.WbStateInfo;
import dranovel.jobserver.mesos.MesosSlaveRunInfo;
import dranovel.jobserver.util.EJobServerProxy;
import dranovel.jobserver.util.KeyValueLinkedList;
import dranovel.jobserver.webapp.common.AppLog;
import dranovel.jobserver.webapp.common.AppTitlePanel;
import dranovel.jobserver.webapp.common.LookFeel;
import dranovel.jobserver.webapp.common.NameValueLabel;
import dranovel.wgf.base.AuthInstance;
import dranovel.wgf.base.SelectableViewListener;

/**
 * Acts as the ActionListener for its own Refresh, Add/Remove and Advanced buttons and the details
 * checkbox, and as a SelectableViewListener so the tab container can tell it when it is selected.
 */
public class JobProcViewPanel extends Panel implements ActionListener, SelectableViewListener 
{	    
    /**
     * Largest number of queue popups kept in _oQueuePopupWindowMap; once a third is added, the
     * oldest entry is removed and its window closed. The field is static but not final, so it is
     * shared by every panel instance.
     */
    private static int MAX_QUEUE_POPUP = 2;
    /**
     * Same cap for the running-job popup adapters kept in _oWindowActionAdapterMap.
     */
    private static int MAX_JP_POPUP = 2;
  
	/**
	 * Session instance; popup windows are registered with it, and its user name is sent with every
	 * kill request.
	 */
	private AuthInstance         _oAppInstance     = null;
    /**
     * Owning tab; used to select a partition and to switch views by name ("Edit Partitions",
     * "Add/Rmv Partitions", "Advanced Options").
     */
    private JobProcPanelTab      _oJobProcMain     = null;
    /**
     * Main refresh button; actionPerformed matches events to it by identity.
     */
    private PushButton           _oRefreshBtn      = null;
    private PushButton           _oAddRmvBtn       = null;
    private PushButton           _oAdvancedBtn      = null;

    /**
     * Holds the status grid; it is emptied before each rebuild so that only one grid is ever
     * shown.
     */
    private Container            _oGridContainer   = null;
    /**
     * Shared formatter for the Start Date column of the popup job grids, using a 12-hour clock
     * with an AM/PM marker.
     */
    private SimpleDateFormat     _oDateFormat      = new SimpleDateFormat("MMM d, yyyy hh:mm a");
    
    /**
     * Row colours alternate, and the first data row of each grid takes the even colour.
     */
    private Color _oOddColor                  = LookFeel.ODD_COLOR;
    private Color _oEvenColor                 = LookFeel.EVEN_COLOR;

    /**
     * Running-job popup adapters keyed by "actionType-partitionId" and kept in insertion order, so
     * removeFirst drops the oldest.
     */
    private KeyValueLinkedList<String, WindowActionAdapter>  _oWindowActionAdapterMap  = new KeyValueLinkedList<String, WindowActionAdapter>();	    
    
    // Error Controls
    private Label                     _oErrorMsg                 = new Label();
    /**
     * Starts true, so the first selectionChange(true) rebuilds the grid again even though the
     * constructor has already called updateUI.
     */
    private boolean  _bIsDirty  = true;
    /**
     * Queue popups keyed by partition id, in insertion order, trimmed from the front when over
     * MAX_QUEUE_POPUP.
     */
    private KeyValueLinkedList<Long, QueuePopupWindow>  _oQueuePopupWindowMap      = new KeyValueLinkedList<Long, QueuePopupWindow>();
    /**
     * Explains the single star that generateJPHighLevelStatusInfo appends to "Enabled" in the Job
     * Processing column; its visibility is changed on each refresh.
     */
    private Label  _oJpMessageLabel   = new Label("    * System Job Processing is suspended");
    /**
     * Explains the double star appended to "Enabled" in the Job Scheduling column; it only appears
     * when scheduling is per partition.
     */
    private Label  _oSchedMessageLabel   = new Label("    ** System Job Scheduling is suspended");
    /**
     * Shows the server state message read from ServerAccess on each rebuild.
     */
    private NameValueLabel   _oServerStatusLabel   = new NameValueLabel("Scheduling Engine: ");      
    /**
     * When false, the Add/Remove and Advanced buttons are never created (those fields stay null)
     * and the Scan Paths column is left out.
     */
    private boolean _bFullUIView = true;
    /**
     * In edit mode, partition names become edit links, the job popups gain an Action column with
     * kill buttons, and the flag is also handed to each QueuePopupWindow.
     */
    private boolean _bEditMode = true;
    /**
     * When ticked, every rebuild adds slave or agent sub-rows under distributed and Mesos
     * partitions and shows "-" instead of "+" next to their cluster type.
     */
    private CheckBox  _oShowDetailsBox                   = new CheckBox("Show Cluster Details");
 

    /**
     * Base for the clickable cells, carrying a partition id and name, an optional node name and
     * agent id, and an action type. Its actionPerformed decides what a click does from the action
     * type: open a queue popup, switch to the edit view, or open a running-jobs popup through a
     * WindowActionAdapter.
     */
    abstract class ViewButton extends Button implements ActionListener
    {
    	/**
    	 * Action type codes; the code only tests them for equality, and they also form part of the
    	 * adapter map key.
    	 */
    	public static final int POPUP_WINDOW_Q_DETAIL = 1;
    	public static final int WINDOW_JP_EDIT = 2;
        public static final int POPUP_WINDOW_JP_LOCAL_ALL = 3;
        public static final int POPUP_WINDOW_JP_AGENT_ALL = 4;
        public static final int POPUP_WINDOW_JP_MESOS_ALL = 5;
    	public static final int POPUP_WINDOW_JP_AGENT_NODE = 6;	       
    	public static final int POPUP_WINDOW_JP_AGENT_LOCAL_NODE = 7;
        public static final int POPUP_WINDOW_JP_MESOS_SLAVE_NODE = 8;

    	/**
    	 * Defaults stay in place unless a subclass constructor overwrites them; buttons that are
    	 * not node buttons leave node name null and agent id at -9.
    	 */
    	protected long _lPartitionId = -1;    	
    	protected int _iActionType = POPUP_WINDOW_JP_LOCAL_ALL;
    	protected String _stPartitionName = null;
    	protected String _stNodeName = null;    	
    	protected long _lAgentId = -9; 
    	
    

        /**
         * Not called in the code shown; every subclass goes through the String constructor.
         */
        private ViewButton()
        {
        }
        
        /**
         * The string becomes the button's visible text, which is a name or a count depending on
         * the subclass.
         */
        protected ViewButton(String s)
        {
        	super(s);
        }
        
        public long getPartitionId()
        {
        	return _lPartitionId;
        }

        public String getPartitionName()
        {
        	return _stPartitionName;
        }        
        
        public int getActionType()
        {
        	return _iActionType;
        }
        
        public String getNodeName()
        {
        	return _stNodeName;
        }
        
        public long getAgentId()
        {
        	return _lAgentId;
        }        
        
    	/**
    	 * Styles the button as a blue link and registers the button itself as its listener, which
    	 * routes clicks to the actionPerformed below; EditPartitionViewBtn and QueuedJobsViewBtn
    	 * make the same calls inline instead.
    	 */
    	protected void myInit()
    	{
    		setForeground(Color.BLUE);
    		setFont(LookFeel.LINK_TEXT);
    		addActionListener(this);
    	}        

    	/**
    	 * Synchronized on the button instance, so it serializes repeated clicks on the same button
    	 * but not clicks on different buttons.
    	 */
    	synchronized public void actionPerformed(ActionEvent event)
    	{
    		if (_iActionType == POPUP_WINDOW_Q_DETAIL)
    		{
    			// replace any open queue popup for this partition
    			QueuePopupWindow queueWindow = (QueuePopupWindow) _oQueuePopupWindowMap.get(_lPartitionId);
    			// A fresh QueuePopupWindow is built in both branches; when an earlier one exists
    			// for this partition, it is closed first if it is still open, so each partition
    			// has at most one open queue popup.
    			if (queueWindow == null)
    			{
    				QueuePopupWindow newWindow = new QueuePopupWindow(_oAppInstance, JobProcViewPanel.this.getMainApp(), _lPartitionId, _stPartitionName, _bEditMode);
    				_oQueuePopupWindowMap.add(_lPartitionId, newWindow);
    			}
    			else
    			{
    				if (!queueWindow.isWindowClosed())
    					queueWindow.closeWindow();
    				QueuePopupWindow newWindow = new QueuePopupWindow(_oAppInstance, JobProcViewPanel.this.getMainApp(), _lPartitionId, _stPartitionName, _bEditMode);
    				_oQueuePopupWindowMap.add(_lPartitionId, newWindow);
    			}

    			// limit the number of open queue popups
    			if (_oQueuePopupWindowMap.size() > MAX_QUEUE_POPUP)
    			{
    				// removeFirst returns the earliest inserted entry; the null and closed checks
    				// avoid closing a window that has already gone.
    				QueuePopupWindow oldestWindow = (QueuePopupWindow) _oQueuePopupWindowMap.removeFirst();
    				if (oldestWindow != null && !oldestWindow.isWindowClosed())
    					oldestWindow.closeWindow();
    			}
    		}
    		else if (_iActionType == WINDOW_JP_EDIT)
    		{
    			// The partition must be selected before the view switch so that the Edit
    			// Partitions view opens on this partition.
    			_oJobProcMain.setSelectedJP(_lPartitionId);
    			_oJobProcMain.selectView("Edit Partitions");
    		}
    		else
    		{
    			// The key joins the action type and the partition id; for example, type 3 with
    			// partition 12 gives "3-12". The node name is not part of the key, so two node
    			// buttons of the same type and partition share one adapter slot.
    			String adapterKey = _iActionType + "-" + _lPartitionId;
    			WindowActionAdapter oldAdapter = (WindowActionAdapter) _oWindowActionAdapterMap.get(adapterKey);
    			WindowActionAdapter adapter;
    			if (oldAdapter == null)
    			{
    				adapter = new WindowActionAdapter();
    				_oWindowActionAdapterMap.add(adapterKey, adapter);
    			}
    			else
    			{
    				// Closes the previous adapter's window before a new adapter replaces it under
    				// the same key.
    				oldAdapter.closeWindow();
    				adapter = new WindowActionAdapter();
    				_oWindowActionAdapterMap.add(adapterKey, adapter);
    			}
    			// Passes on the original click; the new adapter reads the partition, node and type
    			// from event.getSource() and builds its window from them.
    			adapter.actionPerformed(event);

    			// limit the number of open job popups
    			if (_oWindowActionAdapterMap.size() > MAX_JP_POPUP)
    			{
    				// Trims the oldest adapter once more than MAX_JP_POPUP are tracked, closing
    				// its window only if it is still open.
    				WindowActionAdapter oldestAdapter = (WindowActionAdapter) _oWindowActionAdapterMap.removeFirst();
    				if (oldestAdapter != null && !oldestAdapter.isWindowClosed())
    					oldestAdapter.closeWindow();
    			}
    		}
    	}
    }

    
    /**
     * Confirmation button for one running job. After the user confirms, the listener gets action
     * command "kill_job", and WindowActionAdapter.killJob chooses the kill route from the fields
     * set here.
     */
    class KillButton extends ConfirmButton
    {
       	private long _lPartitionId = -1;
    	private long _lRunId = -1;
    	private String _stNodeName = null;
    	private String _stMesosTaskID = null;
    	private boolean _bIsMesos = false;
    	
    	
    	/**
    	 * Not called in the code shown; every KillButton is built with a listener and ids.
    	 */
    	private KillButton() 
    	{
    	}
        
        KillButton(ActionListener listener, long partitionId, long runId) 
        {
        	super("kill");
        	_lPartitionId = partitionId;
        	_lRunId = runId;
         	// Text shown in the confirmation prompt before the action fires.
         	setMessage("Confirm killing this Job? Note that a job will only be terminated when it reaches a checkpoint, performs a logging call, or completes a Tasklet processing stage, so it may not respond immediately to this request.");        	
           	// WindowActionAdapter.actionPerformed recognises kill requests by this command string.
           	setActionCommand("kill_job");
            addActionListener(listener);
        }
        
        KillButton(ActionListener listener, long partitionId, long runId, String nodeName) 
        {
        	// Chains to the base constructor for the prompt and listener, then records the node
        	// hostname, which sends the kill through AgentAccess.
        	this(listener, partitionId, runId);
        	_stNodeName = nodeName;
        }
        
        KillButton(ActionListener listener, long partitionId, long runId, String nodeName, String mesosTaskId) 
        {
        	// Chains to the base constructor and then sets the Mesos fields; _bIsMesos is set only
        	// here, so only buttons built this way take the Mesos kill route.
        	this(listener, partitionId, runId);
        	_stNodeName = nodeName; 
        	_stMesosTaskID = mesosTaskId;
        	_bIsMesos = true;
        }
        
        
        public long getPartition()  
        {
        	return _lPartitionId;
        }   
        
        public long getRunId()
        {
        	return _lRunId;
        }
        
        public String getNodeName()
        {
        	return _stNodeName;
        }   

        public String getMesosTaskID()
        {
        	return _stMesosTaskID;
        }
        
        public boolean isMesos()
        {
        	return _bIsMesos;
        }        
    }         
     
    
	/**
	 * Partition-name link shown in edit mode; a click selects the partition in the parent tab and
	 * opens the "Edit Partitions" view.
	 */
	class EditPartitionViewBtn extends ViewButton
	{
		EditPartitionViewBtn(String partitionName, long partitionId)
		{
			super(partitionName);
	
			_iActionType = WINDOW_JP_EDIT;
   			_lPartitionId = partitionId;
   			_stPartitionName = partitionName;			
			
    		setForeground(Color.BLUE);
    		addActionListener(this);
			// Tooltip shows the partition id, for example "Edit Partition [ID: 12]".
			setToolTipText("Edit Partition [ID: " + partitionId + "]");			  			
    		setFont(LookFeel.LINK_TEXT);			
		}		
	}
	
	/**
	 * Queued-job count cell; a click opens or replaces the QueuePopupWindow for its partition.
	 */
	class QueuedJobsViewBtn extends ViewButton
	{
		QueuedJobsViewBtn(long partitionId, long numJobs, String partitionName)
		{
			// The visible text is the count itself, for example "3".
			super(String.valueOf(numJobs));
	
			_iActionType = POPUP_WINDOW_Q_DETAIL;
   			_lPartitionId = partitionId;
   			_stPartitionName = partitionName;
			
    		setForeground(Color.BLUE);
    		addActionListener(this);
			setToolTipText("View Queued Jobs");			  			
    		setFont(LookFeel.LINK_TEXT);			
		}		
	}	
	
	/**
	 * Running-count cell for a local partition; opens a popup listing the partition's local
	 * running jobs.
	 */
	class LocalPartitionViewBtn extends ViewButton
	{
		LocalPartitionViewBtn(String partitionName, long partitionId, String numLocalRunning)
		{
			// Text is the preformatted count, for example "2 / 5".
			super(numLocalRunning);
	
			_iActionType = POPUP_WINDOW_JP_LOCAL_ALL;
			_lPartitionId = partitionId;
			myInit();
			setToolTipText("View Running Jobs");			
			_stPartitionName = partitionName;
		}		
	}		
	
	/**
	 * Per-slave count cell in the Mesos details sub-rows; the popup lists jobs for this slave
	 * hostname only.
	 */
	class MesosSlaveViewBtn extends ViewButton
	{
		MesosSlaveViewBtn(String partitionName, long partitionId, String nodeName, String numNodeRunning)
		{
			super(numNodeRunning);
	
			_iActionType = POPUP_WINDOW_JP_MESOS_SLAVE_NODE;

			_lPartitionId = partitionId;
			myInit();
			setToolTipText("View Running Jobs");			
			_stPartitionName = partitionName;	
			
			_stNodeName = nodeName;	
			// Uses WbState.MESOS_NODE_ID as its agent id, the same value that the job grid
			// compares agent ids against to find Mesos jobs.
			_lAgentId = WbState.MESOS_NODE_ID;
		}		
	}	
	
	
	/**
	 * Per-agent count cell in the agent details sub-rows, built only for agents that are
	 * responding.
	 */
	class AgentNodeViewBtn extends ViewButton
	{
		AgentNodeViewBtn(String partitionName, long partitionId, String nodeName, long agentId, String numNodeRunning)
		{
			super(numNodeRunning);
	
			// An agent id of -77 selects the local-node popup type, whose grid uses the local
			// running list; any other id selects the agent-node type, which queries that agent by
			// hostname.
			if (agentId == -77)
				_iActionType = POPUP_WINDOW_JP_AGENT_LOCAL_NODE;
			else
				_iActionType = POPUP_WINDOW_JP_AGENT_NODE;

			_lPartitionId = partitionId;
			myInit();
			setToolTipText("View Running Jobs");			
			_stPartitionName = partitionName;	
			
			_stNodeName = nodeName;	
			_lAgentId = agentId;
		}		
	}		
	
	/**
	 * Total running count for a distributed partition; the popup lists running jobs across all of
	 * its agents.
	 */
	class AgentAllViewBtn extends ViewButton
	{
		AgentAllViewBtn(String partitionName, long partitionId, String numAllRunning)
		{
			super(numAllRunning);
	
			_iActionType = POPUP_WINDOW_JP_AGENT_ALL;

			_lPartitionId = partitionId;
			myInit();
			setToolTipText("View Running Jobs");			
			_stPartitionName = partitionName;		
		}			
	}	
	
	
	/**
	 * Total running count for a Mesos partition; the popup lists the partition's jobs read by
	 * getMesosJobsFromDB.
	 */
	class MesosAllViewBtn extends ViewButton
	{
		MesosAllViewBtn(String partitionName, long partitionId, String numAllRunning)
		{
			super(numAllRunning);
	
			_iActionType = POPUP_WINDOW_JP_MESOS_ALL;

			_lPartitionId = partitionId;
			myInit();
			setToolTipText("View Running Jobs");			
			_stPartitionName = partitionName;		
		}			
	}		
	
	
    /**
     * Owns one running-jobs popup window. Its first ViewButton click creates the window; later
     * clicks reuse it with a new title and a rebuilt grid. It also listens to its own Refresh,
     * Close and kill buttons, which it tells apart by action command, and to window events, so
     * that closing clears its references.
     */
    class WindowActionAdapter implements ActionListener, WindowListener 
    {
        /**
         * Sentinel starting values, replaced from the button on every ViewButton click.
         */
        private long                     _lCurrentJpId            = -2;
        private long                     _lAgentId            = -5;
        private String  				 _stNodeName            = null;
        private String					 _stPartitionName		= null;
        private Window                   _oJpDetailPopup          = null;
        private ContentPane              _oTopPopupContentPane    = null;
        private Container                _oPopupGridContainer     = null;
        /**
         * Last ViewButton clicked; generateJpJobGrid and killJob read the action type, partition
         * name and node name from it, so it must be set before either runs.
         */
        private ViewButton               _oButton                 = null;

        /**
         * Popup-local error label, separate from the panel's label of the same name.
         */
        private Label                    _oErrorMsg               = new Label();

        private Map<String, WindowActionAdapter>  _oWindowActionAdapterMap  = null;

        /**
         * Reused title label; because the popup container is emptied before each rebuild,
         * generateJpJobGrid adds it again every time.
         */
        private NameValueLabel      _oTitle     = new NameValueLabel();
        
        /**
         * Copy of the clicked button's action type, updated on every ViewButton click.
         */
        public int  _iActionType   = -1;

        public WindowActionAdapter() 
        {
        }
    
        /**
         * Synchronized per adapter, so a refresh, a kill and a retitle on the same popup cannot
         * interleave.
         */
        synchronized public void actionPerformed(ActionEvent event) 
        {
            // Hides the previous error before each action, so any message shown comes from this
            // action only.
            if (_oErrorMsg.isVisible())
                _oErrorMsg.setVisible(false);
            
            // Sources that are not ViewButtons are this popup's own buttons, told apart by action
            // command.
            if (!(event.getSource() instanceof ViewButton)) 
            {
                if (event.getActionCommand().equals("job_refresh")) 
                {
                    // The container must be emptied before rebuilding, or a second grid and title
                    // would be appended below the first.
                    _oPopupGridContainer.removeAll();
                    generateJpJobGrid();
                } 
                else if (event.getActionCommand().equals("job_close")) 
                {
                	// Asks the window to close through its normal user-close path; the references
                	// are cleared in windowClosing.
                	_oJpDetailPopup.userClose();
                } 
                else if (event.getActionCommand().equals("kill_job")) 
                {
                    // Within this file, only KillButtons use the "kill_job" command, which is why
                    // the source can be cast.
                    KillButton killButton = (KillButton)event.getSource();

                    // Sends the kill request and then fetches the job list again, so the row shows
                    // the job's state after the request.
                    killJob(killButton.getRunId(), killButton);
                    _oPopupGridContainer.removeAll();
                    generateJpJobGrid();
                }
            } 
            else
            {
            	// The clicked button defines what this popup shows from now on.
            	_oButton = (ViewButton)event.getSource();


	            // No window yet: record the button's identity, build the window and content, and
	            // register it with the session.
	            if (_oJpDetailPopup == null) 
	            {
	                _lCurrentJpId = _oButton.getPartitionId();
	                _lAgentId = _oButton.getAgentId();
	                _iActionType = _oButton.getActionType();
	                _stNodeName = _oButton.getNodeName();
	                _stPartitionName = _oButton.getPartitionName();	                
	                
	                // The window title depends on the action type, for example "Partition/Agent:
	                // part1/host1" for an agent-node button.
	                if (_oButton.getActionType() == ViewButton.POPUP_WINDOW_JP_LOCAL_ALL)
	                	_oJpDetailPopup = new Window("Local Partition: " + _stPartitionName);
	                else if (_oButton.getActionType() == ViewButton.POPUP_WINDOW_JP_AGENT_ALL) 
	                	_oJpDetailPopup = new Window("Agent Partition: " + _stPartitionName);
	                else if (_oButton.getActionType() == ViewButton.POPUP_WINDOW_JP_AGENT_NODE)
	                	_oJpDetailPopup = new Window("Partition/Agent: " + _stPartitionName + "/" + _stNodeName);
	                else if (_oButton.getActionType() == ViewButton.POPUP_WINDOW_JP_MESOS_ALL) 
	                    	_oJpDetailPopup = new Window("Mesos Partition: " + _stPartitionName);
	                else if (_oButton.getActionType() == ViewButton.POPUP_WINDOW_JP_AGENT_LOCAL_NODE)
	                	_oJpDetailPopup = new Window("Partition/Local: " + _stPartitionName + "/" + _stNodeName);
	                else if (_oButton.getActionType() == ViewButton.POPUP_WINDOW_JP_MESOS_SLAVE_NODE)
	                	_oJpDetailPopup = new Window("Partition/Slave: " + _stPartitionName + "/" + _stNodeName);
	
	                _oJpDetailPopup.setDefaultCloseOperation(3);
	                _oJpDetailPopup.setVisible(true);
	                // Registered so that windowClosing can clear this adapter's references when
	                // the user closes the window.
	                _oJpDetailPopup.addWindowListener(this);
	                _oJpDetailPopup.setWidth(600);
	                _oJpDetailPopup.setHeight(550);

	                // The content order is grid container, error label, spacer, Close, Refresh, so
	                // errors appear between the grid and the buttons.
	                _oTopPopupContentPane = new ContentPane();
	                _oJpDetailPopup.setContent(_oTopPopupContentPane);
	                _oTopPopupContentPane.setBackground(LookFeel.APP_BG_COLOR);
	
	                _oPopupGridContainer = new Container();
	                _oTopPopupContentPane.add(_oPopupGridContainer);
	               	_oTopPopupContentPane.add(_oErrorMsg);
	               	_oErrorMsg.setVisible(false);
	
	                // Runs only after _oButton and _oPopupGridContainer are set, which
	                // generateJpJobGrid reads.
	                generateJpJobGrid();
	
	                // Both popup buttons route back to this adapter, which tells them apart by
	                // action command.
	                PushButton     refreshBtn    = new PushButton("Refresh");
	                refreshBtn.setActionCommand("job_refresh");
	                refreshBtn.addActionListener(this);
	
	               
	                PushButton     closeBtn    = new PushButton("Close");
	                closeBtn.setActionCommand("job_close");
	                closeBtn.addActionListener(this);
	
	                _oTopPopupContentPane.add(Filler.createVerticalStrut(20));
	                _oTopPopupContentPane.add(closeBtn);
	                _oTopPopupContentPane.add(refreshBtn);
	               
	                // The window is added to the session only after its content has been built.
	                _oAppInstance.addWindow(_oJpDetailPopup);                
	            } 
	            else 
	            {
	                // Window already open: the identity is replaced with the new button's, the
	                // title is reset, the grid is rebuilt, and the window is raised.
	                _lCurrentJpId = _oButton.getPartitionId();
	                _lAgentId = _oButton.getAgentId();
	                _iActionType = _oButton.getActionType();
	                _stNodeName = _oButton.getNodeName();
	                _stPartitionName = _oButton.getPartitionName(); 
	                
	                // The retitle texts differ slightly from those used at creation; for example,
	                // agent-node becomes "Agent Partition/Node: ...".
	                if (_oButton.getActionType() == ViewButton.POPUP_WINDOW_JP_LOCAL_ALL)
	                	_oJpDetailPopup.setTitle("Local Partition: " + _stPartitionName);
	                else if (_oButton.getActionType() == ViewButton.POPUP_WINDOW_JP_AGENT_ALL) 
	                    _oJpDetailPopup.setTitle("Agent Partition: " + _stPartitionName);
	                else if (_oButton.getActionType() == ViewButton.POPUP_WINDOW_JP_AGENT_NODE)
	                	_oJpDetailPopup.setTitle("Agent Partition/Node: " + _stPartitionName + "/" + _stNodeName); 
	                else if (_oButton.getActionType() == ViewButton.POPUP_WINDOW_JP_MESOS_ALL) 
		                _oJpDetailPopup.setTitle("Mesos Partition: " + _stPartitionName);	                
	                else if (_oButton.getActionType() == ViewButton.POPUP_WINDOW_JP_AGENT_LOCAL_NODE)
	                	_oJpDetailPopup.setTitle("Agent Partition/Local: " + _stPartitionName + "/" + _stNodeName);
	                else if (_oButton.getActionType() == ViewButton.POPUP_WINDOW_JP_MESOS_SLAVE_NODE)
	                	_oJpDetailPopup.setTitle("Mesos Partition/Slave: " + _stPartitionName + "/" + _stNodeName);	                
	                	
	                // Empties the container before rebuilding so that only the new button's grid
	                // shows.
	                _oPopupGridContainer.removeAll();
	                generateJpJobGrid();
               	 	// Brings the reused window in front of the others.
               	 	_oJpDetailPopup.toFront();
	            }
            }
        } 

        /**
         * Clears the field after closing, so repeated calls do nothing and isWindowClosed reports
         * true afterwards.
         */
        public void closeWindow()
        {
      	  if (_oJpDetailPopup != null)
      	  {
      		  _oJpDetailPopup.userClose();
      		  _oJpDetailPopup = null;
      	  }
        }
        
        /**
         * True after closeWindow, after windowClosing, or before the first click has created a
         * window.
         */
        public boolean isWindowClosed()	
        {
        	if (_oJpDetailPopup == null)
        		return true;
        	else
        		return false;
        }

        /**
         * Chooses the kill route from the KillButton: the Mesos flag uses the Mesos task id, a
         * null node name kills on the partition through DomainProcAccess, and otherwise the agent
         * at that hostname is asked to kill the run. The partition id comes from this adapter, not
         * the button. Failures are written to the popup's error label and nothing is thrown to the
         * caller.
         */
        private void killJob(final long runId, KillButton killButton) 
        {
        // Logs the hostname of the popup's current button, which can differ from the kill button's
        // node.
        Debug.print_1("killJob(): enter: hostname=" + _oButton.getNodeName(), this);
        
            DomainProcAccess jpAccess = new DomainProcAccess();

            if (killButton.isMesos())
            {
                try 
                {
                	// The Mesos route passes the partition, run id, user name and Mesos task id.
                	jpAccess.killMesosRunningJob(_lCurrentJpId, runId, _oAppInstance.getUser().getName(), killButton.getMesosTaskID());
                	
                } 
                catch (ServerTxException ste) 
                {
                    AppLog.logMsg(_oErrorMsg, ste);
                }
            }
            else
            {            
	            if (killButton.getNodeName() == null) // no node then is on master
	            {
		            try 
		            {
		            	jpAccess.killRunningJob(_lCurrentJpId, runId, _oAppInstance.getUser().getName());
		            	
		            } 
		            catch (ServerTxException ste) 
		            {
		                AppLog.logMsg(_oErrorMsg, ste);
		            }          
	            }
	            else
	            {
	            	try 
		            {
	            		AgentAccess agentAccess = new AgentAccess();
	            		
Debug.print_1("killJob(): killing agent/partition job hostname=" + _oButton.getNodeName(), this);
	            		
	            		// The agent route passes the hostname, run id and user name; no partition
	            		// id is sent.
	            		agentAccess.killRunningJob(killButton.getNodeName(), runId, _oAppInstance.getUser().getName());		            	
		            	
		            } 
		            catch (ServerTxException ste) 
		            {
		                AppLog.logMsg(_oErrorMsg, ste);
		            }
		            catch (WSStateException awsse) 
		            {
		            	// Agent not reachable and container failures both show the same
		            	// not-responding message.
		            	AppLog.logMsgError(_oErrorMsg, "Agent Server not responding");
		            }            
		            catch (AgentContainerException aae)
		            {
		            	AppLog.logMsgError(_oErrorMsg, "Agent Server not responding");
		            }
		            catch (AgentServerStateException asse) 
		            {
		            	// Reported as an error message, though the text says no jobs are running.
		            	AppLog.logMsgError(_oErrorMsg, "Agent Server is Idle: No jobs running");
		            }	            	
	            }
             }            
        }
        

        /**
         * Nothing to do here; cleanup happens in windowClosing.
         */
        public void windowClosed(WindowEvent e) 
        {
        } 

        /**
         * Clearing the window reference makes isWindowClosed true and makes the next ViewButton
         * click build a new window.
         */
        public void windowClosing(WindowEvent e)
        {
            _oJpDetailPopup = null;
            resetComponents();
        } 

        public void windowOpened(WindowEvent e) 
        {
        } 

        //
        // Utility methods
        //
        
        private void resetComponents() 
        {
            _oTopPopupContentPane = null;
            _oPopupGridContainer = null;
        } 

        // ---------------------------------------------------------------
        // Grid generation.
        // ---------------------------------------------------------------

        private void generateJpJobGrid() 
        {
            List   _oWbStateList  = null;
            // Remains true unless the fetch throws ServerTxException; it chooses between the
            // "JobServer Not Running" and "Server Not Responding" rows.
            boolean bIsUp = true;
            DomainProcAccess jobProcAccess = new DomainProcAccess();

            
            try 
            {
                // The local-node type reuses the partition's local running list, just like the
                // all-local type.
                if (_oButton.getActionType() == ViewButton.POPUP_WINDOW_JP_LOCAL_ALL)
                	_oWbStateList   = jobProcAccess.getLocalRunningJobListRO(_lCurrentJpId);
                else if (_oButton.getActionType() == ViewButton.POPUP_WINDOW_JP_AGENT_ALL) 
                	_oWbStateList   = jobProcAccess.getAllRunningJobListRO(_lCurrentJpId);
                else if (_oButton.getActionType() == ViewButton.POPUP_WINDOW_JP_MESOS_ALL) 
                	_oWbStateList   = jobProcAccess.getMesosJobsFromDB(_lCurrentJpId);                	
                else if (_oButton.getActionType() == ViewButton.POPUP_WINDOW_JP_AGENT_NODE)
                	_oWbStateList   = jobProcAccess.getRunningListFromAgentPartitionRO(_lCurrentJpId, _oButton.getNodeName(), _oButton.getAgentId());
                else if (_oButton.getActionType() == ViewButton.POPUP_WINDOW_JP_AGENT_LOCAL_NODE)
                	_oWbStateList   = jobProcAccess.getLocalRunningJobListRO(_lCurrentJpId);
                else if (_oButton.getActionType() == ViewButton.POPUP_WINDOW_JP_MESOS_SLAVE_NODE) 
                	_oWbStateList   = jobProcAccess.getMesosJobsBySlaveFromDB(_lCurrentJpId, _stNodeName);                 	

            } 
            catch (ServerTxException e) 
            {
            	bIsUp = false;
                AppLog.logMsg(_oErrorMsg, e);
            }  
            catch (WSStateException awsse) { }
            catch (AgentContainerException aae) {}
            catch (AgentServerStateException asse) {}

            Grid                    grid         = new Grid();
            grid.setCellMargin(5);
            grid.setBorderSize(1);
            WbStateInfo             jInfo        = null;
            Iterator                iter         = null;
            Grid.Cell               cell         = null;
            boolean                 bOddRecord   = true;
            Object                  param        = null;
            Color                   rowColor     = null;

            int                     row          = 0;
            int                     col          = 0;

            // Each branch sets the popup's name/value title and creates the spanning title cell;
            // the shared styling after the chain applies to whichever cell was created.
            if (_oButton.getActionType() == ViewButton.POPUP_WINDOW_JP_MESOS_ALL) 
            {
	        	_oTitle.setName("Mesos Partition:");
	        	_oTitle.setText(_oButton.getPartitionName());
	        	_oPopupGridContainer.add(_oTitle);
                cell = grid.add(0, row, new AppTitlePanel("Jobs Running in Mesos Partition"));    
                cell.setHorizontalAlignment(4);
            }            
            else if (_oButton.getActionType() == ViewButton.POPUP_WINDOW_JP_AGENT_NODE)
            {
	        	_oTitle.setName("Agent Partition/Node:");
	        	_oTitle.setText(_oButton.getPartitionName() + " / " + _oButton.getNodeName());
	        	_oPopupGridContainer.add(_oTitle);
                cell = grid.add(0, row, new AppTitlePanel("Jobs Running in Specific Partition Agent Node"));    
                cell.setHorizontalAlignment(4);
            } 
            else if (_oButton.getActionType() == ViewButton.POPUP_WINDOW_JP_LOCAL_ALL)
            {
	        	_oTitle.setName("Local Partition:");
	        	_oTitle.setText(_oButton.getPartitionName());
	        	_oPopupGridContainer.add(_oTitle);
                cell = grid.add(0, row, new AppTitlePanel("Jobs Running in Local Partition"));    
                cell.setHorizontalAlignment(4);
	        }
            else if (_oButton.getActionType() == ViewButton.POPUP_WINDOW_JP_AGENT_ALL) 
            {
	        	_oTitle.setName("Agent Partition:");
	        	_oTitle.setText(_oButton.getPartitionName());
	        	_oPopupGridContainer.add(_oTitle);
                cell = grid.add(0, row, new AppTitlePanel("Jobs Running in Partition Agents"));    
                cell.setHorizontalAlignment(4);
            } 
            else if (_oButton.getActionType() == ViewButton.POPUP_WINDOW_JP_MESOS_SLAVE_NODE) 
            {
	        	_oTitle.setName("Mesos Partition/Slave:");
	        	_oTitle.setText(_oButton.getPartitionName() + " / " + _oButton.getNodeName());
	        	_oPopupGridContainer.add(_oTitle);	        	
                cell = grid.add(0, row, new AppTitlePanel("Jobs Running in Specific Mesos/Partition Slave"));    
                cell.setHorizontalAlignment(4);
            }     
            else if (_oButton.getActionType() == ViewButton.POPUP_WINDOW_JP_AGENT_LOCAL_NODE)
            {
	        	_oTitle.setName("Agent Partition/Local:");
	        	_oTitle.setText(_oButton.getPartitionName() + " / " + _oButton.getNodeName());
	        	_oPopupGridContainer.add(_oTitle);
                cell = grid.add(0, row, new AppTitlePanel("Jobs Running in Local Agent Partition"));    
                cell.setHorizontalAlignment(4);            	
            }            

            // The title spans six columns, which covers the six fixed headers; in edit mode the
            // Action column is a seventh.
            cell.setColumnSpan(6);
            cell.setInsets(new Insets(10));
            row++;

            // The header columns are Job Name, Job ID, Run Id, Start Date, Run Mode, and a node
            // column whose heading depends on the type, plus Action in edit mode.
            cell = grid.add(col++, row, new Label("Job Name"));
            cell.setBackground(LookFeel.TABLE_HEADER_COLOR);
            cell.setHorizontalAlignment(4);
            cell.setFont(LookFeel.TABLE_HEADER_FONT);
            cell = grid.add(col++, row, new Label("Job ID"));
            cell.setBackground(LookFeel.TABLE_HEADER_COLOR);
            cell.setHorizontalAlignment(4);
            cell.setFont(LookFeel.TABLE_HEADER_FONT);
            cell = grid.add(col++, row, new Label("Run Id"));
            cell.setBackground(LookFeel.TABLE_HEADER_COLOR);
            cell.setHorizontalAlignment(4);
            cell.setFont(LookFeel.TABLE_HEADER_FONT);
            cell = grid.add(col++, row, new Label("Start Date"));
            cell.setBackground(LookFeel.TABLE_HEADER_COLOR);
            cell.setHorizontalAlignment(4);
            cell.setFont(LookFeel.TABLE_HEADER_FONT);      
            
            cell = grid.add(col++, row, new Label("Run Mode"));      
            cell.setBackground(LookFeel.TABLE_HEADER_COLOR);
            cell.setHorizontalAlignment(4);
            cell.setFont(LookFeel.TABLE_HEADER_FONT);  
            
            // Mesos types label the node column "Slave Name", local types "Node", and agent types
            // keep "Agent/Node".
            String colName = "Agent/Node";
            if ((_oButton.getActionType() == ViewButton.POPUP_WINDOW_JP_MESOS_SLAVE_NODE) ||
            		(_oButton.getActionType() == ViewButton.POPUP_WINDOW_JP_MESOS_ALL) )
            {
            	colName = "Slave Name";
            }
            else if ((_oButton.getActionType() == ViewButton.POPUP_WINDOW_JP_AGENT_LOCAL_NODE) ||
            		(_oButton.getActionType() == ViewButton.POPUP_WINDOW_JP_LOCAL_ALL) )
            {
            	colName = "Node";
            }           
            cell = grid.add(col++, row, new Label(colName));
            cell.setBackground(LookFeel.TABLE_HEADER_COLOR);
            cell.setHorizontalAlignment(4);
            cell.setFont(LookFeel.TABLE_HEADER_FONT);            
            
            // Kill Button
            if (_bEditMode)
            {            
	            // The Action header appears only in edit mode, matching the kill cells added per
	            // row below.
	            cell = grid.add(col++, row, new Label("Action"));
	            cell.setBackground(LookFeel.TABLE_HEADER_COLOR);
	            cell.setHorizontalAlignment(4);
	            cell.setFont(LookFeel.TABLE_HEADER_FONT);
            }

            // The checks run in order: server down, then no list (a swallowed agent exception or
            // no branch matched), then empty list, each shown as one message row.
            if (!bIsUp)
            {
	            row++;
	            Label nameLabel = new Label("(JobServer Not Running)");
	            nameLabel.setForeground(Color.BLUE);
	            cell = grid.add(0, row, nameLabel);
	            cell.setColumnSpan(3);
	            cell.setInsets(new Insets(10));
            } 
            else if (_oWbStateList == null)
            {
            	row++;
            	Label nameLabel = new Label("(Server Not Responding)");
            	nameLabel.setForeground(Color.BLUE);
            	cell = grid.add(0, row, nameLabel);
            	cell.setColumnSpan(3);
            	cell.setInsets(new Insets(10));
            }            
            else if (_oWbStateList.size() == 0)
            {
                row++;
                Label nameLabel = new Label("(No Jobs Running)");
                nameLabel.setForeground(Color.BLUE);
                cell = grid.add(0, row, nameLabel);
                // The empty-list message spans two columns, while the two error messages above
                // span three.
                cell.setColumnSpan(2);
                cell.setInsets(new Insets(10));
            } 
            else
            {
                for (iter = _oWbStateList.iterator(); iter.hasNext(); ) 
                {
                    row++;

                    // Alternates colours, starting with the even colour for the first job row.
                    if (bOddRecord) 
                    {
                        rowColor = _oEvenColor;
                        bOddRecord = false;
                    } 
                    else 
                    {
                        rowColor = _oOddColor;
                        bOddRecord = true;
                    }

                    jInfo = (WbStateInfo) iter.next();
                    col = 0;
   
                    cell = grid.add(col++, row, new Label(jInfo.getJobName()));
                    cell.setHorizontalAlignment(4);
                    cell.setBackground(rowColor);
                    
                    cell = grid.add(col++, row, new Label(String.valueOf(jInfo.getJobId())));
                    cell.setHorizontalAlignment(4);
                    cell.setBackground(rowColor);
                    cell = grid.add(col++, row, new Label(String.valueOf(jInfo.getRunId())));
                    cell.setHorizontalAlignment(4);
                    cell.setBackground(rowColor);
                    // Formats the job's start date with the panel's shared pattern.
                    param = _oDateFormat.format(jInfo.getStartDate());
                    cell = grid.add(col++, row, new Label(((String) param)));
                    cell.setHorizontalAlignment(4);
                    cell.setBackground(rowColor);     
                    
                    String runMode = "";
                   // Run mode comes from the agent id and the external-JVM flag: ids -1 and -2 are
                   // local, other non-Mesos ids are agent, and an external JVM adds " iso". For
                   // Mesos jobs, executor type 0 gives "mesos cmd" and 1 gives "mesos jvm". For
                   // example, agent id 5 with external JVM gives "agent iso". Combinations that
                   // match no branch leave the cell empty.
                   if (!jInfo.isExtJVM() && (jInfo.getAgentId() == -1 || jInfo.getAgentId() == -2))
                	  runMode = "local";
                   else if (jInfo.isExtJVM() && (jInfo.getAgentId() == -1 || jInfo.getAgentId() == -2))
                	   runMode = "local iso";
                   else if (!jInfo.isExtJVM() && jInfo.getAgentId() != WbState.MESOS_NODE_ID)   
                	   runMode = "agent";
                   else if (jInfo.isExtJVM() && jInfo.getAgentId() != WbState.MESOS_NODE_ID)                
                	   runMode = "agent iso";   
                   else if (jInfo.getMesosExecutorType() == 0 && jInfo.getAgentId() == WbState.MESOS_NODE_ID)
                	   runMode = "mesos cmd";     
                   else if (jInfo.getMesosExecutorType() == 1 && jInfo.getAgentId() == WbState.MESOS_NODE_ID)
                	   runMode = "mesos jvm";                 
                   
                   // The run-mode cell is added even when the string is empty, which keeps later
                   // columns aligned.
                   cell = grid.add(col++, row, new Label(runMode));
                   cell.setHorizontalAlignment(4);
                   cell.setBackground(rowColor);                      
                                     
                	String nodeName = null;
                	// Ids -1 and -2 are shown as "(Primary)" and "(Secondary)"; every other id
                	// shows the job's node hostname.
                	if (jInfo.getAgentId() == -1)
                		nodeName = "(Primary)";
                	else if (jInfo.getAgentId() == -2)
                		nodeName = "(Secondary)";
                	else 
                		nodeName = jInfo.getNodeHostname();
                	
                	cell = grid.add(col++, row, new Label(nodeName));
                    cell.setHorizontalAlignment(4);
                    cell.setBackground(rowColor);
                	
                	// actions are only offered in edit mode
                   if (_bEditMode)
                   {                   
                		                   
	                    // A job already marked for death gets a plain "Kill Pending" button whose
	                    // tooltip names the requester and time, instead of a KillButton, so it
	                    // cannot be killed twice from here.
	                    if (jInfo.isMarkedForDeath()) 
	                    {
	                        Button btn = new Button("Kill Pending");
	                        btn.setToolTipText("Requested by: " + jInfo.getKillUsername() + ", on: " + jInfo.getKillTime().toString());
	                        cell = grid.add(col++, row, btn);
	                        cell.setHorizontalAlignment(4);
	                        cell.setForeground(Color.RED);
	                    } 
	                    else 
	                    {
	                    	// negative agent ids are locally processed jobs
	                    	if (jInfo.getAgentId() < 0)
	                    		cell = grid.add(col++, row, new KillButton(this, _lCurrentJpId, jInfo.getRunId()));
	                    	else if (jInfo.getAgentId() == WbState.MESOS_NODE_ID)
	                    		cell = grid.add(col++, row, new KillButton(this, _lCurrentJpId, jInfo.getRunId(), jInfo.getNodeHostname(), jInfo.getMesosTaskID()));
	                    	else
	                    		cell = grid.add(col++, row, new KillButton(this, _lCurrentJpId, jInfo.getRunId(), jInfo.getNodeHostname()));	                    	
	                    }	                    	
	                        
	                    // Styling applies to whichever action cell the branches above added.
	                    cell.setHorizontalAlignment(4);
	                        
	                    cell.setBackground(rowColor);
                   } // end check for edit mode
                } // end loop through jobs
            } // end bIsUp test

            // The grid is added after the title label, so the title appears above it.
            _oPopupGridContainer.add(grid);
        } 
    } 



    /**
     * Not called in the code shown; the public constructor is the one used.
     */
    private JobProcViewPanel()
    {
    }
    
	/**
	 * Builds the fixed layout once: spacer, outer grid (title, status row with checkbox, grid
	 * container), footnotes, buttons and error label. It then calls updateUI, so the fields it
	 * sets must be in place first.
	 */
	public JobProcViewPanel(AuthInstance auth, JobProcPanelTab jpmain, boolean fullUIView, boolean editMode) 
	{
        Grid        grid        = null;

        _bFullUIView = fullUIView;
        _bEditMode = editMode;        
        
    	_oJobProcMain = jpmain;
        _oAppInstance = auth;
  	
        // Sets the panel's horizontal alignment code before any children are added.
        setHorizontalAlignment(2);
     
        add(Filler.createVerticalStrut(5));
         
        // Top Display panel.

        grid = new Grid();
        // Outer grid rows: 0 title, 1 spacer, 2 status row, 3 spacer, 4 grid container.
        add(grid);
        // Title panel reading "Dashboard" at the top of the outer grid.
        Panel labelGroup = new AppTitlePanel("Dashboard");
        labelGroup.setHorizontalAlignment(4);
        grid.add(0, 0, labelGroup).setHorizontalAlignment(4);
        grid.add(0, 1, Filler.createVerticalStrut(15));      
        
        Grid statusGrid = new Grid();
        grid.add(0, 2, statusGrid);
        // Status row: server state label, a horizontal spacer, then the details checkbox.
        statusGrid.add(0, 0, _oServerStatusLabel);
        _oServerStatusLabel.setFont(LookFeel.FOOTNOTE_FONT);
        
        statusGrid.add(1, 0, Filler.createHorizontalStrut(30));
        Grid.Cell cell = statusGrid.add(2, 0, _oShowDetailsBox);     
        cell.setVerticalAlignment(16);
        // Checkbox changes arrive in actionPerformed, which rebuilds the grid.
        _oShowDetailsBox.addActionListener(this);
        
                
        grid.add(0, 3, Filler.createVerticalStrut(10));
        _oGridContainer = new Container();
        // updateUI and the refresh paths replace this container's contents.
        grid.add(0, 4, _oGridContainer);
        add(Filler.createVerticalStrut(10));

        // JobProcessing shutdown msg
        _oJpMessageLabel.setFont(LookFeel.FOOTNOTE_FONT);
        // The footnotes start visible; generateJPHighLevelStatusInfo then shows or hides them on
        // each rebuild.
        add(_oJpMessageLabel);
        add(Filler.createVerticalStrut(3));
        add(_oSchedMessageLabel);
        _oSchedMessageLabel.setFont(new Font(Font.ARIAL, 2, 9));

        // The scheduling footnote is hidden at startup when scheduling is not per partition; if
        // the check throws, the error is logged and the footnote stays visible.
        boolean perPart = false;
        try
        {
        	perPart = EJobServerProxy.getInstance().isSchedulerPerParition();
        	if (!perPart)
        		_oSchedMessageLabel.setVisible(false);
        }
        catch (ServerTxException e)
        {
        	 AppLog.logMsg(_oErrorMsg, e);
        }
        
        add(Filler.createVerticalStrut(20));

        // Present in every view mode, unlike the two buttons below.
        _oRefreshBtn = new PushButton("Refresh");
        _oRefreshBtn.addActionListener(this);
        add(_oRefreshBtn);
        
        // The navigation buttons are created only in the full view; otherwise their fields stay
        // null.
        if (_bFullUIView)
        {
	        add(Filler.createHorizontalStrut(5));
	        _oAddRmvBtn = new PushButton("Add/Remove Partitions");
	        _oAddRmvBtn.addActionListener(this);
	        add(_oAddRmvBtn);
	        
	        add(Filler.createHorizontalStrut(5));	        
	        _oAdvancedBtn = new PushButton("Advanced Options");
	        _oAdvancedBtn.addActionListener(this);
	        add(_oAdvancedBtn);
        } 
        
        // Error Msg
        _oErrorMsg.setVisible(false);
        _oErrorMsg.setForeground(Color.RED);
        add(_oErrorMsg);        
        
        // First build of the status grid; a ServerTxException here is reported through the error
        // label.
        updateUI();
    
	}
	
	/**
	 * Rebuilds only when the tab becomes selected while dirty, then clears the flag; deselection
	 * and clean selections do nothing.
	 */
	public void selectionChange(boolean selected)
	{
		// Refresh UI on tab selection when it is dirty.
		if (selected && _bIsDirty)
		{
			updateUI();
			_bIsDirty = false;
		} 
			
	}	
	
    /**
     * Clears the container and rebuilds it. Because the new grid is added only at the end of
     * generation, a ServerTxException during the queries leaves the container empty, with the
     * error shown.
     */
    public void updateUI() 
    {
        try 
        {        
            _oGridContainer.removeAll();
            generateJPHighLevelStatusInfo();            
        } 
        catch (ServerTxException e) 
        {
            AppLog.logMsg(_oErrorMsg, e);
        } 

    }
    
   /**
    * Marks the panel so that the next selectionChange(true) rebuilds it.
    */
   public void setDirty()
    {
    	_bIsDirty = true;
    }
	
    /**
     * Hides the previous error, then matches the event source by identity against the panel's own
     * controls.
     */
    public void actionPerformed(ActionEvent event)
    {   		
        if (_oErrorMsg.isVisible())
            _oErrorMsg.setVisible(false);

        if (event.getSource() == _oRefreshBtn)
        {
            try {                
                _oGridContainer.removeAll();
                generateJPHighLevelStatusInfo();
            } catch (ServerTxException e) {
                AppLog.logMsg(_oErrorMsg, e);
            }    
        } 
        else if (event.getSource() == _oAddRmvBtn) 
        {
        	// View names must match those registered in the owning tab.
        	_oJobProcMain.selectView("Add/Rmv Partitions");
        } 
        else if (event.getSource() == _oAdvancedBtn) 
        {
        	_oJobProcMain.selectView("Advanced Options");
        }         
        else if (event.getSource() == _oShowDetailsBox)
        {
            try {                
                _oGridContainer.removeAll();
                generateJPHighLevelStatusInfo();
            } catch (ServerTxException e) {
                AppLog.logMsg(_oErrorMsg, e);
            } 
        }
    } 

    // ------------------------------------------------------------
    // Helper routines.
    // ------------------------------------------------------------

    // Top level status view.
    // -------------------------------------------------------------

    private void generateJPHighLevelStatusInfo() 
    throws ServerTxException 
    {
        List<WbMgrInfo>   _oDPInfoList  = null;

        // Stars appended to "Enabled" cells, set only when the server is running and the
        // corresponding system-wide switch is off or cannot be read.
        String jobProcMarkedStar = "";
        String schedMarkedStar = "";

        // Server status is read first; its message always updates the status label, and its
        // running flag decides whether the queue and scheduler checks run at all.
        ServerAccess.ServerStatusInfo statusInfo = new ServerAccess().getServerStatusInfo();
        
        _oServerStatusLabel.setText(statusInfo.stServerStateMsg);
        
        QueueAccess qAccess = new QueueAccess();
        SchedulerAccess sAccess = new SchedulerAccess();
        // Read again on every rebuild; it decides both the scheduling footnote and whether the Job
        // Scheduling and Scan Paths columns exist.
        boolean perPart = EJobServerProxy.getInstance().isSchedulerPerParition();
        
        // With the server running, a disabled master queue gives "*" and a disabled super
        // scheduler gives "**" (the latter only when per partition); the footnotes follow. With
        // the server down, both footnotes are hidden and no stars are added.
        if (statusInfo.bServerRunning)
        {
	        try
	        {
		        if (!qAccess.isMasterQueueEnabled())
		        {
               	 	jobProcMarkedStar = "*";
		            if (!_oJpMessageLabel.isVisible())
		            	_oJpMessageLabel.setVisible(true);       
		        }
		        else
		        {
		            if (_oJpMessageLabel.isVisible())
		            	_oJpMessageLabel.setVisible(false);                		
		        }
		        if (perPart)
		        {
			        if (!sAccess.isSuperSchedulerEnabled())
			        {
               	 		schedMarkedStar = "**";
		            	if (!_oSchedMessageLabel.isVisible())
		            		_oSchedMessageLabel.setVisible(true);     
		            }
		            else
		            {
		            	if (_oSchedMessageLabel.isVisible())
		            		_oSchedMessageLabel.setVisible(false); 		            	
		            }
	        	}
	        	else
	        	{
	        		if (_oSchedMessageLabel.isVisible())
	    				_oSchedMessageLabel.setVisible(false);                		
	        	}
	        }    
	        catch (ServerStateException ss)
	        {
	        	// not up
	        	schedMarkedStar = "**";
	        	// A ServerStateException is treated as both functions being suspended, so both
	        	// stars and both footnotes are shown.
	        	jobProcMarkedStar = "*";     
	        	if (!_oSchedMessageLabel.isVisible())
            		_oSchedMessageLabel.setVisible(true);   
            	if (!_oJpMessageLabel.isVisible())
            		_oJpMessageLabel.setVisible(true);   	        	
	        }	        	     
        }
        else
        {
            if (_oSchedMessageLabel.isVisible())
				_oSchedMessageLabel.setVisible(false);                		
            if (_oJpMessageLabel.isVisible())
				_oJpMessageLabel.setVisible(false);                		        	
        } 
        
        
        DomainProcAccess jobProcAccess = new DomainProcAccess();
        // Partition list, one WbMgrInfo per row of the main grid, in the order returned.
        _oDPInfoList = jobProcAccess.getDpInfoListWithAgentsRO();
        
        // Running counts keyed by partition id; a missing entry is read as 0 below.
        Map<Long, Integer>  mesosRunningJobs = jobProcAccess.getDpMesosRunningJobsRO();               
        Map<Long, Integer>  agentRunningJobs = jobProcAccess.getDpAgentRunningJobsRO();
        
        
        ArrayList<WbState> qJobs = null;
        
		try 
		{
			// Queued jobs are fetched once here and counted per partition by getNumJobsInQueue,
			// rather than queried per row; if the fallback fetch below also throws, the exception
			// reaches the caller.
			qJobs = qAccess.getQueuedJobsRO(-1, 2);
		}
    	catch (ServerTxException e) // fall back to the batch queue
    	{    		
			qJobs = qAccess.getQueuedJobsRO(-1, 1);           
		}                

        Grid                    grid          = new Grid();
        grid.setCellMargin(4);
        grid.setBorderSize(1);
        WbMgrInfo       			jpInfo       = null;
        Iterator                sIters;
        Grid.Cell               cell         = null;
        boolean                 bOddRecord   = true;
        Color                   rowColor     = null;

        int                     row          = 0;
        int                     col          = 0;
        
        
        // Five header columns always appear (name, cluster type, running, processing, queued);
        // per-partition scheduling adds Job Scheduling, plus Scan Paths in the full view, giving 7
        // or 6.
        cell = grid.add(col++, row, new Label("Partition Name"));
        cell.setBackground(LookFeel.TABLE_HEADER_COLOR);
        cell.setHorizontalAlignment(4);
        cell.setFont(LookFeel.TABLE_HEADER_FONT);
        
        cell = grid.add(col++, row, new Label("Cluster Type"));
        cell.setBackground(LookFeel.TABLE_HEADER_COLOR);
        cell.setHorizontalAlignment(4);
        cell.setFont(LookFeel.TABLE_HEADER_FONT);
        
        
        cell = grid.add(col++, row, new Label("Running Jobs"));
        cell.setBackground(LookFeel.TABLE_HEADER_COLOR);
        cell.setHorizontalAlignment(4);
        cell.setFont(LookFeel.TABLE_HEADER_FONT);
        cell = grid.add(col++, row, new Label("Job Processing"));
        cell.setBackground(LookFeel.TABLE_HEADER_COLOR);
        cell.setHorizontalAlignment(4);
        cell.setFont(LookFeel.TABLE_HEADER_FONT);
	        cell = grid.add(col++, row, new Label("Queued Jobs"));
	        cell.setBackground(LookFeel.TABLE_HEADER_COLOR);
	        cell.setHorizontalAlignment(4);
	        cell.setFont(LookFeel.TABLE_HEADER_FONT); 
        if (perPart)
        {
	        cell = grid.add(col++, row, new Label("Job Scheduling"));
	        cell.setBackground(LookFeel.TABLE_HEADER_COLOR);
	        cell.setHorizontalAlignment(4);
	        cell.setFont(LookFeel.TABLE_HEADER_FONT);	
	        
	        // Only the full view adds the Scan Paths header; the three styling calls that follow
	        // apply to whatever cell was assigned last.
	        if (_bFullUIView)
	        	cell = grid.add(col++, row, new Label("Scan Paths"));
	        cell.setBackground(LookFeel.TABLE_HEADER_COLOR);
	        cell.setHorizontalAlignment(4);
	        cell.setFont(LookFeel.TABLE_HEADER_FONT);	                  
        }

        row++;
        
        // Shared "Disabled" text for the processing, scheduling and agent master columns.
        String disabledStr = "Disabled";

        // Each partition fills one main row; detail sub-rows, if any, follow before the next
        // partition's row.
        for (sIters = _oDPInfoList.iterator();  sIters.hasNext(); ) 
        {
            if (bOddRecord) {
                rowColor = _oEvenColor;
                bOddRecord = false;
            } else {
                rowColor = _oOddColor;
                bOddRecord = true;
            }

            jpInfo = (WbMgrInfo) sIters.next();
            col = 0;
            
       		// Edit mode makes the name a link into the partition editor; otherwise it is a plain
       		// left-aligned label.
       		if (_bEditMode)
       		{
       		
		        cell = grid.add(col++, row, new EditPartitionViewBtn(jpInfo.getName(), jpInfo.getGrpId()));
		        cell.setHorizontalAlignment(2);
       		}
       		else
       		{
       			cell = grid.add(col++, row, new Label(jpInfo.getName()));
       			cell.setHorizontalAlignment(2);
       		}
       		cell.setBackground(rowColor);
       		
       		String openClose = "+";
       		// The marker reflects the checkbox, and local partitions never show one because they
       		// have no sub-rows.
       		if (_oShowDetailsBox.isSelected())
        			openClose = "-";       		
       		
       		// Remote agents are checked before Mesos, so a partition flagged for both is shown and
       		// expanded as Distributed.
       		if (jpInfo.isUseRemoteAgents())
       		{
       			cell = grid.add(col++, row, new Label(" Distributed " + openClose));
       			cell.setVerticalAlignment(16);
       			cell.setFont(LookFeel.TABLE_SUB_HEADER_FONT_NOT_BOLD);
       		}
       		else if (jpInfo.isUseMesos())
	        {
       			cell = grid.add(col++, row, new Label(" Mesos " + openClose));
       			cell.setVerticalAlignment(16);
       			cell.setFont(LookFeel.TABLE_SUB_HEADER_FONT_NOT_BOLD);	        	
	        }
       		else
       		{
       			cell = grid.add(col++, row, new Label(" Local"));
       			cell.setVerticalAlignment(16);
       			cell.setFont(LookFeel.TABLE_SUB_HEADER_FONT_NOT_BOLD);	        			

       		}
       		cell.setBackground(rowColor);          		
       		      		       		
       		// A running size of -1 means the partition's own count is not used. Mesos shows the
       		// map count over the maximum; local shows a plain, non-clickable "0 / max"; agents
       		// show the map count, effective max and possible max, for example "2 / 8 (10)".
       		if (jpInfo.getRunningSize() == -1)
	        {
       			// A missing map entry counts as 0, so a Mesos partition with a maximum of 10 and
       			// no entry shows "0 / 10".
       			if (jpInfo.isUseMesos())
       			{
                    Integer runningInt = mesosRunningJobs.get(jpInfo.getGrpId());
                    if (runningInt == null)
                    	runningInt = 0;
                    
                    String totalDispSizeString = runningInt + " / " + jpInfo.getMaxPossibleSize();
       				cell = grid.add(col++, row, new MesosAllViewBtn(jpInfo.getName(), jpInfo.getGrpId(), totalDispSizeString));
       			}
       			else if (!jpInfo.isUseRemoteAgents())       			
	            {
	            	final String numLocalRunning = "0" + " / " + jpInfo.getMaxPossibleSize();
	                cell = grid.add(col++, row, new Label(numLocalRunning));
	            }
	            else
	            {
	                Integer runningInt = agentRunningJobs.get(jpInfo.getGrpId());
	                if (runningInt == null)
	                	runningInt = 0;
	                	                
	                final String stNumRunning = runningInt + " / " + jpInfo.getMaxEffSize() + " (" + jpInfo.getMaxPossibleSize() + ")";
	            	cell = grid.add(col++, row, new AgentAllViewBtn(jpInfo.getName(), jpInfo.getGrpId(), stNumRunning));
	            }
	       	}
       		else if (jpInfo.isUseMesos())
       		{
     	        Integer runningInt = mesosRunningJobs.get(jpInfo.getGrpId());
                if (runningInt == null)
                	runningInt = 0;
                	                
                String stNumRunning;
                // Integer compared with int unboxes, so this is a numeric comparison. When the two
                // counts differ, both are shown; for example, partition count 3, map count 2 and
                // maximum 10 give "3 (2) / 10".
                if (runningInt != jpInfo.getRunningSize())
                	stNumRunning = jpInfo.getRunningSize() +  " (" + runningInt + ")";
                else
                	stNumRunning = String.valueOf(jpInfo.getRunningSize());                
                    
                stNumRunning += (" / " + jpInfo.getMaxPossibleSize());

            	
            	cell = grid.add(col++, row, new MesosAllViewBtn(jpInfo.getName(), jpInfo.getGrpId(), stNumRunning));
            } 
       		else if (!jpInfo.isUseRemoteAgents())
            {
        		// Local partitions show their own count over the possible maximum, for example "2
        		// / 5".
        		final String stNumRunning = String.valueOf(jpInfo.getRunningSize()) + " / " + jpInfo.getMaxPossibleSize();
        		
        		cell = grid.add(col++, row, new LocalPartitionViewBtn(jpInfo.getName(), jpInfo.getGrpId(), stNumRunning));
            }
       		else
       		{
       			
           	   Integer runningInt = agentRunningJobs.get(jpInfo.getGrpId());
               if (runningInt == null)
               	runningInt = 0;
               
               String stNumRunning;

               // Agent text is built like the Mesos text, then the maximum adds the effective size
               // and, when it differs, the possible size; for example, counts 4 and 4 with
               // effective 8 and possible 10 give "4 / 8 (10)".
               if (runningInt != jpInfo.getRunningSize())
               		stNumRunning = jpInfo.getRunningSize() +  " (" + runningInt + ")";
               	else
               		stNumRunning = String.valueOf(jpInfo.getRunningSize());                
                   
               String mOffSet = "";
  
               if (jpInfo.getMaxEffSize() != jpInfo.getMaxPossibleSize())
            	   mOffSet = jpInfo.getMaxEffSize() + " (" + jpInfo.getMaxPossibleSize() + ")";
               else
            	   mOffSet = String.valueOf(jpInfo.getMaxEffSize());               
         	   
                   
               stNumRunning += (" / " + mOffSet);
       			
       			
       			cell = grid.add(col++, row, new AgentAllViewBtn(jpInfo.getName(), jpInfo.getGrpId(), stNumRunning));
       			
       			
       		}
       		cell.setHorizontalAlignment(4);
       		cell.setBackground(rowColor);       		 
       		
       		String jProcEnabled;
       		// A frozen partition shows "Disabled"; otherwise "Enabled" carries any system-wide
       		// star, for example "Enabled*".
       		boolean jpEnabled = !jpInfo.isFrozen();
       		if (jpEnabled == true)
       		{
       			jProcEnabled = "Enabled" + jobProcMarkedStar;
       		}
       		else
       		{
	       		jProcEnabled = disabledStr;              
       		}
        
	        cell = grid.add(col++, row, new Label(jProcEnabled));
	        cell.setHorizontalAlignment(4);
	        cell.setBackground(rowColor);
	        
	        // Queue Size
		        cell = grid.add(col++, row, new QueuedJobsViewBtn(jpInfo.getGrpId(), getNumJobsInQueue(qJobs, jpInfo.getGrpId()), jpInfo.getName()));	
		        cell.setHorizontalAlignment(4);
		        cell.setBackground(rowColor);


	        // Scheduler Status
	        if (perPart)
	        {
	        	// Per-partition scheduler state, marked with "**" when the super scheduler is off.
	        	String schedEnabled;
	        	boolean schedEnabledFlag = jpInfo.isSchedulerEnabled();
	        	if (schedEnabledFlag == true)
	        	{
	        		schedEnabled = "Enabled" + schedMarkedStar;	        		
	        	}
	        	else
	        	{
		            schedEnabled = disabledStr;
	        	}

	        	
	        	cell = grid.add(col++, row, new Label(schedEnabled));
	        	cell.setHorizontalAlignment(4);
	        	cell.setBackground(rowColor);
	        	
		        if (_bFullUIView)
		        {
		        	// Scan Paths shows the partition's scheduler size as a number.
		        	cell = grid.add(col++, row, new Label(String.valueOf(jpInfo.getSchedulerSize())));
		        	cell.setHorizontalAlignment(4);
		        	cell.setBackground(rowColor);	        	        
	        	}
	        }
	        
	        // The main row is finished; sub-rows start on the next row.
	        row++;      

                
	        if (_oShowDetailsBox.isSelected())
	        {
	        
	        	if (jpInfo.isUseMesos())
	        	{
	        		// One MesosSlaveRunInfo per slave; each becomes one sub-row under the
	        		// partition.
	        		List<MesosSlaveRunInfo> slaves = new DomainProcAccess().getMesosJobsBySlaveFromDB(jpInfo.getGrpId());
	        		       		
	        		MesosSlaveRunInfo slaveInfo;	        	
	        		
	        		Iterator<MesosSlaveRunInfo> slaveIters = slaves.iterator();
	        		int index = 0;
	        		int maxInd = slaves.size();
	        		while (slaveIters.hasNext())
	        		{
	        			int i = 0;
	        						
	        			slaveInfo = slaveIters.next();
	        			
	                    // The first sub-row adds a "Slaves:" label spanning all the sub-rows;
	                    // later sub-rows skip column 0 with i++ because that span already covers
	                    // it.
	                    if (index == 0)
	                    {
	                    	cell = grid.add(i++, row, new Label("Slaves:"));
	                    	cell.setHorizontalAlignment(8);
	                    	cell.setVerticalAlignment(4);
	                    	cell.setFont(LookFeel.TABLE_SUB_ROW_FONT);
	                    	cell.setRowSpan(maxInd);	
	                    	cell.setBackground(rowColor);
	                    }
	                    else
	                    {
	                    	i++;
	                    }
	                    
	                    cell = grid.add(i++, row, new Label(slaveInfo.getSlaveHostname()));
	                    cell.setBackground(rowColor);	                    
	                    cell.setHorizontalAlignment(8);
	                    cell.setVerticalAlignment(4);
	                    cell.setFont(LookFeel.TABLE_SUB_ROW_FONT);
	                    // The hostname is indented so that it reads as nested under the partition.
	                    cell.setInsets(new Insets(40, 0, 2, 0));
	                    
	                    String stNumRunning = String.valueOf(slaveInfo.getNumJobsRunningOnSlave());
	                    cell = grid.add(i++, row, new MesosSlaveViewBtn(jpInfo.getName(), jpInfo.getGrpId(), slaveInfo.getSlaveHostname(), stNumRunning));
	                    
	                    cell.setHorizontalAlignment(8);
	                    cell.setVerticalAlignment(4);
	                    cell.setFont(LookFeel.TABLE_SUB_ROW_FONT);
	                    cell.setBackground(rowColor);                 
	                    
	                    // Slave sub-rows use three columns, so one spanning blank cell fills the
	                    // rest: 5 columns gives a span of 2, 7 gives 4, and 6 gives 3. It is added
	                    // only on the first sub-row and spans every sub-row.
	                    if (index == 0) 
	                    {
	                    	// fill the remaining columns with one spanning cell
	                    	int colSpanIndex = 2;
	                    
		                    if (perPart)
		                    	colSpanIndex = _bFullUIView ? 4 : 3;	                    		                    	
		                    cell = grid.add(i++, row, new Label(""));
		                    cell.setColumnSpan(colSpanIndex);
		                    cell.setRowSpan(maxInd);
		                    cell.setBackground(rowColor);	                    	
	                    } 	   
	                    row++;
	                    index++;
	        		}	        		
	        	}
	 	        // Agents
		        else if (jpInfo.isUseRemoteAgents())
		        {
		        	// Agents used by this partition; each becomes one sub-row showing hostname,
		        	// "running / max" and master state.
		        	List<AgentInfo> agentInfoList = new AgentAccess().getAgentInfoUsedByPartitionList(jpInfo.getGrpId());
		        	AgentInfo agentInfo;	        	
		        	
		        	Iterator<AgentInfo> agentIters = agentInfoList.iterator();
		        	int index = 0;
		        	int maxInd = agentInfoList.size();
		        	while (agentIters.hasNext())
		        	{
		        		int i = 0;
		        					
		        		agentInfo = agentIters.next();
		        		
	                    // Same layout as the slave rows: the "Agents:" label spans every sub-row,
	                    // and later rows skip its column.
	                    if (index == 0)
	                    {
	                    	cell = grid.add(i++, row, new Label("Agents:"));
	                    	cell.setHorizontalAlignment(8);
	                    	cell.setVerticalAlignment(4);
	                    	cell.setFont(LookFeel.TABLE_SUB_ROW_FONT);
	                    	cell.setRowSpan(maxInd);	
	                    	cell.setBackground(rowColor);
	                    }
	                    else
	                    {
	                    	i++;
	                    }
	                    
	                    cell = grid.add(i++, row, new Label(agentInfo.getHostname()));
	                    cell.setBackground(rowColor);	                    
	                    cell.setHorizontalAlignment(8);
	                    cell.setVerticalAlignment(4);
	                    cell.setFont(LookFeel.TABLE_SUB_ROW_FONT);
	                    cell.setInsets(new Insets(40, 0, 2, 0));
	                    
	                    int runningSize = agentInfo.getCurrentRunningSize();
	                    int maxAgentSize = agentInfo.getMaxSize();
	                    
	                    String stNumRunning =  runningSize + " / " + maxAgentSize;
	                    
	                    
	                    // Only responding agents get a clickable count that opens an agent-node
	                    // popup; others show the same text as a plain label.
	                    if (agentInfo.isResponding())
	                    {
	                    	cell = grid.add(i++, row, new AgentNodeViewBtn(agentInfo.getPartitionName(), agentInfo.getPartitionID(), agentInfo.getHostname(), agentInfo.getNodeID(), stNumRunning));
	                    	cell.setHorizontalAlignment(8);
	                    	cell.setVerticalAlignment(4);
	                    	cell.setFont(LookFeel.TABLE_SUB_ROW_FONT);
	                    }
	                    else
	                    {
	                        cell = grid.add(i++, row, new Label(stNumRunning));	                    
		                    cell.setHorizontalAlignment(8);
		                    cell.setVerticalAlignment(4);
		                    cell.setFont(LookFeel.TABLE_SUB_ROW_FONT);	                    
	                    }
	                    cell.setBackground(rowColor);
	                    
	                    // "Disabled" when the agent's master is not active.
	                    String stAgentMaster = "Enabled";
	                    if (!agentInfo.isMasterActive())
	                    	stAgentMaster = disabledStr;
	                    
	                    String stAgentStatus = "Down";
	                    if (agentInfo.isResponding())
	                    	stAgentStatus = "Running";

	                    cell = grid.add(i++, row, new Label(stAgentMaster));
	                    cell.setBackground(rowColor);	                    
	                    cell.setHorizontalAlignment(8);
	                    cell.setFont(LookFeel.TABLE_SUB_ROW_FONT);
	                    cell.setBackground(rowColor);
	                    
	                    // Agent sub-rows use four columns, so the filler spans 1, 3 or 2 columns
	                    // for 5, 7 or 6 total.
	                    if (index == 0) 
	                    {
	                    	// fill the remaining columns with one spanning cell
	                    	int colSpanIndex = 1;
	                    
		                    if (perPart)
		                    	colSpanIndex = _bFullUIView ? 3 : 2;
		                    cell = grid.add(i++, row, new Label(""));
		                    cell.setColumnSpan(colSpanIndex);
		                    cell.setRowSpan(maxInd);
		                    cell.setBackground(rowColor);	                    	
	                    } 	                    
	                    
	                    row++;
	                    index++;
		        	}
		        }
	        }
        }

        // Added only after every row is built, so an exception partway through leaves the
        // container empty.
        _oGridContainer.add(grid);
    } 
    

    /**
     * Counts queued jobs whose resource group equals the partition id with a linear scan; a null
     * list gives 0. For example, jobs in groups 3, 5 and 3 give 2 for partition 3.
     */
    private int getNumJobsInQueue(ArrayList<WbState> queuedJobs, long groupId)
    {
    	int count = 0;
    	if (queuedJobs == null)
    		return 0;
    	
    	Iterator<WbState> qIter = queuedJobs.iterator();
    	WbState jInfo = null;
    	while (qIter.hasNext())
    	{
    		jInfo = qIter.next();
    		
    		if (jInfo.getResourceGroup() == groupId)
    		{
    			count++;
    		}
    	}
    	
    	return count;
    }


	/**
	 * Returns the panel itself; ViewButton passes it to each QueuePopupWindow it creates.
	 */
	JobProcViewPanel getMainApp()
	{
		return this;
	}



}
