/*
 * Date-time text field that sets its width to 22 columns and shows and parses values as "MMM d,
 * yyyy hh:mm:ss a", a 12-hour clock with seconds.
 */
package dranovel.jobserver.webapp.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class JScriptDateTimeSecField extends AbstractJScriptDateField {
	public JScriptDateTimeSecField() {
	}

	public JScriptDateTimeSecField(Calendar cal) {
		super(cal);
	}

	public JScriptDateTimeSecField(String txt) {
		super(txt);
	}

	protected void customizeFormatter() {
		setColumns(22);
		setDateFormat(new SimpleDateFormat("MMM d, yyyy hh:mm:ss a"));
	}

}
