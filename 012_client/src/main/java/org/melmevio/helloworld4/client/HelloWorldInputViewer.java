/*
 * Shows a HelloWorldInput bean in a panel built entirely in the public constructor. It uses the
 * same five-row grid as the customizer, but the sleep label sits on its own line above the field.
 * Controls are filled from the bean by the same 0 to 4 action mapping. The class has no method
 * that reads the controls back, so anything typed into them never reaches the bean.
 */
package org.melmevio.helloworld4.client;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

/**
 * The insets viewer
 **/
public class HelloWorldInputViewer extends VerticalPanel {
	private TextBox _oNameField = new TextBox();
	private TextBox _oSleepField = new TextBox();
	private TextBox _oEmailAddressField = new TextBox();
	/**
	 * These radios use the group name "mygrp", which is separate from the customizer's "myGrp".
	 * Selecting one clears only the others in this panel.
	 */
	private RadioButton _oNothingRadio = new RadioButton("mygrp", "Do Nothing");
	private RadioButton _oFailureRadio = new RadioButton("mygrp", "Throw TaskletFailureException exception");
	private RadioButton _oExitRadio = new RadioButton("mygrp", "Throw JobExitException exception");
	private RadioButton _oErrorRadio = new RadioButton("mygrp", "Log error message");
	private RadioButton _oWarningRadio = new RadioButton("mygrp", "Log warning message");
	/**
	 * Set only by the public constructor. It stays null on the private no-argument path.
	 */
	private HelloWorldInput _oMyInputBean = null;

	@SuppressWarnings("unused")
	private HelloWorldInputViewer() {
		;
	}

	/**
	 * Create new HelloWorldInputViewer
	 **/
	public HelloWorldInputViewer(IsSerializable ooInputInsets) {
		super();
		// Throws ClassCastException if the argument is not a HelloWorldInput.
		_oMyInputBean = (HelloWorldInput)ooInputInsets;
		Grid oWrapper = new Grid(5, 1);
		oWrapper.setCellSpacing(15);

		add(oWrapper);

		oWrapper.setWidget(0, 0, new Label("Classic hello world example. Constructs a simple hello world sentence and logs it using Java Logging API when the Tasklet is run in a Job. Also saves the sentence to an output JavaBean property."));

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
		Label oEmailAddressField = new Label("email: ");
		oEmailAddressPanel.add(oEmailAddressField);
		oEmailAddressPanel.add(_oEmailAddressField);

		// Create Sleep time panel
		VerticalPanel oSleepGroupPanel = new VerticalPanel();
		oWrapper.setWidget(3, 0, oSleepGroupPanel);
		oSleepGroupPanel.add(new Label("(This will allow the Tasklet to sleep a given amount of time)"));
		// Unlike the customizer, this label is added as its own row, and only the field and "
		// seconds" share the horizontal panel.
		Label oSleepField = new Label("Sleep Time: ");
		oSleepGroupPanel.add(oSleepField);
		HorizontalPanel oSleepPanel = new HorizontalPanel();
		oSleepGroupPanel.add(oSleepPanel);
		oSleepPanel.add(_oSleepField);
		Label oSleepLabel = new Label(" seconds");
		oSleepPanel.add(oSleepLabel);

		// Create radio group
		VerticalPanel oRadioGroupPanel = new VerticalPanel();
		oWrapper.setWidget(4, 0, oRadioGroupPanel);
		oRadioGroupPanel.add(new Label("Select which action you want the Tasklet to perform when it runs"));
		oRadioGroupPanel.add(_oNothingRadio);
		oRadioGroupPanel.add(_oFailureRadio);
		oRadioGroupPanel.add(_oExitRadio);
		oRadioGroupPanel.add(_oErrorRadio);
		oRadioGroupPanel.add(_oWarningRadio);

		// String.valueOf turns the int sleep into text, for example 0 becomes "0".
		_oSleepField.setText(String.valueOf(_oMyInputBean.getSleep()));
		_oNameField.setText(_oMyInputBean.getPersonName());
		_oEmailAddressField.setText(_oMyInputBean.getEmailAddress());
		// Codes 1 to 4 pick their radio. Anything else, such as 0 or 9, selects Do Nothing.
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
}
