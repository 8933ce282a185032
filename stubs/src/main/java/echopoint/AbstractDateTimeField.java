/*
 * Stand-in for EchoPoint 1 (echopoint), which no registry serves: it keeps the properties, children
 * and listeners of the components the admin UI builds, and fires listeners as the library does. It
 * renders no HTML.
 */
package echopoint;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;

import nextapp.echo.Color;
import nextapp.echo.ImageReference;
import nextapp.echo.TextField;

/**
 * A text field that holds a date and/or time in its date format, with a drop-down icon; text that
 * the format cannot read is invalid.
 */
public abstract class AbstractDateTimeField extends TextField {

    private DateFormat _oDateFormat;
    private ImageReference _oDropDownIcon = null;
    private Color _oInvalidColor = Color.RED;

    protected AbstractDateTimeField(DateFormat format) {
        _oDateFormat = format;
    }

    public DateFormat getDateFormat() {
        return _oDateFormat;
    }

    public void setDateFormat(DateFormat format) {
        _oDateFormat = format;
    }

    public ImageReference getDropDownIcon() {
        return _oDropDownIcon;
    }

    public void setDropDownIcon(ImageReference icon) {
        _oDropDownIcon = icon;
    }

    public Color getInvalidColor() {
        return _oInvalidColor;
    }

    public void setInvalidColor(Color c) {
        _oInvalidColor = c;
    }

    /** Shows the calendar's time in the field's format. */
    public void setSelectedDate(Calendar cal) {
        setText(cal == null ? "" : _oDateFormat.format(cal.getTime()));
    }

    /** The field's time, or null when its text is not a valid date. */
    public Calendar getSelectedDate() {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(_oDateFormat.parse(getText()));
            return cal;
        } catch (ParseException e) {
            return null;
        }
    }

    public boolean isValidDateTime() {
        return getSelectedDate() != null;
    }
}
