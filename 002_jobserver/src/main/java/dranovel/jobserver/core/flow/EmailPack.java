/*
 * Builds the subject, body and recipient list of one alert email from the values given to its
 * constructor. Each constructor fixes the email type, and buildEmail uses that type to pick one of
 * four builders. The web app and system alerts carry an optional user name, a message and an
 * exception. The job alerts read job details from a WbState and add a Job Tracker link. Nothing is
 * built until buildEmail runs, so the getters for subject, body and recipients return null before
 * that call.
 */
package dranovel.jobserver.core.flow;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import dranovel.jobserver.util.ResourceFactory;

/**
 * Class that handles building system and job alert emails
 */
public class EmailPack {
	
	//Instance Variables
	private int _iType = JOB_ERROR_EMAIL;
	private java.util.Date _dtTime = null;
	private String _stMsg = null;
	private String _stUsername = null;
	private Throwable _oThrown = null;
	private boolean _bIsError = true;
	private WbState _oWbState = null;
	private String _stSubject = null;
	private String _stBody = null;
	/**
	 * Only the two job builders fill this list: the job error builder from the job's
	 * comma-separated alert addresses, and the manual-run builder with the requesting user's
	 * address. It stays null for web app and system alerts, and for job errors whose job has no
	 * alert addresses.
	 */
	private List _oToAddressList = null;
	
	//Static Variables
	public static int JOB_ERROR_EMAIL = 1;
	/**
	 * Type codes that buildEmail compares against _iType; each public constructor sets exactly one
	 * of them.
	 */
	public static int SYSTEM_ERROR_EMAIL = 2;
	public static int WEBAPP_ERROR_EMAIL = 3;
	public static int JOB_ALERT_EMAIL_MANUAL_RUN_COMPLETE = 4;
	
	//Private Constructor
	@SuppressWarnings("unused")
	private EmailPack() {}
	
	//Public constructors
	public EmailPack(String stUsername, String stMsg, Throwable oThrown, java.util.Date dtTime, boolean bIsError) {
		// Web app alert: the only type that carries a user name, and the flag picks "Error" or
		// "Warning" wording.
		_iType = WEBAPP_ERROR_EMAIL;
		_stUsername = stUsername;
		_stMsg = stMsg;
		_oThrown = oThrown;
		_dtTime = dtTime;
		_bIsError = bIsError;
	}
	
	public EmailPack(String stMsg, Throwable oThrown, java.util.Date dtTime, boolean bIsError) {
		// System engine alert: same layout as the web app alert, without a user name.
		_iType = SYSTEM_ERROR_EMAIL;
		_stMsg = stMsg;
		_oThrown = oThrown;
		_dtTime = dtTime;
		_bIsError = bIsError;
	}
	
	public EmailPack(WbState wbState, String stMsg, Throwable oThrown, java.util.Date dtTime) {
		// Job error alert: _bIsError keeps its default of true, and the job builder never reads
		// it.
		_iType = JOB_ERROR_EMAIL;
		_stMsg = stMsg;
		_oThrown = oThrown;
		_dtTime = dtTime;
		_oWbState = wbState;
	}
	
	/* constructor for manual run completion alerts */
	public EmailPack(WbState wbState, java.util.Date dtTime) {
		// Manual-run completion alert: no message or exception, only the completion time and the
		// job state.
		_iType = JOB_ALERT_EMAIL_MANUAL_RUN_COMPLETE;
		_dtTime = dtTime;
		_oWbState = wbState;
	}
	
	//Public Getter Methods
	public int getType() { return _iType; }
	/**
	 * Subject and body are null until buildEmail has run.
	 */
	public String getSubject() { return _stSubject; }
	public String getBody() { return _stBody; }
	/**
	 * Both IDs come from the WbState, so these throw NullPointerException on web app and system
	 * packs, which have none; the group ID is the job group and the partition ID is the resource
	 * group.
	 */
	public long getGroupId() { return _oWbState.getJobGroup(); }
	public long getPartitionId() {return _oWbState.getResourceGroup(); }
	public List getToAddressList() { return _oToAddressList; }
			
	/**
	 * Dispatches on the type fixed at construction; each builder overwrites _stSubject and
	 * _stBody.
	 */
	public void buildEmail() {
		
		if (_iType == WEBAPP_ERROR_EMAIL) {
			buildWebAppEmailAlert();
			
		} else if (_iType == SYSTEM_ERROR_EMAIL) {
			buildSystemEmailAlert();
			
		} else if (_iType == JOB_ERROR_EMAIL) {
			buildJobEmailAlert();
			
		} else if (_iType == JOB_ALERT_EMAIL_MANUAL_RUN_COMPLETE) {
			buildJobEmailAlertManualRunCompleteJob();
		}
	}
	
	/**
	 * Builds web application alert. WEB APP ALERTS ONLY!!!
	 */
	private void buildWebAppEmailAlert() {
		
		StringBuffer sb = new StringBuffer();
		// The same flag sets both the header line and the subject, for example "JS App Warning
		// Alert:" when bIsError is false.
		String stErrType = "Error"; if (!_bIsError) {stErrType = "Warning";}
		
		sb.append("JobServer Application " + stErrType + " Alert: \n\n");
		
		//user name
		if (_stUsername != null) {
			sb.append("username: " + _stUsername + "\n\n");
		}
		
		//time
		sb.append("Time: " + _dtTime.toString() + "\n\n");
		
		//hostname and display name
		sb.append("Hostname: " + ResourceFactory.getInstance().getHostName() + "\n");
		// Hostname and environment display name come from the process-wide ResourceFactory, so
		// every alert names the instance that sent it.
		sb.append("Environment name: " + ResourceFactory.getInstance().getJSSystemInfoModel().getInstanceDisplayName() +"\n\n");
		
		//Message
		if ( (_stMsg != null) && (!_stMsg.equals("")) ){
			// Null and empty messages are both left out, so the section header never appears on
			// its own.
			sb.append("Message:\n"); 
			sb.append(_stMsg);
			sb.append("\n\n");
		}
		
		//exception
		if (_oThrown != null) {
			sb.append("Exception:\n");  
			// The stack trace is printed into an in-memory StringWriter; the flush before reading
			// the buffer makes sure all printed text is in it.
			StringWriter stWriter = new StringWriter();
			PrintWriter pw = new PrintWriter(stWriter);
			_oThrown.printStackTrace(pw);
			pw.flush();
			sb.append(stWriter.getBuffer().toString());
			pw.close();				
		}
		
		//build subject
		_stSubject = "JS App " + stErrType + " Alert:";
		
		//build body
		_stBody = sb.toString();
		
	} //eof method

	
	
	/**
	 * Build system engine alert
	 */
	private void buildSystemEmailAlert() {
	
		// Same layout as the web app alert but with "Engine" wording and no user name line.
		StringBuffer sb = new StringBuffer();
		String stErrType = "Error"; if (!_bIsError) {stErrType = "Warning";}
		
		sb.append("JobServer Engine " + stErrType + " Alert \n\n");
		
		//time
		sb.append("Time: " + _dtTime.toString() + "\n\n");
		
		//hostname and display name
		sb.append("Hostname: " + ResourceFactory.getInstance().getHostName() + "\n");
		sb.append("Environment name: " + ResourceFactory.getInstance().getJSSystemInfoModel().getInstanceDisplayName() +"\n\n");
		
		//Message
		if ( (_stMsg != null) && (!_stMsg.equals("")) ){
			sb.append("Message:\n"); 
			sb.append(_stMsg);
			sb.append("\n\n");
		}
		
		//exception
		if (_oThrown != null) {
			sb.append("Exception:\n");  
			StringWriter stWriter = new StringWriter();
			PrintWriter pw = new PrintWriter(stWriter);
			_oThrown.printStackTrace(pw);
			pw.flush();
			sb.append(stWriter.getBuffer().toString());
			pw.close();				
		}
		
		//build subject
		_stSubject = "JS Engine " + stErrType + " Alert:";
		
		//build body
		_stBody = sb.toString();
		
	} //eof method
	
	
	
	
	/**
	 * Build wb alert
	 */
	private void buildJobEmailAlert() {
		
		//get job information
		long lId = _oWbState.getId();
		// The resource group is printed as "Partition ID" below, and the job group as "Job Group
		// ID".
		long lGroupId = _oWbState.getResourceGroup();
		long lJobGroupId = _oWbState.getJobGroup();
		String stName = _oWbState.getName();
		long lRunId = _oWbState.getRunId();
		
		StringBuffer sb = new StringBuffer();

		sb.append("JobServer Job Alert \n\n");
		
		//execution time
		sb.append("Time: " + _dtTime.toString() + "\n\n");
		
		//env name
		sb.append("Hostname: " + ResourceFactory.getInstance().getHostName() + "\n");
		sb.append("Environment name: " + ResourceFactory.getInstance().getJSSystemInfoModel().getInstanceDisplayName() +"\n\n");
		
		//break out job details
		sb.append("Job Name: " + stName + "\n");
		sb.append("Job ID: " + lId + "\n");
		sb.append("Job Run ID: " + lRunId + "\n");
		sb.append("Job Group ID: " + lJobGroupId + "\n");
		sb.append("Partition ID: " + lGroupId + "\n\n");
		
		//Message
		if ( (_stMsg != null) && (!_stMsg.equals("")) ){
			sb.append("Message:\n"); 
			sb.append(_stMsg);
			sb.append("\n");
		}
		
		//exception
		if (_oThrown != null) {
			sb.append("\nException Details:\n");  
			StringWriter stWriter = new StringWriter();
			PrintWriter pw = new PrintWriter(stWriter);
			_oThrown.printStackTrace(pw);
			pw.flush();
			sb.append(stWriter.getBuffer().toString());
			pw.close();	
			sb.append("\n");
		}

		//links
		String stJobName = null;
		// The job name is URL-encoded for the query string, so "Daily Load" becomes "Daily+Load".
		// UTF-8 is always supported in Java, so the fallback text is not expected to appear.
		try { stJobName = URLEncoder.encode(stName, "UTF-8");
		} catch (UnsupportedEncodingException e){ stJobName = "URLEncodingError"; }
		sb.append("See detailed job run report via Job Tracker:\n");
		// The link joins the configured webserver URL with the run ID and the encoded job name.
		sb.append(ResourceFactory.getInstance().getWebserverJSURL() + "/trackreport1a?js_rid=" + lRunId + "&js_jnm=" + stJobName);
		
		//build subject
		_stSubject = "JS Job Alert: " + stName;
		
		//build body
		_stBody = sb.toString();

		//build the email list
		if (_oWbState.getAlertAddresses() != null) {
			StringTokenizer st = new StringTokenizer(_oWbState.getAlertAddresses(), ",");
			while (st.hasMoreTokens()) {
				if (_oToAddressList == null) {_oToAddressList = new ArrayList();}
				_oToAddressList.add(st.nextToken());
			}
		}

	} //eof method
	
	
	
	/**
	 * Build manual complete alert
	 */
	private void buildJobEmailAlertManualRunCompleteJob() {
		
		//get job information
		long lId = _oWbState.getId();
		long lGroupId = _oWbState.getResourceGroup();
		long lJobGroupId = _oWbState.getJobGroup();
		String stName = _oWbState.getName();
		long lRunId = _oWbState.getRunId();
		
		StringBuffer sb = new StringBuffer();

		// Unlike the job error alert, this one has no hostname line and no message or exception
		// sections.
		sb.append("JobServer Job Completed Alert \n\n");
		
		//execution time
		sb.append("Job Completion Time: " + _dtTime.toString() + "\n");
		
		//break out job details
		sb.append("Job Name: " + stName + "\n");
		sb.append("Job ID: " + lId + "\n");
		sb.append("Job Run ID: " + lRunId + "\n");
		sb.append("Job Group ID: " + lJobGroupId + "\n");
		sb.append("Partition ID: " + lGroupId + "\n\n");
			
		sb.append("Environment name: " + ResourceFactory.getInstance().getJSSystemInfoModel().getInstanceDisplayName() +"\n\n");
		
		//link
		String stJobName = null;
		try { stJobName = URLEncoder.encode(stName, "UTF-8");
		} catch (UnsupportedEncodingException e){ stJobName = "URLEncodingError"; }
		sb.append("See detailed job run report via Job Tracker:\n");
		sb.append(ResourceFactory.getInstance().getWebserverJSURL() + "/trackreport1a?js_rid=" + lRunId + "&js_jnm=" + stJobName);
		
		//build subject
		_stSubject = "JS Job Completed: " + stName;
		
		//build body
		_stBody = sb.toString();

		//build the email list
		_oToAddressList = new ArrayList();
		// A new list is made on each build with the single address of the user who started the
		// manual run.
		_oToAddressList.add(_oWbState.getManualRunUserEmail());
	}
	
} //eof class
