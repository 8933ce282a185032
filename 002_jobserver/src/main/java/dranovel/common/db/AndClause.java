package dranovel.common.db;

import java.util.ArrayList;
import java.util.List;

/** Conditions joined with AND, in parentheses; with none it is always true. */
public class AndClause
{
    private final List<String> _oTerms;

    public AndClause()
    {
        this(new ArrayList<String>());
    }

    AndClause(List<String> oTerms)
    {
        _oTerms = oTerms;
    }

    public void addAnd(String stCondition)
    {
        _oTerms.add(stCondition);
    }

    public String toString()
    {
        return _oTerms.isEmpty() ? "(1=1)" : "(" + String.join(" AND ", _oTerms) + ")";
    }
}
