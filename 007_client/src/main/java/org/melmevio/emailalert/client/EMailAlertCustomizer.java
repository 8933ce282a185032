/*
 * Builds a form for editing an EMailAlertInput bean: buildUI keeps the bean, lays out the widgets
 * in an eight-row grid and then calls populateGUI to copy the bean's values into them.
 * onSaveInputBean copies the widget values back into that same bean and reports the outcome
 * through the callback. onChange shows or hides the custom SMTP fields when the server choice
 * changes, and it writes the default-server flag to the bean at once rather than at save time. The
 * bean field is set only in buildUI, so buildUI must run before the other methods.
 */
package org.melmevio.emailalert.client;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import org.melmevio.emailalert.client.EMailAlertInput.SMTPSecurityType;
import org.nortera.bundle.client.rpc.SuccessFailCallback;
import org.nortera.bundle.client.ui.SimplePOJOWeblet;

public class EMailAlertCustomizer extends SimplePOJOWeblet implements ChangeHandler
{
	private TextBox _oMailHost = new TextBox();
	
	private TextBox _oMailPort = new TextBox();
	
	private TextBox _oUserNameTextBox = new TextBox();
	
	private PasswordTextBox _oPasswordTextBox = new PasswordTextBox();
	
	/**
	 * Items are added in buildUI in the order None, SSL, TLS, so indexes 0, 1 and 2 stand for
	 * NONE, SSL and TLS in both populateGUI and onSaveInputBean.
	 */
	private ListBox _oSecurityListBox = new ListBox(false);
	
	/**
	 * Holds the host, port, security, username and password inputs, and is visible only while
	 * "Custom SMTP Server" is selected.
	 */
	private VerticalPanel _oCustomMailPropsPanel = new VerticalPanel();
	
	// The reusable widget for managing the To addresses
	private ListEditorBox _oToAddresses = new ListEditorBox("To Addresses", 20);
	
	private TextBox _oFromAddress = new TextBox();
	
	private TextBox _oSubjectField = new TextBox();
	
	private TextArea _oBodyText = new TextArea();
	
	private TextBox _oSubjectErrorField = new TextBox();
	
	private TextArea _oBodyErrorText = new TextArea();
	
	/**
	 * Null until buildUI casts and stores the bean; populateGUI, onSaveInputBean and onChange all
	 * dereference it.
	 */
	private EMailAlertInput _oMyInputBean = null;
	
	/**
	 * All three radio buttons share the group name "emailgrp", so selecting one clears the other
	 * two.
	 */
	private RadioButton _oSendEmailAllCasesBox = new RadioButton("emailgrp", "Always send EMail in all cases");
	
	private RadioButton _oSendErrorEmailBox = new RadioButton("emailgrp", "Only send EMail if error/failure/warning (from any previously run Tasklets)");
	
	private RadioButton _oSendErrorEmailSourceBox = new RadioButton("emailgrp", "Only send EMail if error/failure/warning (only from previously run SOURCE Tasklets)");
	
	private CheckBox _oSendTaskletReportSummary = new CheckBox("Include Tasklet Report Summary in EMail");
	
	/**
	 * Index 0 is the container's default SMTP server and index 1 is the custom server, which is
	 * the mapping onChange and populateGUI rely on.
	 */
	private ListBox _oEmailSendListBox = new ListBox(false);

	@Override
	protected void buildUI(IsSerializable oBean)
	{
		// The input bean that should be configured
		_oMyInputBean  =(EMailAlertInput)oBean;
		
		// Create a grid for the entire thing
		Grid oGrid = new Grid(8, 1);
		oGrid.setCellSpacing(15);
		super.getMainPanel().add(oGrid);
		
		// The header panel
		VerticalPanel oHeaderPanel = new VerticalPanel();
		oHeaderPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		Label oHeaderLabel = new Label("Send EMail Alerts");
		oHeaderLabel.setStyleName("emailalert-labelHeader");
		oHeaderPanel.add(oHeaderLabel);
		oGrid.setWidget(0, 0, oHeaderPanel);
		
		// The send conditional options
		VerticalPanel oSendOptionsPanel = new VerticalPanel();
		oSendOptionsPanel.add(_oSendEmailAllCasesBox);
		oSendOptionsPanel.add(_oSendErrorEmailBox);
		oSendOptionsPanel.add(_oSendErrorEmailSourceBox);
		oGrid.setWidget(1, 0, oSendOptionsPanel);
		
		// Checkbox box whether a Tasklet report summary should be sent
		oGrid.setWidget(2, 0, _oSendTaskletReportSummary);
		
		// SMTP server configuration
		VerticalPanel oServerPanel = new VerticalPanel();
		oGrid.setWidget(3, 0, oServerPanel);
			oServerPanel.add(new Label("SMTP Server To Use:"));
			oServerPanel.add(_oEmailSendListBox);
			// The order of these entries fixes the index meaning used in onChange and populateGUI,
			// so reordering them would invert the default/custom flag.
			String[] asSMTPCustomServer = new String[] {"Default Container SMTP Server", "Custom SMTP Server"};
			for(int i = 0; i < asSMTPCustomServer.length; i++)
			{
				_oEmailSendListBox.addItem(asSMTPCustomServer[i]);
			}
			// This customizer is the handler itself, so onChange receives the events and filters
			// them by source.
			_oEmailSendListBox.addChangeHandler(this);
		// The custom-server panel is placed in row 4 here but filled below, and populateGUI
		// decides whether it starts visible.
		oGrid.setWidget(4, 0, _oCustomMailPropsPanel);
		
			// outgoing SMTP mail host
			HorizontalPanel oMailPopPanel = new HorizontalPanel();
			_oCustomMailPropsPanel.add(oMailPopPanel);
				VerticalPanel oMailRelayPanel = new VerticalPanel();
				oMailPopPanel.add(oMailRelayPanel);
					oMailRelayPanel.add(new Label("Outgoing SMTP Server"));
					oMailRelayPanel.add(_oMailHost);
						
			    // outgoing mail port
				VerticalPanel oMailPortPanel = new VerticalPanel();
				oMailPopPanel.add(oMailPortPanel);
					oMailPortPanel.add(new Label("Port (optional)"));
					oMailPortPanel.add(_oMailPort);
					
				// Outgoing SMTP security
				VerticalPanel oSMTPSecurityPanel = new VerticalPanel();
				oMailPopPanel.add(oSMTPSecurityPanel);
					oSMTPSecurityPanel.add(new Label("Security"));
					oSMTPSecurityPanel.add(_oSecurityListBox);
					// This order must stay in step with the index-to-SMTPSecurityType mapping in
					// populateGUI and onSaveInputBean.
					String[] asSecurityConfiguration = new String[] {"None", "SSL", "TLS"};
					for(int i = 0; i < asSecurityConfiguration.length; i++)
					{
						_oSecurityListBox.addItem(asSecurityConfiguration[i]);
					}
			
			// Additional mail attributes
			HorizontalPanel oAdditionalPropsPanel = new HorizontalPanel();
			_oCustomMailPropsPanel.add(oAdditionalPropsPanel);
				VerticalPanel oUserNamePanel = new VerticalPanel();
				oAdditionalPropsPanel.add(oUserNamePanel);
					oUserNamePanel.add(new Label("Username (optional)"));
					oUserNamePanel.add(_oUserNameTextBox);
					
				VerticalPanel oPasswordPanel = new VerticalPanel();
				oAdditionalPropsPanel.add(oPasswordPanel);
					oPasswordPanel.add(new Label("Password (optional)"));
					oPasswordPanel.add(_oPasswordTextBox);
					
		// from address
		VerticalPanel oFromPanel = new VerticalPanel();
		oGrid.setWidget(5, 0, oFromPanel);
			oFromPanel.add(new Label("From"));
			oFromPanel.add(_oFromAddress);
		
		// Set up the TO address panel
		VerticalPanel oToAddressesPanel = new VerticalPanel();
		oGrid.setWidget(6, 0, oToAddressesPanel);
			oToAddressesPanel.add(_oToAddresses);
			
		// Create grid for the subject and body fields
		Grid oSubjectBodyGrid = new Grid(2, 2);
		oSubjectBodyGrid.setCellSpacing(10);
		oGrid.setWidget(7, 0, oSubjectBodyGrid);
		
			// Add a subject line
			VerticalPanel oSubject = new VerticalPanel();
			oSubjectBodyGrid.setWidget(0,0, oSubject);
				oSubject.add(new Label("Success Subject"));
				oSubject.add(_oSubjectField);
			
			// Set up the success mail message panel
			VerticalPanel oMessagePanel = new VerticalPanel();
			oMessagePanel.add(new Label("Success EMail Body"));
			oMessagePanel.add(_oBodyText);
			_oBodyText.setWidth("35em");
			oSubjectBodyGrid.setWidget(1,0, oMessagePanel);
			
			// The error subject line
			VerticalPanel oSubjectError = new VerticalPanel();
			oSubjectBodyGrid.setWidget(0,1, oSubjectError);
				oSubjectError.add(new Label("Error Subject"));
				oSubjectError.add(_oSubjectErrorField);
				
			// The error mail message panel
			VerticalPanel oErrorMessagePanel = new VerticalPanel();
			oErrorMessagePanel.add(new Label("Error EMail Body"));
			oErrorMessagePanel.add(_oBodyErrorText);
			_oBodyErrorText.setWidth("35em");
			oSubjectBodyGrid.setWidget(1,1, oErrorMessagePanel);
		
		// Populate the UI fields
		this.populateGUI();
	}
	
	private void populateGUI()
	{
		// Error-only is checked first, so when both bean flags are true the form shows "any
		// previously run Tasklets" and the source-only choice is lost. Exactly one radio button is
		// always set by these branches.
		if(_oMyInputBean.isSendEmailWhenErrorOnly())
		{
			// OK just a single selection - emails are only to be sent when an error occurs
			_oSendEmailAllCasesBox.setValue(false);
			_oSendErrorEmailBox.setValue(true);
			_oSendErrorEmailSourceBox.setValue(false);
		}
		else if(_oMyInputBean.isSendEmailWhenErrorIsSourceTasklet())
		{
			// only emails are sent when a source task produced an error
			_oSendEmailAllCasesBox.setValue(false);
			_oSendErrorEmailBox.setValue(false);
			_oSendErrorEmailSourceBox.setValue(true);
		}
		else
		{
			_oSendEmailAllCasesBox.setValue(true);
			_oSendErrorEmailBox.setValue(false);
			_oSendErrorEmailSourceBox.setValue(false);
		}
		
		if(_oMyInputBean.isSendTaskletReportSummary())
		{
			_oSendTaskletReportSummary.setValue(true);
		}
		else
		{
			_oSendTaskletReportSummary.setValue(false);
		}

		_oMailHost.setText(_oMyInputBean.getMailHost());
		_oUserNameTextBox.setText(_oMyInputBean.getUsername());
		_oPasswordTextBox.setText(_oMyInputBean.getPassword());
		_oFromAddress.setText(_oMyInputBean.getFromAddress());
		_oToAddresses.updateModel(_oMyInputBean.getToAddress());
		_oSubjectField.setText(_oMyInputBean.getSubject());
		_oBodyText.setText(_oMyInputBean.getBodyText());
		_oSubjectErrorField.setText(_oMyInputBean.getSubjectError());
		_oBodyErrorText.setText(_oMyInputBean.getBodyTextError());
		// Any port of -1 or below counts as unset and shows an empty field; for example, a port of
		// 25 shows "25".
		if(_oMyInputBean.getPort() <= -1)
		{
			_oMailPort.setText("");
		}
		else
		{
			_oMailPort.setText(String.valueOf(_oMyInputBean.getPort()));
		}
		
		// Any value that is neither NONE nor SSL, including null, selects index 2 (TLS).
		if(_oMyInputBean.getSecurityType() == SMTPSecurityType.NONE)
		{
			_oSecurityListBox.setSelectedIndex(0);
		}
		else if(_oMyInputBean.getSecurityType() == SMTPSecurityType.SSL)
		{
			_oSecurityListBox.setSelectedIndex(1);
		}
		else
		{
			_oSecurityListBox.setSelectedIndex(2);
		}
		
		// Sets both the list selection and the panel visibility together, because setSelectedIndex
		// here does not fire onChange.
		if(_oMyInputBean.isUseDefaultSMTPServer())
		{
			_oEmailSendListBox.setSelectedIndex(0);
			_oCustomMailPropsPanel.setVisible(false);
		}
		else
		{
			_oEmailSendListBox.setSelectedIndex(1);
			_oCustomMailPropsPanel.setVisible(true);
		}
	}
	
	/**
	 * Intercept the Save call used to update the input bean.
	 * 
	 * @param oCallback
	 *            The callback.
	 */
	public void onSaveInputBean(SuccessFailCallback oCallback)
	{
		try
		{
			// Populate the parts of the bean from the customizer data fields we need to
			if(_oSendEmailAllCasesBox.getValue())
			{
				_oMyInputBean.setSendEmailWhenErrorOnly(false);
				_oMyInputBean.setSendEmailWhenErrorIsSourceTasklet(false);
			}
			else if(_oSendErrorEmailBox.getValue())
			{
				_oMyInputBean.setSendEmailWhenErrorOnly(true);
				_oMyInputBean.setSendEmailWhenErrorIsSourceTasklet(false);
			}
			else
			{
				// only email is sent for tasklet errors which originate at Tasklets which
				// are sources
				_oMyInputBean.setSendEmailWhenErrorOnly(false);
				_oMyInputBean.setSendEmailWhenErrorIsSourceTasklet(true);
			}
			
			// Set whether a Tasklet report summary should be sent or not
			if(_oSendTaskletReportSummary.getValue())
			{
				_oMyInputBean.setSendTaskletReportSummary(true);
			}
			else
			{
				_oMyInputBean.setSendTaskletReportSummary(false);
			}

			// These setters write into the same bean object that was passed to buildUI, so the
			// change is in place. If a later step throws, the fields written so far stay changed.
			_oMyInputBean.setMailHost(_oMailHost.getText());
			_oMyInputBean.setUsername(_oUserNameTextBox.getText());
			_oMyInputBean.setPassword(_oPasswordTextBox.getText());
			_oMyInputBean.setFromAddress(_oFromAddress.getText());
			_oMyInputBean.setSubject(_oSubjectField.getText());
			_oMyInputBean.setBodyText(_oBodyText.getText());
			_oMyInputBean.setSubjectError(_oSubjectErrorField.getText());
			_oMyInputBean.setBodyTextError(_oBodyErrorText.getText());
			
			// Only grab the To Addresses if the ListEditor reports a change
			if(_oToAddresses.isChange())
			{
				_oMyInputBean.setToAddress(_oToAddresses.getAddresses());
			}
			
			// Mirrors the mapping in populateGUI: 0 becomes NONE, 1 becomes SSL, and any other
			// index becomes TLS.
			if(_oSecurityListBox.getSelectedIndex() == 0)
			{
				_oMyInputBean.setSecurityType(SMTPSecurityType.NONE);
			}
			else if(_oSecurityListBox.getSelectedIndex() == 1)
			{
				_oMyInputBean.setSecurityType(SMTPSecurityType.SSL);
			}
			else
			{
				_oMyInputBean.setSecurityType(SMTPSecurityType.TLS);
			}

			// -1 means no port is set, matching the check in populateGUI. For example, an input of
			// " 25 " saves 25, "-5" saves -1, and "abc" clears the field and saves -1.
			int nPortValue = -1;
			if(_oMailPort.getText() == null || _oMailPort.getText().trim().length() <= 0)
			{
				nPortValue = -1;
			}
			else
			{
				// Convert to integer
				try
				{
					nPortValue = Integer.parseInt(_oMailPort.getText().trim());
					// Only values below -1 are reset, so -1 and 0 pass through unchanged.
					if(nPortValue < -1)
					{
						// Reset
						nPortValue = -1;
					}
				}
				catch(NumberFormatException nfe)
				{
					// still can't parse so reset
					_oMailPort.setText("");
				}
			}
			
			// Set the port value
			_oMyInputBean.setPort(nPortValue);
			
			// Success is reported only after every field, including the port, has been written.
			oCallback.returnSuccess();
			}
		catch(Throwable e)
        {
	        // Send encountered problem
	        oCallback.returnFailure(e.getMessage());
        }
  }

	/**
	 * Only changes from the SMTP server list are handled, and the flag is written to the bean
	 * immediately instead of waiting for onSaveInputBean.
	 */
	public void onChange(ChangeEvent oEvent)
	{
		if(oEvent.getSource() == _oEmailSendListBox)
		{
			// Starts as true, so any selection other than index 1 is treated as the default
			// server.
			boolean bDefaultSMTP = true;
			
			// Index 1 is "Custom SMTP Server", which reveals the host, port, security and
			// credential fields.
			if(_oEmailSendListBox.getSelectedIndex() == 1)
			{
				bDefaultSMTP = false;
				_oCustomMailPropsPanel.setVisible(true);
			}
			else
			{
				_oCustomMailPropsPanel.setVisible(false);
			}
			
			// Unlike the other fields, this setting reaches the bean on each change.
			_oMyInputBean.setUseDefaultSMTPServer(bDefaultSMTP);
		}
  }

}
