/*
 * Date-and-time picker field down to seconds, using "MMM d, yyyy hh:mm:ss a" with a 12-hour AM/PM
 * clock, the calendar icon and small picker styling. The empty constructor sets 21 columns and the
 * Calendar one 22, so the width depends on which is used.
 */
package dranovel.jobserver.webapp.common;

import echopoint.DateField;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import nextapp.echo.Color;
import nextapp.echo.Font;
import nextapp.echo.HttpImageReference;

public class MyDateTimeSecField extends DateField {
	//Allows the invalid format of an empty field
	private boolean _bAllowEmpty = false;
	  
	public MyDateTimeSecField() {
		super("");
		setColumns(21);
		setDropDownIcon(new HttpImageReference("images/calendar.gif", 15, 16));
		setDateFormat(new SimpleDateFormat("MMM d, yyyy hh:mm:ss a"));
		getDatePicker().setSelectedFont(new Font(Font.ARIAL, Font.PLAIN, 8));
		getDatePicker().setNavigationBackground(Color.LIGHTGRAY);
	}
	  
	public MyDateTimeSecField(Calendar cal) {
		super(cal);
		setColumns(22);
		setDropDownIcon(new HttpImageReference("images/calendar.gif", 15, 16));
		setDateFormat(new SimpleDateFormat("MMM d, yyyy hh:mm:ss a"));
		getDatePicker().setSelectedFont(new Font(Font.ARIAL, Font.PLAIN, 8));
		getDatePicker().setNavigationBackground(Color.LIGHTGRAY);
	}
	
	/**
	 * Whatever the flag, setInvalidColor receives null.
	 */
	public void setAllowEmpty(boolean bAllowEmpty) {
		_bAllowEmpty = bAllowEmpty;
		setInvalidColor(null);
	}
	
}
