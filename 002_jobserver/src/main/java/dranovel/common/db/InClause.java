package dranovel.common.db;

import java.util.ArrayList;
import java.util.List;

/**
 * "column IN (v1,v2,...)". Quoted values are put in single quotes with embedded quotes doubled;
 * unquoted values (numeric ids) are written as given. With no value it matches nothing.
 */
public class InClause
{
    private final String _stColumn;
    private final boolean _bQuote;
    private final List<String> _oValues = new ArrayList<String>();

    public InClause(String stColumn, boolean bQuoteValues)
    {
        _stColumn = stColumn;
        _bQuote = bQuoteValues;
    }

    public void addIn(String stValue)
    {
        _oValues.add(_bQuote ? "'" + stValue.replace("'", "''") + "'" : stValue);
    }

    public String toString()
    {
        return _oValues.isEmpty() ? "(1=0)" : _stColumn + " IN (" + String.join(",", _oValues) + ")";
    }
}
