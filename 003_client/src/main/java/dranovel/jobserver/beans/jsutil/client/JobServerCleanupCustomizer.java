/*
 * Renders and saves a GWT settings form for a cleanup input bean. The form has four day-count text
 * boxes, plus a database-backup checkbox that appears only when the server reports an HSQL
 * database. buildUI keeps the bean, then calls renderUI. In EDIT or DESIGN mode that call is
 * deferred until an asynchronous isHSQL request returns; in other modes it happens at once.
 * renderUI builds the layout and fills the fields from the bean. onSaveInputBean reads the same
 * widgets back, turns any blank, non-numeric or too-small entry into -1, writes the bean and
 * reports the result. Both depend on buildUI having set the bean and the HSQL flag first.
 */
package dranovel.jobserver.beans.jsutil.client;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import org.nortera.bundle.client.rpc.SuccessFailCallback;
import org.nortera.bundle.client.ui.SimplePOJOWeblet;
import org.nortera.bundle.client.ui.Weblet;
import org.nortera.services.client.rpc.UniversalClientPOJOCallback;

public class JobServerCleanupCustomizer extends SimplePOJOWeblet {
	
	/**
	 * The widgets are fields so that onSaveInputBean reads back the same instances renderUI placed
	 * in the grid; each holds a day count as text.
	 */
	private TextBox _oAuditField = new TextBox();
	private TextBox _oServerLogField = new TextBox();
	private TextBox _oJobLogField = new TextBox();
	private TextBox _oWebserverLogField = new TextBox();	
	private CheckBox _oBackupDatabaseBox = new CheckBox("Backup JobServer Standard Database");
	
	/**
	 * Assigned only in buildUI; renderUI and onSaveInputBean dereference it without a null check,
	 * so buildUI must run before either.
	 */
	private JobServerCleanupInput _oMyInputBean = null;
	/**
	 * Becomes true only when the isHSQL reply equals Boolean.TRUE; it decides both whether the
	 * checkbox is shown and whether the backup flag is written on save.
	 */
	private boolean _bIsHSQL = false;
	private Label _oErrorMsgLabel = new Label();

	@Override
	protected void buildUI(IsSerializable a_oInputBean) {
		
		// Throws ClassCastException if the weblet is given a bean of any other type.
		_oMyInputBean = (JobServerCleanupInput)a_oInputBean;
		
		// In EDIT and DESIGN mode the form is drawn from inside this callback, so nothing appears
		// until the server reply or failure arrives.
		UniversalClientPOJOCallback oReturnHandler = new UniversalClientPOJOCallback() {

			// On failure an alert is shown and the form is rendered with _bIsHSQL still false.
			public void onFailure(Throwable caught) {
				Window.alert("UniversalClient request failed: " + caught.getMessage());
				renderUI();
			}

			public void onUniversalClientSuccess(Object oReturnVal) {
				// The alert does not stop execution: casting null yields null,
				// Boolean.TRUE.equals(null) is false, so the form is still rendered without the
				// checkbox.
				if(oReturnVal == null) {
					Window.alert("Return val is null");
				}
				Boolean val = (Boolean)oReturnVal;
				_bIsHSQL = Boolean.TRUE.equals(val);
				renderUI();
				
			}
		}; //end return handler
	
		// Other modes skip the server round trip, leaving _bIsHSQL false, so the backup choice is
		// neither shown nor saved there.
		if(getMode() == Weblet.Mode.EDIT || getMode() == Weblet.Mode.DESIGN) {
			this.getContext().getUniversalClient().send("nortera://dranovel.jobserver.beans.jsutil.services.UtilService/isHSQL",
					oReturnHandler);
		} else {
			renderUI();
		}
	}

	private void renderUI() {
		
		// Seven single-column rows: title, description, four rule sections in rows 2 to 5, and row
		// 6 holding the checkbox only in the HSQL case, otherwise empty.
		Grid oMainTable = new Grid(7,1);
		oMainTable.setCellSpacing(20);
		this.getMainPanel().add(oMainTable);
		oMainTable.setWidget(0, 0, new Label("JobServer Environment Maintanence"));
		oMainTable.setWidget(1, 0, new Label("This Tasklet performs various maintanence routines to trim database records and cleanup file system resources associated with older job runs and user logs. This tasklet should be run on a regular basis to keep your environment well maintained. Configure the individual rules as needed. Leave a field blank and it will be ignored and skipped when the tasklet is run."));
		
		Label oErrorMsgLabel = null;
		
		VerticalPanel oAuditWrapper = new VerticalPanel();
		oMainTable.setWidget(2, 0, oAuditWrapper);
		HorizontalPanel oAuditHeaderPanel = new HorizontalPanel();
		oAuditHeaderPanel.setSpacing(5);
		oAuditWrapper.add(oAuditHeaderPanel);
		oAuditHeaderPanel.add(new Label("Audit Trail Records"));
		oAuditHeaderPanel.add(new Label("(Records older than given number of days will be cleaned up and deleted)"));
		HorizontalPanel oAuditPanel = new HorizontalPanel();
		oAuditPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
		oAuditWrapper.add(oAuditPanel);
		oAuditPanel.add(_oAuditField);
		oAuditPanel.add(new Label("days"));
		
		VerticalPanel oServerLog = new VerticalPanel();
		oMainTable.setWidget(3, 0, oServerLog);
		HorizontalPanel oServerLogHeader = new HorizontalPanel();
		oServerLogHeader.setSpacing(5);
		oServerLog.add(oServerLogHeader);
		oServerLogHeader.add(new Label("Engine Server Log"));
		oServerLogHeader.add(new Label("(Records older than given number of days will be cleaned up and deleted)"));
		HorizontalPanel oServerLogField = new HorizontalPanel();
		oServerLog.add(oServerLogField);
		oServerLogField.add(_oServerLogField);
		oServerLogField.add(new Label("days"));
		
		VerticalPanel oJobLog = new VerticalPanel();
		oMainTable.setWidget(4, 0, oJobLog);
		HorizontalPanel oJobLogHeader = new HorizontalPanel();
		oJobLogHeader.setSpacing(5);
		oJobLog.add(oJobLogHeader);
		oJobLogHeader.add(new Label("Job Runtime Log"));
		oJobLogHeader.add(new Label("(Records older than given number of days will be cleaned up and deleted)"));
		HorizontalPanel oJobLogField = new HorizontalPanel();
		oJobLog.add(oJobLogField);
		oJobLogField.add(_oJobLogField);
		oJobLogField.add(new Label("days"));
		
		
		VerticalPanel oWebserverLog = new VerticalPanel();
		oMainTable.setWidget(5, 0, oWebserverLog);
		HorizontalPanel oWebserverLogHeader = new HorizontalPanel();
		oWebserverLogHeader.setSpacing(5);
		oWebserverLog.add(oWebserverLogHeader);
		oWebserverLogHeader.add(new Label("Web Server Log"));
		oWebserverLogHeader.add(new Label("(Web Server log files older than given number of days will be cleaned up and deleted)"));
		HorizontalPanel oWebserverLogField = new HorizontalPanel();
		oWebserverLog.add(oWebserverLogField);
		oWebserverLogField.add(_oWebserverLogField);
		oWebserverLogField.add(new Label("days"));
		
		// -1 is the bean's value for a skipped rule and is shown as a blank box; any other value,
		// e.g. 30, is shown as "30".
		if(_oMyInputBean.getAuditTrailDays() == -1) {
			_oAuditField.setText("");
		} else {
			_oAuditField.setText(String.valueOf(_oMyInputBean.getAuditTrailDays()));
		}
		
		if(_oMyInputBean.getServerLoggingDays() == -1) {
			_oServerLogField.setText("");
		} else {
			_oServerLogField.setText(String.valueOf(_oMyInputBean.getServerLoggingDays()));
		}
		
		if(_oMyInputBean.getJobLoggingDays() == -1) {
			_oJobLogField.setText("");
		} else {
			_oJobLogField.setText(String.valueOf(_oMyInputBean.getJobLoggingDays()));
		}
		
		if(_oMyInputBean.getWebserverLogDays() == -1) {
			_oWebserverLogField.setText("");
		} else {
			_oWebserverLogField.setText(String.valueOf(_oMyInputBean.getWebserverLogDays()));
		}
		
		// Only an HSQL database can be backed up by the cleanup, so only then is the choice shown.
		if(_bIsHSQL) {
			oMainTable.setWidget(6, 0, _oBackupDatabaseBox);
			_oBackupDatabaseBox.setValue(_oMyInputBean.isBackupDatabase());
		}
		
	}
	

	@Override
	public void onSaveInputBean(SuccessFailCallback oStat) {
		try {
			if(_oErrorMsgLabel.isVisible()) {
				_oErrorMsgLabel.setVisible(false);
			}
			
			JobServerCleanupInput oMyInputBean = (JobServerCleanupInput)_oMyInputBean;
			
			// blank, unparsable or values below 3 days are stored as -1 (rule skipped)
			boolean isInvalid = false;
			
			//AuditTrail
			int auditTrailDays = -1;			
			// Trimmed text is parsed, e.g. " 7 " gives 7 and is kept; "2" parses but is below the
			// 3-day minimum; "abc" throws NumberFormatException. A blank box leaves the value at
			// -1, which the minimum check also rejects.
			try {
					if(_oAuditField.getText() == null || _oAuditField.getText().trim().length() == 0) {
						isInvalid = true;
					} else {
						auditTrailDays = Integer.parseInt(_oAuditField.getText().trim());
					}
					if(auditTrailDays < 3) {isInvalid = true;}
			}catch(NumberFormatException ne) {
				isInvalid = true;
			}
			if(isInvalid) {
				auditTrailDays = -1;
				_oAuditField.setText("");
				// The flag is shared by all four fields, so it must be reset here; otherwise one
				// bad audit entry would also clear every following field.
				isInvalid = false;
			}
			oMyInputBean.setAuditTrailDays(auditTrailDays);
			
			
			//Engine Server Logging
			int engineLoggingDays = -1;			
			// Same rules as the audit field: blank, unparsable or under 3 becomes -1 and the box
			// is emptied so the form shows what was stored.
			try {
					if(_oServerLogField.getText() == null || _oServerLogField.getText().trim().length() == 0) {
						isInvalid = true;
					} else {
						engineLoggingDays = Integer.parseInt(_oServerLogField.getText().trim());
					}
					if(engineLoggingDays < 3) {isInvalid = true;}
			}catch(NumberFormatException ne) {
				isInvalid = true;
			}
			if(isInvalid) {
				engineLoggingDays = -1;
				_oServerLogField.setText("");
				isInvalid = false;
			}
			oMyInputBean.setServerLoggingDays(engineLoggingDays);
			
			//Engine Job Logging
			int engineJobLogDays = -1;			
			// Job log days follow the same 3-day minimum and -1 skip value.
			try {
					if(_oJobLogField.getText() == null || _oJobLogField.getText().trim().length() == 0) {
						isInvalid = true;
					} else {
						engineJobLogDays = Integer.parseInt(_oJobLogField.getText().trim());
					}
					if(engineJobLogDays < 3) {isInvalid = true;}
			}catch(NumberFormatException ne) {
				isInvalid = true;
			}
			if(isInvalid) {
				engineJobLogDays = -1;
				_oJobLogField.setText("");
				isInvalid = false;
			}
			oMyInputBean.setJobLoggingDays(engineJobLogDays);
			
			//WebServer log
			int webserverLogDays = -1;			
			// Web server log days follow the same parsing, minimum and reset as the fields above.
			try {
				if(_oWebserverLogField.getText() == null || _oWebserverLogField.getText().trim().length() == 0) {
					isInvalid = true;
				} else {
					webserverLogDays = Integer.parseInt(_oWebserverLogField.getText().trim());
				}
				if(webserverLogDays < 3) {isInvalid = true;}
			}catch(NumberFormatException ne) {
				isInvalid = true;
			}
			if(isInvalid) {
				webserverLogDays = -1;
				_oWebserverLogField.setText("");
				isInvalid = false;
			}
			oMyInputBean.setWebserverLogDays(webserverLogDays);
			
			// When the database is not HSQL the bean's existing backup flag is left as it was
			// rather than overwritten.
			if(_bIsHSQL) {
				if(_oBackupDatabaseBox.getValue()) {
					oMyInputBean.setBackupDatabase(true);
				} else {
					oMyInputBean.setBackupDatabase(false);
				}
			}
			
			// Invalid entries do not cause failure; they are silently stored as -1, so success is
			// reported whenever no exception occurs.
			oStat.returnSuccess();
			
		} catch (Throwable e) {
			// Any exception, such as a cast error or a null bean from buildUI not having run, is
			// turned into a failure carrying its message.
			oStat.returnFailure(e.getMessage());
		}
	}

}
