/*
 * Time-only field in "hh:mm a" format, 9 columns wide with a clock icon, whose validity check can
 * accept blank text.
 */
package dranovel.jobserver.webapp.common;

import echopoint.TimeField;

import java.text.SimpleDateFormat;

import nextapp.echo.HttpImageReference;

public class MyTimeField extends TimeField {
	//Allows the invalid format of an empty field
	private boolean _bAllowEmpty = false;
	  
	public MyTimeField() {
	    super();
	    setColumns(9);
		setDropDownIcon(new HttpImageReference("images/clock.gif", 15, 16));
		setDateFormat(new SimpleDateFormat("hh:mm a"));
	}
	  
	public MyTimeField(String time) {
		super(time);
		setColumns(9);
		setDropDownIcon(new HttpImageReference("images/clock.gif", 15, 16));
		setDateFormat(new SimpleDateFormat("hh:mm a"));
	}
	
	public void setAllowEmpty(boolean bAllowEmpty) {
		_bAllowEmpty = bAllowEmpty;
	}
	
	/**
	 * With allow-empty on, null or whitespace-only text such as "   " counts as valid. Otherwise,
	 * or for any other text, TimeField decides.
	 */
	public boolean isValidDateTime() {
		if (_bAllowEmpty && (getText() == null || getText().trim().equals(""))) return true;

		return super.isValidDateTime();
	}
	
}
