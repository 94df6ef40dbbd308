/* Stand-in for the maker's query framework class com.adventnet.ds.query.Criteria: a comparison of a column with a value (or another column or sub-query), combined with AND / OR. Becomes SQL with the values as parameters, and also evaluates against a Row in memory. */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.math.BigDecimal;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class Criteria implements QueryConstants, Cloneable {
    Column column;
    Object value;
    int comparator;
    boolean caseSensitive = true;
    Criteria left;
    Criteria right;
    String andOr;
    boolean negated;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, String andOr, Criteria right) {
        this.left = left;
        this.andOr = andOr;
        this.right = right;
    }

    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria(this, "AND", other);
    }

    public Criteria or(Criteria other) {
        return other == null ? this : new Criteria(this, "OR", other);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria and(Column column, Object value, int comparator, boolean caseSensitive) {
        return and(new Criteria(column, value, comparator, caseSensitive));
    }

    public Criteria or(Column column, Object value, int comparator) {
        return or(new Criteria(column, value, comparator));
    }

    public Criteria or(Column column, Object value, int comparator, boolean caseSensitive) {
        return or(new Criteria(column, value, comparator, caseSensitive));
    }

    public Criteria negate() {
        Criteria c = clone();
        c.negated = !negated;
        return c;
    }

    /** The compared column; for criteria joined with and / or, that of the first. */
    public Column getColumn() {
        return left != null ? left.getColumn() : column;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public Criteria clone() {
        try {
            return (Criteria) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        try {
            return SQLBuilder.criteria(this, new ArrayList<Object>(), null);
        } catch (RuntimeException e) {
            return left != null ? "(" + left + " " + andOr + " " + right + ")" : column + " " + comparator + " " + value;
        }
    }

    /** Evaluates this criteria against the values a row holds. */
    public boolean matches(Row row) {
        boolean result;
        if (left != null) {
            result = "AND".equals(andOr) ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
        } else {
            result = compare(row);
        }
        return negated != result;
    }

    /** A column of another table of a join is compared on the rows of that table read with this row. */
    private boolean compare(Row row) {
        String table = column.getTableAlias();
        List<Row> joined = table == null || table.equalsIgnoreCase(row.getTableName()) ? null : row.getJoinedRows(table);
        if (joined == null || joined.isEmpty()) {
            return compareValue(row);
        }
        for (Row other : joined) {
            if (compareValue(other)) {
                return true;
            }
        }
        return false;
    }

    private boolean compareValue(Row row) {
        Object actual = row.get(column.getColumnName());
        Object expected = value instanceof Column && !(value instanceof DerivedColumn) ? row.get(((Column) value).getColumnName()) : value;
        List<Object> values = asList(expected);
        switch (comparator) {
            case QueryConstants.EQUAL:
            case QueryConstants.IN:
                return contains(values, actual);
            case QueryConstants.NOT_EQUAL:
            case QueryConstants.NOT_IN:
                return !contains(values, actual);
            case QueryConstants.GREATER_EQUAL:
                return actual != null && cmp(actual, expected) >= 0;
            case QueryConstants.GREATER_THAN:
                return actual != null && cmp(actual, expected) > 0;
            case QueryConstants.LESS_EQUAL:
                return actual != null && cmp(actual, expected) <= 0;
            case QueryConstants.LESS_THAN:
                return actual != null && cmp(actual, expected) < 0;
            case QueryConstants.BETWEEN:
                return actual != null && cmp(actual, values.get(0)) >= 0 && cmp(actual, values.get(1)) <= 0;
            default:
                if (actual == null || expected == null) {
                    return false;
                }
                String a = String.valueOf(actual);
                String e = SQLBuilder.unescape(String.valueOf(expected));
                if (!caseSensitive) {
                    a = a.toLowerCase(Locale.ROOT);
                    e = e.toLowerCase(Locale.ROOT);
                }
                switch (comparator) {
                    case QueryConstants.STARTS_WITH: return a.startsWith(e);
                    case QueryConstants.ENDS_WITH: return a.endsWith(e);
                    case QueryConstants.CONTAINS: return a.contains(e);
                    case QueryConstants.NOT_CONTAINS: return !a.contains(e);
                    case QueryConstants.LIKE: return a.matches(likeRegex(e));
                    case QueryConstants.NOT_LIKE: return !a.matches(likeRegex(e));
                    default: throw new IllegalArgumentException("Unknown comparator " + comparator);
                }
        }
    }

    private static String likeRegex(String pattern) {
        StringBuilder sb = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            sb.append(ch == '%' || ch == '*' ? ".*" : ch == '_' || ch == '?' ? "." : java.util.regex.Pattern.quote(String.valueOf(ch)));
        }
        return sb.toString();
    }

    private boolean contains(List<Object> values, Object actual) {
        for (Object v : values) {
            if (actual == null ? v == null : v != null && cmp(actual, v) == 0) {
                return true;
            }
        }
        return false;
    }

    private int cmp(Object a, Object b) {
        if (b == null) {
            return 1;
        }
        Object x = SQLBuilder.comparable(a);
        Object y = SQLBuilder.comparable(b);
        if (x instanceof BigDecimal && !(y instanceof BigDecimal)) {
            try {
                y = new BigDecimal(y.toString().trim());
            } catch (NumberFormatException e) {
                x = a.toString();
            }
        } else if (y instanceof BigDecimal && !(x instanceof BigDecimal)) {
            try {
                x = new BigDecimal(x.toString().trim());
            } catch (NumberFormatException e) {
                y = b.toString();
            }
        }
        if (x instanceof BigDecimal && y instanceof BigDecimal) {
            return ((BigDecimal) x).compareTo((BigDecimal) y);
        }
        String s = x.toString();
        String t = y.toString();
        return caseSensitive ? s.compareTo(t) : s.compareToIgnoreCase(t);
    }

    /** The value as a list: arrays (also primitive) and collections are spread out. */
    static List<Object> asList(Object value) {
        List<Object> list = new ArrayList<Object>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }
}
