package dranovel.jobserver.webapp.sched;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nextapp.echo.Grid;
import nextapp.echo.Label;
import nextapp.echo.Panel;
import nextapp.echo.TextField;

/**
 * Panel that holds the name/value input properties given to a job for one manual run.
 */
public class RunPropertyPanel extends Panel {

	// the text fields of the property names
	private List<TextField> _oNameFieldList = new ArrayList<TextField>();
	// the text fields of the property values, same index as the names
	private List<TextField> _oValueFieldList = new ArrayList<TextField>();

	// holds GUI properties; row 0 holds the headers
	private Grid _oGrid = new Grid();

	/**
	 * Property View Constructor.
	 * 
	 * @param iInputFieldCount The number of input rows to create (at least one)
	 */
	public RunPropertyPanel(int iInputFieldCount) {
		if (iInputFieldCount < 1) {
			iInputFieldCount = 1;
		}
		this.add(_oGrid);
		_oGrid.add(0, 0, new Label("Name")).setHorizontalAlignment(4);
		_oGrid.add(1, 0, new Label("Value")).setHorizontalAlignment(4);

		for (int iIdx = 0; iIdx < iInputFieldCount; iIdx++) {
			addRow();
		}
	}

	/**
	 * Adds an empty name/value row.
	 */
	public void addRow() {
		TextField oNameFld = new TextField();
		TextField oValueFld = new TextField();
		_oNameFieldList.add(oNameFld);
		_oValueFieldList.add(oValueFld);

		int iRow = _oNameFieldList.size();
		Grid.Cell oCell = _oGrid.add(0, iRow, oNameFld);
		oCell.setHorizontalAlignment(4);
		oCell.setVerticalAlignment(4);
		oCell = _oGrid.add(1, iRow, oValueFld);
		oCell.setHorizontalAlignment(4);
		oCell.setVerticalAlignment(4);
	}

	/**
	 * Gets the entered properties by name. Rows with neither name nor value are skipped.
	 * 
	 * @return A map containing the property name/value pairs
	 * @throws ProperyMapException A row has a value but no name, or a name is entered twice
	 */
	public Map getPropertyMap() throws ProperyMapException {
		Map<String, Object> oMap = new HashMap<String, Object>();

		for (int iIdx = 0; iIdx < _oNameFieldList.size(); iIdx++) {
			String sName = _oNameFieldList.get(iIdx).getText();
			String sValue = _oValueFieldList.get(iIdx).getText();
			boolean bNoName = sName == null || sName.trim().length() == 0;
			if (bNoName) {
				if (sValue != null && sValue.length() != 0) {
					throw new ProperyMapException("Input property value '" + sValue + "' has no name");
				}
				continue;
			}
			sName = sName.trim();
			if (oMap.containsKey(sName)) {
				throw new ProperyMapException("Input property name '" + sName + "' entered more than once");
			}
			oMap.put(sName, sValue == null ? "" : sValue);
		}
		return oMap;
	}

	/**
	 * Clears all the names and values, keeping the rows.
	 */
	public void clearProperties() {
		for (TextField oField : _oNameFieldList) {
			oField.setText("");
		}
		for (TextField oField : _oValueFieldList) {
			oField.setText("");
		}
	}
}
