/*
 * Builds a GWT form for editing a HelloWorldInput bean and copies the edited values back into it.
 * buildUI must run first: it casts the supplied object into _oMyInputBean, lays out a five-row
 * grid (description, name, email, sleep time, action radios) and fills the controls from the bean.
 * onSaveInputBean and onClick both write into that same bean, so calling either before buildUI
 * dereferences null. The action is an int code from 0 to 4, mapped to the five radios in one fixed
 * order in every method.
 */
package org.melmevio.helloworld4.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import org.nortera.bundle.client.rpc.SuccessFailCallback;
import org.nortera.bundle.client.ui.SimplePOJOWeblet;

/**
 * Acts as its own click handler, so onClick can match the event source against the radio fields by
 * identity.
 */
public class HelloWorldCustomizer extends SimplePOJOWeblet implements ClickHandler {

	private TextBox _oNameField = new TextBox();
	private TextBox _oSleepField = new TextBox();
	private TextBox _oEmailAddressField = new TextBox();
	/**
	 * All five radios share one group name, so selecting one clears the others. Their declaration
	 * order matches action codes 0 to 4.
	 */
	private RadioButton _oNothingRadio = new RadioButton("myGrp", "Do Nothing (Just log success message)");
	private RadioButton _oFailureRadio = new RadioButton("myGrp", "Throw TaskletFailureException exception");
	private RadioButton _oExitRadio = new RadioButton("myGrp", "Throw JobExitException exception");
	private RadioButton _oErrorRadio = new RadioButton("myGrp", "Log error message");
	private RadioButton _oWarningRadio = new RadioButton("myGrp", "Log warning message");
	/**
	 * Holds the bean passed to buildUI. It stays null until buildUI has run.
	 */
	private HelloWorldInput _oMyInputBean = null;

	@Override
	protected void buildUI(IsSerializable ooObject) {
		// A caller passing any other IsSerializable type gets a ClassCastException here.
		_oMyInputBean = (HelloWorldInput)ooObject;
		// Rows 0 to 4 are each filled below, one panel per row.
		Grid oWrapper = new Grid(5, 1);
		oWrapper.setCellSpacing(15);

		getMainPanel().add(oWrapper);

		oWrapper.setWidget(0, 0, new Label("Classic hello world example. Constructs a simple hello world sentence and logs it using Java Logging API when the Tasklet is run in a Job. Also saves the hello world sentence to an output JavaBean property that can then be passed to another email Tasklet (capable of sending emails) to send an email notification."));

		VerticalPanel oNamePanel = new VerticalPanel();
		oWrapper.setWidget(1, 0, oNamePanel);
		
		Label oNameLabel = new Label("(Enter your name to put into hello world sentence)");
		oNamePanel.add(oNameLabel);
		Label oNameField = new Label("Name: ");
		oNamePanel.add(oNameField);
		oNamePanel.add(_oNameField);

		VerticalPanel oEmailAddressPanel = new VerticalPanel();
		oWrapper.setWidget(2, 0, oEmailAddressPanel);
		
		Label oEmailAddressLabel = new Label("(Enter your email address here. If there is an EMailTask in this Job it can read this property and send you an email)");
		oEmailAddressPanel.add(oEmailAddressLabel);
		Label oEmailAddressField = new Label("eMail: ");
		oEmailAddressPanel.add(oEmailAddressField);
		oEmailAddressPanel.add(_oEmailAddressField);

		// Create Sleep time panel
		VerticalPanel oSleepGroupPanel = new VerticalPanel();
		oWrapper.setWidget(3, 0, oSleepGroupPanel);
		oSleepGroupPanel.add(new Label("(This will allow the Tasklet to sleep a given amount of time)"));
		HorizontalPanel oSleepPanel = new HorizontalPanel();
		oSleepGroupPanel.add(oSleepPanel);
		Label oSleepLabel = new Label("Sleep Time: ");
		oSleepPanel.add(oSleepLabel);
		oSleepPanel.add(_oSleepField);
		Label oSleepLabel2 = new Label(" seconds");
		oSleepPanel.add(oSleepLabel2);

		// Create radio group
		VerticalPanel oRadioGroupPanel = new VerticalPanel();
		oWrapper.setWidget(4, 0, oRadioGroupPanel);
		oRadioGroupPanel.add(new Label("Select which action you want the Tasklet to perform when it runs"));
		oRadioGroupPanel.add(_oNothingRadio);
		oRadioGroupPanel.add(_oFailureRadio);
		oRadioGroupPanel.add(_oExitRadio);
		oRadioGroupPanel.add(_oErrorRadio);
		oRadioGroupPanel.add(_oWarningRadio);

		// The int is shown as text, for example a sleep of 30 becomes "30". onSaveInputBean parses
		// it back.
		_oSleepField.setText(String.valueOf(_oMyInputBean.getSleep()));
		_oNameField.setText(_oMyInputBean.getPersonName());
		_oEmailAddressField.setText(_oMyInputBean.getEmailAddress());
		// A code outside 1 to 4 falls through to Do Nothing. For example, 7 selects Do Nothing,
		// and a later save stores 0.
		if (_oMyInputBean.getActionType() == 1) {
			_oFailureRadio.setValue(true);
		} else if (_oMyInputBean.getActionType() == 2) {
			_oExitRadio.setValue(true);
		} else if (_oMyInputBean.getActionType() == 3) {
			_oErrorRadio.setValue(true);
		} else if (_oMyInputBean.getActionType() == 4) {
			_oWarningRadio.setValue(true);
		} else {
			_oNothingRadio.setValue(true);
		}
	}

	/**
	 * Checks name, then sleep, then email, and stops at the first failure with an alert and
	 * returnFailure. Each value is written to the bean as soon as it passes, so a failure on email
	 * still leaves the new name and sleep in the bean.
	 */
	public void onSaveInputBean(final SuccessFailCallback callback) {
		try {
			// Trimming rejects whitespace-only input such as "   ". The text itself is stored
			// untrimmed at the next write.
			if ((_oNameField.getText() == null) || (_oNameField.getText().trim().equals(""))) {
				Window.alert("Error: No name specified");
				callback.returnFailure("");
				return;
			}

			_oMyInputBean.setPersonName(_oNameField.getText());

			int iSleepTime = 0;
			try {
				// parseInt accepts "-5" as -5. It throws on "", " 12", "1.5" and values beyond int
				// range, and every one of these takes the failure path.
				iSleepTime = Integer.parseInt(_oSleepField.getText());
			} catch (NumberFormatException ex) {
				Window.alert("Error: Sleep Time not a valid number");
				callback.returnFailure("");
				return;
			}
			_oMyInputBean.setSleep(iSleepTime);

			if ((_oEmailAddressField.getText() == null) || (_oEmailAddressField.getText().trim().equals(""))) {
				Window.alert("Error: No email specified");
				callback.returnFailure("");
				return;
			}
			_oMyInputBean.setEmailAddress(_oEmailAddressField.getText());

			// Reads the radio state at save time, so the stored code matches the selection even if
			// onClick never fired.
			if (_oFailureRadio.getValue()) {
				_oMyInputBean.setActionType(1);
			} else if (_oExitRadio.getValue()) {
				_oMyInputBean.setActionType(2);
			} else if (_oErrorRadio.getValue()) {
				_oMyInputBean.setActionType(3);
			} else if (_oWarningRadio.getValue()) {
				_oMyInputBean.setActionType(4);
			} else {
				_oMyInputBean.setActionType(0);
			}

			callback.returnSuccess();
			return;

		} catch (Throwable ex) {
			callback.returnFailure("");
			return;
		}
	}

	
	/**
	 * Writes the code for the clicked radio straight into the bean, without the checks in
	 * onSaveInputBean. A click from any other source leaves the bean unchanged.
	 */
	public void onClick(ClickEvent oEvent) {
		if (oEvent.getSource() == _oNothingRadio) {
			_oMyInputBean.setActionType(0);
		} else if (oEvent.getSource() == _oFailureRadio) {
			_oMyInputBean.setActionType(1);
		} else if (oEvent.getSource() == _oExitRadio) {
			_oMyInputBean.setActionType(2);
		} else if (oEvent.getSource() == _oErrorRadio) {
			_oMyInputBean.setActionType(3);
		} else if (oEvent.getSource() == _oWarningRadio) {
			_oMyInputBean.setActionType(4);
		}
	}
}
