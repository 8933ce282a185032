/*
 * Collects the parts of a SELECT in four lists, filled by the add methods in any order and any
 * number of times, and joins them into statement text only when toString is called.
 */
package dranovel.common.db;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a SELECT from its parts: select items and FROM items are joined with commas, WHERE
 * conditions with AND, ORDER BY items with commas.
 */
public class SqlBuilder
{
    private final List<String> _oSelect = new ArrayList<String>();
    private final List<String> _oFrom = new ArrayList<String>();
    private final List<String> _oWhere = new ArrayList<String>();
    private final List<String> _oOrderBy = new ArrayList<String>();

    public void addSelect(String stItem)
    {
        _oSelect.add(stItem);
    }

    public void addFrom(String stItem)
    {
        _oFrom.add(stItem);
    }

    public void addWhere(String stCondition)
    {
        _oWhere.add(stCondition);
    }

    public void addOrderBy(String stItem)
    {
        _oOrderBy.add(stItem);
    }

    public String toString()
    {
        StringBuilder oSql = new StringBuilder("SELECT ");
        // With no select item the statement selects all columns, so addFrom("t") alone gives
        // "SELECT * FROM t".
        oSql.append(_oSelect.isEmpty() ? "*" : String.join(", ", _oSelect));
        // FROM is written even when its list is empty, so callers add at least one FROM item.
        oSql.append(" FROM ").append(String.join(", ", _oFrom));
        // An empty WHERE or ORDER BY list leaves its whole keyword out.
        if (!_oWhere.isEmpty())
            oSql.append(" WHERE ").append(new AndClause(_oWhere));
        if (!_oOrderBy.isEmpty())
            oSql.append(" ORDER BY ").append(String.join(", ", _oOrderBy));
        return oSql.toString();
    }
}
