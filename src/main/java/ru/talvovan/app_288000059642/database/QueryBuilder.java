/*
 * Builds SQL statement text from a table name, a map of column values, a map of WHERE conditions
 * and optional grouping, ordering, limit and offset. Callers fill the public maps or call
 * putValue, whereLike, orderBy and groupBy, then call one of the build methods. No build method
 * clears the state, so one builder can produce several statements. Values are written into the
 * text as SQL literals: strings are double-quoted, integers and int arrays are written as numbers,
 * and byte arrays become hex literals.
 */
package ru.talvovan.app_288000059642.database;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ru.talvovan.app_288000059642.bbcode.StringUtils;

public class QueryBuilder {
    private String[] groupColumns;
    /**
     * A value of zero or less leaves out the LIMIT clause, and offset is only written when limit
     * is positive.
     */
    public int limit;
    private String[] orderColumns;
    public int offset;
    public String table;
    public Map<String, Object> values;
    /**
     * Keys are column names or whole condition fragments; the last character of a key decides
     * whether appendConditions adds an operator.
     */
    public Map<String, Object> conditions;

    public QueryBuilder(final String table) {
        this.limit = -1;
        this.offset = 0;
        this.table = table;
        this.values = new HashMap<String, Object>();
        this.conditions = new HashMap<String, Object>();
    }

    /**
     * Writes nothing, not even the prefix, when the map is null or empty, so a builder without
     * conditions produces no WHERE.
     */
    public static StringBuilder appendMap(final String prefix, final StringBuilder sb, final Map<String, Object> map, final String separator) {
        if (map != null && map.size() != 0) {
            if (prefix != null && prefix.length() > 0) {
                sb.append(prefix);
            }
            appendConditions(sb, map, separator);
        }
        return sb;
    }

    public static StringBuilder appendConditions(final StringBuilder sb, final Map<String, Object> map, final String separator) {
        int n = 0;
        for (final Map.Entry<String, Object> entry : map.entrySet()) {
            // keys starting with a space continue the previous condition without a separator
            if (n > 0 && StringUtils.firstChar(entry.getKey()) != ' ') {
                sb.append(separator);
            }
            ++n;
            final String key = entry.getKey();
            final char last = StringUtils.lastChar(key);
            final Object value = entry.getValue();
            sb.append(key);
            final String sqlValue;
            // A key ending in a space or in =, < or > already has its operator. Otherwise the
            // value picks it: null gives "col IS NULL", a one-element int array gives "col=5", a
            // longer int array gives "col IN (1, 2)", and anything else gives "col=" plus the
            // literal.
            if (last != ' ' && last != '=' && last != '<' && last != '>') {
                if (value == null) {
                    sqlValue = " IS NULL";
                }
                else if (value instanceof int[]) {
                    final int[] array = (int[])value;
                    if (array.length == 1) {
                        sqlValue = String.format("=%d", array[0]);
                    }
                    else {
                        sb.append(" IN ");
                        sqlValue = toSqlValue(entry.getValue());
                    }
                }
                else {
                    sb.append('=');
                    sqlValue = toSqlValue(entry.getValue());
                }
            }
            else {
                // the key already carries its operator; a null value means the key is the whole condition
                if (value == null) {
                    // n has already been counted, so a following key still gets a separator before
                    // it.
                    continue;
                }
                sqlValue = toSqlValue(entry.getValue());
            }
            sb.append(sqlValue);
        }
        return sb;
    }

    public static StringBuilder appendList(final String prefix, final StringBuilder sb, final String[] array, final String separator) {
        if (array != null && array.length != 0) {
            if (prefix != null && prefix.length() > 0) {
                sb.append(prefix);
            }
            for (int i = 0; i < array.length; ++i) {
                if (i > 0) {
                    sb.append(separator);
                }
                sb.append(array[i]);
            }
        }
        return sb;
    }

    public static String toHexLiteral(final byte[] array) {
        // Produces an SQLite blob literal of the form x'...', with the hex digits taken from
        // StringUtils.Hashing.toHex.
        return "x'" + StringUtils.Hashing.toHex(array) + "'";
    }

    /**
     * Escapes '_' and '%' with a backslash to match ESCAPE '\' in whereLike. contains wraps the text for
     * a contains match, so "a_b" becomes "%a\_b%".
     */
    public static String escapeLike(final String text, final boolean contains) {
        final String replace = text.replace("_", "\\_").replace("%", "\\%");
        if (contains) {
            return "%" + replace + "%";
        }
        return replace;
    }

    /**
     * Column names and literals come from the same pass over values, so their orders match; for
     * example {A=1, B="x"} gives INSERT INTO T (A, B) VALUES(1, "x") in the map's iteration order.
     */
    private String buildInsertVerb(final String verb) {
        final StringBuilder sb = new StringBuilder();
        final StringBuilder sb2 = new StringBuilder();
        for (final Map.Entry<String, Object> entry : this.values.entrySet()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(entry.getKey());
            if (sb2.length() > 0) {
                sb2.append(", ");
            }
            sb2.append(toSqlValue(entry.getValue()));
        }
        return String.format("%s INTO %s (%s) VALUES(%s)", verb, this.table, sb, sb2);
    }

    public StringBuilder appendGroupBy(final StringBuilder sb) {
        appendList(" GROUP BY ", sb, this.groupColumns, ", ");
        return sb;
    }

    public StringBuilder appendOrderBy(final StringBuilder sb) {
        appendList(" ORDER BY ", sb, this.orderColumns, ", ");
        return sb;
    }

    public StringBuilder appendWhere(final StringBuilder sb) {
        appendMap(" WHERE ", sb, this.conditions, " AND ");
        return sb;
    }

    /**
     * Unboxes each element in iteration order; a null collection gives null, and a null element
     * throws NullPointerException on unboxing.
     */
    public static int[] toIntArray(final Collection<Integer> collection) {
        if (collection == null) {
            return null;
        }
        final int[] array = new int[collection.size()];
        int n = 0;
        final Iterator<Integer> iterator = collection.iterator();
        while (iterator.hasNext()) {
            array[n] = iterator.next();
            ++n;
        }
        return array;
    }

    public String buildDelete() {
        final StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM ");
        sb.append(this.table);
        this.appendWhere(sb);
        return sb.toString();
    }

    public String buildInsert() {
        return this.buildInsertVerb("INSERT");
    }

    public String buildInsertIgnore() {
        return this.buildInsertVerb("INSERT OR IGNORE");
    }

    public String buildInsertOrReplace() {
        return this.buildInsertVerb("INSERT OR REPLACE");
    }

    public String buildSelect(final String... array) {
        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        // Only a null array gives *; otherwise the given columns are joined with commas.
        if (array == null) {
            sb.append("*");
        }
        else {
            appendList(null, sb, array, ", ");
        }
        sb.append(" FROM ");
        sb.append(this.table);
        this.appendWhere(sb);
        this.appendGroupBy(sb);
        this.appendOrderBy(sb);
        // With limit 10 and offset 20 this appends " LIMIT 10,20".
        if (this.limit > 0) {
            sb.append(" LIMIT ");
            sb.append(this.limit);
            if (this.offset > 0) {
                sb.append(',');
                sb.append(this.offset);
            }
        }
        return sb.toString();
    }

    public String buildUpdate() {
        // Conditions and values follow the same appendConditions rules, but values are joined with
        // commas to form the SET list. The WHERE part stays empty when there are no conditions.
        final String buildConditions = buildConditions(this.conditions, " AND ");
        final HashMap<String, Object> map = new HashMap<String, Object>(this.values);
        String format = buildConditions;
        if (buildConditions.length() > 0) {
            format = String.format(" WHERE %s ", buildConditions);
        }
        return String.format("UPDATE %s SET %s %s", this.table, buildConditions(map, ", "), format);
    }

    public static String buildConditions(final Map<String, Object> map, final String separator) {
        final StringBuilder sb = new StringBuilder();
        appendConditions(sb, map, separator);
        return sb.toString();
    }

    /**
     * The column goes into both maps, becoming a value for inserts and updates and also an
     * equality condition for WHERE.
     */
    public void putValue(final String column, final Object value) {
        this.values.put(column, value);
        this.conditions.put(column, value);
    }

    /**
     * Integer and String are handled directly; other types such as Long fall through to a quoted
     * toString, so 5L is written as "5" in quotes.
     */
    public static String toSqlValue(final Object o) {
        if (o == null) {
            return "NULL";
        }
        if (o instanceof String) {
            return quote((String)o);
        }
        if (o instanceof Integer) {
            return o.toString();
        }
        if (o instanceof int[]) {
            final int[] array = (int[])o;
            final StringBuilder sb = new StringBuilder();
            sb.append('(');
            for (int i = 0; i < array.length; ++i) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(array[i]);
            }
            sb.append(')');
            return sb.toString();
        }
        if (o instanceof byte[]) {
            return toHexLiteral((byte[])o);
        }
        return quote(o.toString());
    }

    public void groupBy(final String... groupColumns) {
        this.groupColumns = groupColumns;
    }

    public void orderBy(final String... orderColumns) {
        this.orderColumns = orderColumns;
    }

    /**
     * Doubles each embedded double quote, so a"b becomes "a""b".
     */
    public static String quote(final String s) {
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    public void whereLike(final String column, final String text, final boolean contains) {
        // The whole LIKE clause is the key and the value is null, so appendConditions writes it
        // unchanged because the key ends in a space; whereLike("NAME", "a_b", true) gives NAME
        // LIKE "%a\_b%" ESCAPE '\'.
        this.conditions.put(column + " LIKE " + quote(escapeLike(text, contains)) + " ESCAPE '\\' ", null);
    }
}
