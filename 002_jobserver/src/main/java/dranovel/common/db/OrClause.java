package dranovel.common.db;

import java.util.ArrayList;
import java.util.List;

/** Conditions joined with OR, in parentheses; with none it matches nothing. */
public class OrClause
{
    private final List<String> _oTerms = new ArrayList<String>();

    public void addOr(String stCondition)
    {
        _oTerms.add(stCondition);
    }

    public String toString()
    {
        return _oTerms.isEmpty() ? "(1=0)" : "(" + String.join(" OR ", _oTerms) + ")";
    }
}
