/*
 * Provides the form for editing a hello-world input bean: buildUI casts the supplied property
 * object to HelloWorldInput, shows a description and a name box filled from the bean, and
 * onSaveInputBean writes the box's text back into that same bean. buildUI must run before
 * onSaveInputBean, which relies on the bean it stores.
 */
package org.melmevio.helloworld3.client;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import org.nortera.bundle.client.rpc.SuccessFailCallback;
import org.nortera.bundle.client.ui.SimplePOJOWeblet;

public class HelloWorldCustomizer extends SimplePOJOWeblet
{
	private TextBox _oNameField = new TextBox();
	
	/**
	 * Set only in buildUI and null until then.
	 */
	private HelloWorldInput _oMyInputBean = null;

	protected void buildUI(IsSerializable oMapProperty)
	{
		_oMyInputBean = (HelloWorldInput) oMapProperty;
        
		Grid oOuterGrid = new Grid(2,1);
        oOuterGrid.setCellSpacing( 20 );
        getMainPanel().add( oOuterGrid );
        
        // Create the Text Fields

        oOuterGrid.setWidget( 0, 0, new Label("Simple hello world example. Constructs a simple " +
                "hello world message and logs it using Java Logging API when the Tasklet is run in a job."));

        VerticalPanel propertiesPanel = new VerticalPanel();
        oOuterGrid.setWidget( 1, 0, propertiesPanel );
        
		propertiesPanel.add(new Label("(Enter your name to put into hello world message)"));
		propertiesPanel.add(new Label("Name: "));
		propertiesPanel.add(_oNameField);
		_oNameField.setText(_oMyInputBean.getPersonName());
	}
	
	public void onSaveInputBean(SuccessFailCallback oSaveCallback)
	{
		try 
		{
			// A blank or whitespace-only name such as "  " trims to "", so the user is alerted and
			// the bean is left unchanged.
			if(_oNameField.getText() == null || _oNameField.getText().trim().equals(""))
			{
				Window.alert("Error: No name specified");
				oSaveCallback.returnFailure();
				return;
			}
			
			// Stores the untrimmed text, so " Ann " keeps its spaces.
			_oMyInputBean.setPersonName(_oNameField.getText());
			
			oSaveCallback.returnSuccess();
		}
		catch (Throwable e) 
		{
			// Any throwable, such as a NullPointerException when buildUI has not run, is reported
			// as a failure without an alert.
			oSaveCallback.returnFailure();
		}	
	}
}
