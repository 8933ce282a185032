package dranovel.jobserver.webapp.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import nextapp.echo.TextField;

/**
 * A text field for a date that the browser fills from a script calendar, in the date format that
 * the subclass's customizeFormatter sets. Unless empty text is allowed, the user cannot clear the
 * field.
 */
public abstract class AbstractJScriptDateField extends TextField {

	private SimpleDateFormat _oDateFormat = null;
	private boolean _bAllowEmpty = false;

	public AbstractJScriptDateField() {
		customizeFormatter();
	}

	public AbstractJScriptDateField(Calendar cal) {
		this();
		setSelectedDate(cal);
	}

	public AbstractJScriptDateField(String txt) {
		this();
		setText(txt);
	}

	/** Sets the field's columns and date format; the constructors call it first. */
	protected abstract void customizeFormatter();

	public void setDateFormat(SimpleDateFormat oDateFormat) {
		_oDateFormat = oDateFormat;
	}

	public void setAllowEmpty(boolean bAllowEmpty) {
		_bAllowEmpty = bAllowEmpty;
	}

	/** Shows the calendar's date in the field's format. */
	public void setSelectedDate(Calendar cal) {
		setText(_oDateFormat.format(cal.getTime()));
	}

	/** The user's edit; clearing the field is refused unless empty text is allowed. */
	public void userInput(String text) {
		if ((text == null || text.trim().length() == 0) && !_bAllowEmpty) {
			return;
		}
		super.userInput(text);
	}
}
