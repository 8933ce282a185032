/*
 * Date-and-time picker field using "MMM d, yyyy hh:mm a", where hh with a gives a 12-hour clock
 * with AM/PM, plus the calendar icon and small picker styling. The empty constructor sets 18
 * columns but the Calendar one sets 20, so the two differ in width.
 */
package dranovel.jobserver.webapp.common;

import echopoint.DateField;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import nextapp.echo.Color;
import nextapp.echo.Font;
import nextapp.echo.HttpImageReference;

public class MyDateTimeMinField extends DateField {
	//Allows the invalid format of an empty field
	private boolean _bAllowEmpty = false;
	  
	public MyDateTimeMinField() {
		super("");
		setColumns(18);
		setDropDownIcon(new HttpImageReference("images/calendar.gif", 15, 16));
		setDateFormat(new SimpleDateFormat("MMM d, yyyy hh:mm a"));
		getDatePicker().setSelectedFont(new Font(Font.ARIAL, Font.PLAIN, 8));
		getDatePicker().setNavigationBackground(Color.LIGHTGRAY);
	}
	  
	public MyDateTimeMinField(Calendar cal) {
		super(cal);
		setColumns(20);
		setDropDownIcon(new HttpImageReference("images/calendar.gif", 15, 16));
		setDateFormat(new SimpleDateFormat("MMM d, yyyy hh:mm a"));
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
