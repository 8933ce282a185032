package dranovel.jobserver.webapp.common;

import echopoint.TimeField;

import java.text.SimpleDateFormat;

import nextapp.echo.HttpImageReference;

/**
 * JavaBean class to display and edit times (HH:MM:SS AM/PM).  This extended version includes an optional allow empty
 * field so a blank value will be ok.  This extended TimeField class will automatically set
 * the clock image dropdown button.
 */
public class MyTimeSecField extends TimeField {
    //Allows the invalid format of an empty field
    private boolean _bAllowEmpty = false;
      
    /** No Argument Constructor */
    public MyTimeSecField() {
        super();
        // The 12 columns fit "hh:mm:ss a". Both single-purpose constructors must apply the same
        // pattern.
        setColumns(12);
        setDropDownIcon(new HttpImageReference("images/clock.gif", 15, 16));
        setDateFormat(new SimpleDateFormat("hh:mm:ss a"));
    }
    
    /** Convenience Constructor - Takes in the Initial Time Value */
    public MyTimeSecField(String time) {
        super(time);
        setColumns(12);
        setDropDownIcon(new HttpImageReference("images/clock.gif", 15, 16));
        setDateFormat(new SimpleDateFormat("hh:mm:ss a"));
    }
    /** Convenience Constructor - Takes in the Initial Time Value and the number of columns */
    public MyTimeSecField(String time, int intColumns) {
        // this(time) applies the default 12 columns first, and the setColumns call below then
        // replaces that width.
        this(time);
        setColumns(intColumns);
    }

    /** Must invoke this if you wish to allow null/empty values.  This will not disable the field, just not mark it as invalid even if it is blank */
    public void setAllowEmpty(boolean bAllowEmpty) {
        _bAllowEmpty = bAllowEmpty;
    }
    
    /**
     * Blank text passes only when allowed. Null is checked before trim so a missing text does not
     * throw, and all other input goes through the parent's validation.
     */
    public boolean isValidDateTime() {
        if (_bAllowEmpty && (getText() == null || getText().trim().equals(""))) return true;

        return super.isValidDateTime();
    }
    
}
