package dranovel.jobserver.webapp.common;

import nextapp.echo.Component;
import nextapp.echo.Label;

/**
 * A name and its value side by side, e.g. "Run ID:" and "42".
 */
public class NameValueLabel extends Component
{
    private Label _oNameLabel = new Label();
    private Label _oValueLabel = new Label();

    /** A name whose value is set later (setText). */
    public NameValueLabel(String stName)
    {
        this(stName, "");
    }

    public NameValueLabel(String stName, String stValue)
    {
        _oNameLabel.setText(stName);
        _oNameLabel.setFont(LookFeel.TABLE_HEADER_FONT);
        _oValueLabel.setText(stValue);
        add(_oNameLabel);
        add(_oValueLabel);
    }

    /** Shows stValue as the value. */
    public void setText(String stValue)
    {
        _oValueLabel.setText(stValue);
    }
}
