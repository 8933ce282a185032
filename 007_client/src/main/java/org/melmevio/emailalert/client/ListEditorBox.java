package org.melmevio.emailalert.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

/**
 * A titled list of strings (e-mail addresses) that the user adds to (text box and "Add") and
 * removes from (select, "Remove"). updateModel sets the list; isChange tells whether the user has
 * changed it since; getAddresses gives it.
 */
public class ListEditorBox extends Composite implements ClickHandler {

	private ListBox _oList = new ListBox(true);
	private TextBox _oEntry = new TextBox();
	private Button _oAddBtn = new Button("Add");
	private Button _oRemoveBtn = new Button("Remove");
	private boolean _bChange = false;

	/** nVisible: how many entries the list shows at once. */
	public ListEditorBox(String stTitle, int nVisible) {
		VerticalPanel oPanel = new VerticalPanel();
		oPanel.add(new Label(stTitle));
		_oList.setVisibleItemCount(nVisible);
		oPanel.add(_oList);
		HorizontalPanel oEdit = new HorizontalPanel();
		oEdit.add(_oEntry);
		oEdit.add(_oAddBtn);
		oEdit.add(_oRemoveBtn);
		oPanel.add(oEdit);
		_oAddBtn.addClickHandler(this);
		_oRemoveBtn.addClickHandler(this);
		initWidget(oPanel);
	}

	/** Shows arEntries (null: none) as the unchanged list. */
	public void updateModel(String[] arEntries) {
		_oList.clear();
		for (int i = 0; arEntries != null && i < arEntries.length; i++)
			_oList.addItem(arEntries[i]);
		_bChange = false;
	}

	public boolean isChange() {
		return _bChange;
	}

	public String[] getAddresses() {
		String[] arEntries = new String[_oList.getItemCount()];
		for (int i = 0; i < arEntries.length; i++)
			arEntries[i] = _oList.getItemText(i);
		return arEntries;
	}

	public void onClick(ClickEvent oEvent) {
		if (oEvent.getSource() == _oAddBtn) {
			String stEntry = _oEntry.getText().trim();
			if (stEntry.length() > 0) {
				_oList.addItem(stEntry);
				_oEntry.setText("");
				_bChange = true;
			}
		} else {
			for (int i = _oList.getItemCount() - 1; i >= 0; i--) {
				if (_oList.isItemSelected(i)) {
					_oList.removeItem(i);
					_bChange = true;
				}
			}
		}
	}
}
