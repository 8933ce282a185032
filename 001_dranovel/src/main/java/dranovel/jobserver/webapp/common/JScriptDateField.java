package dranovel.jobserver.webapp.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Date field ("MMM d, yyyy"), built on the shared base date field.
 */
public class JScriptDateField extends AbstractJScriptDateField {

	public JScriptDateField(Calendar cal) {
		super(cal);
	}

	protected void customizeFormatter() {
		setColumns(12);
		setDateFormat(new SimpleDateFormat("MMM d, yyyy"));
	}
}
