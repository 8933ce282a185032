package dranovel.jobserver.webapp.common;

import nextapp.echo.CheckBox;
import nextapp.echo.Component;
import nextapp.echo.Label;
import nextapp.echo.Panel;
import nextapp.echo.TextArea;
import nextapp.echo.event.ActionEvent;
import nextapp.echo.event.ActionListener;

/**
 * An editable list of text entries (e-mail addresses, endpoints), one per line of a text box. The
 * owner stores the list as one string with its own separator (updateModel, getModelAsBlobString).
 * With the hide/show check box enabled, the text box shows only while the box is ticked.
 */
public class ListEditorBox extends Panel implements ActionListener {

    private String _stTitle = null;
    private TextArea _oTextBox = new TextArea(40, 5);
    private CheckBox _oHideShowCheckBox = new CheckBox("Edit/View");
    private boolean _bEnableHideShow = false;
    private String _stLoadedText = "";

    /**
     * @param oOwner the panel that shows the box
     */
    public ListEditorBox(String stTitle, Component oOwner) {
        _stTitle = stTitle;
    }

    /** Builds the box; call once, after the settings. */
    public void initialize() {
        setHorizontalAlignment(2);
        add(new Label(_stTitle));
        if (_bEnableHideShow) {
            _oHideShowCheckBox.addActionListener(this);
            add(_oHideShowCheckBox);
        }
        add(_oTextBox);
        resetUIHideState();
    }

    public void setEnableHideShowCheckBox(boolean b) {
        _bEnableHideShow = b;
    }

    public void setBoxMaxRowsVisible(int iRows) {
        _oTextBox.setRows(iRows);
    }

    /** With the hide/show check box enabled, the text box is hidden until it is ticked again. */
    public void resetUIHideState() {
        if (_bEnableHideShow) {
            _oHideShowCheckBox.setSelected(false);
            _oTextBox.setVisible(false);
        }
    }

    public void actionPerformed(ActionEvent e) {
        _oTextBox.setVisible(_oHideShowCheckBox.isSelected());
    }

    /** Shows the entries of the stored string (entries split at stSep; null is no entry). */
    public void updateModel(String stBlob, String stSep) {
        StringBuilder oText = new StringBuilder();
        if (stBlob != null) {
            for (String st : stBlob.split(java.util.regex.Pattern.quote(stSep))) {
                if (st.trim().length() > 0)
                    oText.append(st.trim()).append('\n');
            }
        }
        _stLoadedText = oText.toString();
        _oTextBox.setText(_stLoadedText);
    }

    /** True when the entries differ from those updateModel loaded. */
    public boolean isChange() {
        return !getModelAsBlobString("\n").equals(_stLoadedText.trim());
    }

    /** The non-empty lines of the text box, trimmed, joined by stSep. */
    public String getModelAsBlobString(String stSep) {
        StringBuilder oBlob = new StringBuilder();
        String stText = _oTextBox.getText() == null ? "" : _oTextBox.getText();
        for (String st : stText.split("\n")) {
            if (st.trim().length() == 0)
                continue;
            if (oBlob.length() > 0)
                oBlob.append(stSep);
            oBlob.append(st.trim());
        }
        return oBlob.toString();
    }
}
