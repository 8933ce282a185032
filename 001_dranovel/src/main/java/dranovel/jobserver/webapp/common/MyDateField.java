/*
 * Date-only picker field that shows and parses "MMM d, yyyy" in 9 columns, with a calendar icon, a
 * small Arial picker font and light gray navigation. Both constructors repeat the same setup, so a
 * change to one must be copied to the other.
 */
package dranovel.jobserver.webapp.common;

import echopoint.DateField;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import nextapp.echo.Color;
import nextapp.echo.Font;
import nextapp.echo.HttpImageReference;

public class MyDateField extends DateField {
	//Allows the invalid format of an empty field
	private boolean _bAllowEmpty = false;
	  
	public MyDateField() {
		super("");
		setColumns(9);
		setDropDownIcon(new HttpImageReference("images/calendar.gif", 15, 16));
		setDateFormat(new SimpleDateFormat("MMM d, yyyy"));
		getDatePicker().setSelectedFont(new Font(Font.ARIAL, Font.PLAIN, 8));
		getDatePicker().setNavigationBackground(Color.LIGHTGRAY);
	}
	  
	public MyDateField(Calendar cal) {
		super(cal);
		setColumns(9);
		setDropDownIcon(new HttpImageReference("images/calendar.gif", 15, 16));
		setDateFormat(new SimpleDateFormat("MMM d, yyyy"));
		getDatePicker().setSelectedFont(new Font(Font.ARIAL, Font.PLAIN, 8));
		getDatePicker().setNavigationBackground(Color.LIGHTGRAY);
	}
	
	/**
	 * Any call, true or false, also passes null to setInvalidColor.
	 */
	public void setAllowEmpty(boolean bAllowEmpty) {
		_bAllowEmpty = bAllowEmpty;
		setInvalidColor(null);
	}
	
}
