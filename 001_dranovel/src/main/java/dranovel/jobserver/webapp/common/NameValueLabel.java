package dranovel.jobserver.webapp.common;

import nextapp.echo.Color;
import nextapp.echo.Component;
import nextapp.echo.Label;

/**
 * A name and its value side by side, e.g. "Run ID:" and "42".
 */
public class NameValueLabel extends Component
{
    /** The background of a name cell in name/value tables. */
    public static final Color BG_COLOR = LookFeel.TABLE_HEADER_COLOR;

    private Label _oNameLabel = new Label();
    private Label _oValueLabel = new Label();

    public NameValueLabel()
    {
        this("", "");
    }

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

    public void setName(String stName)
    {
        _oNameLabel.setText(stName);
    }

    /** Sets the value shown after the name. */
    public void setText(String stValue)
    {
        _oValueLabel.setText(stValue);
    }

    /** The value shown after the name (without the name). */
    public String getText()
    {
        return _oValueLabel.getText();
    }
}
