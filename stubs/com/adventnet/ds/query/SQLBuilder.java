/* Part of the stand-in for the maker's query framework: turns SelectQuery, UnionQuery, UpdateQuery, DeleteQuery and Criteria into one PostgreSQL statement. Values go to the parameter list (or, without one, are written as literals); table and column names stay unquoted as the program spells them. */
package com.adventnet.ds.query;

import com.adventnet.db.api.TableInfo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SQLBuilder {
    private final List<Object> params;              // null: values are written as literals
    private final Map<String, String> tableNames = new HashMap<String, String>(); // lower-case alias -> table name

    private SQLBuilder(List<Object> params) {
        this.params = params;
    }

    /** SQL of a SelectQuery or UnionQuery; outputs (if given) receives, per result column, its table alias and name. */
    public static String query(Query query, List<Object> params, List<Column> outputs) {
        return new SQLBuilder(params).build(query, outputs == null ? new ArrayList<Column>() : outputs);
    }

    public static String select(SelectQuery query, List<Object> params, List<Column> outputs) {
        return query(query, params, outputs);
    }

    public static String criteria(Criteria criteria, List<Object> params, String tableName) {
        SQLBuilder b = new SQLBuilder(params);
        if (tableName != null) {
            b.tableNames.put(tableName.toLowerCase(Locale.ROOT), tableName);
        }
        return b.crit(criteria);
    }

    public static String update(UpdateQuery query, List<Object> params) {
        SQLBuilder b = new SQLBuilder(params);
        String table = query.getTableName();
        b.tableNames.put(table.toLowerCase(Locale.ROOT), table);
        StringBuilder sb = new StringBuilder("UPDATE ").append(table).append(" SET ");
        String sep = "";
        for (Map.Entry<String, Object> e : query.getUpdateColumns().entrySet()) {
            Object v = e.getValue();
            sb.append(sep).append(e.getKey()).append(" = ")
                    .append(v instanceof Column ? b.expr((Column) v) : b.value(v, table, e.getKey()));
            sep = ", ";
        }
        return sb.append(b.where(table, query.getJoins(), query.getCriteria())).toString();
    }

    public static String delete(DeleteQuery query, List<Object> params) {
        SQLBuilder b = new SQLBuilder(params);
        String table = query.getTableName();
        b.tableNames.put(table.toLowerCase(Locale.ROOT), table);
        return "DELETE FROM " + table + b.where(table, query.getJoins(), query.getCriteria());
    }

    /** WHERE clause of an UPDATE or DELETE; with joins, the rows are those the joined SELECT finds. */
    private String where(String table, List<Join> joins, Criteria criteria) {
        if (joins.isEmpty()) {
            return criteria == null ? "" : " WHERE " + crit(criteria);
        }
        SelectQuery select = new SelectQueryImpl(Table.getTable(table));
        for (Join j : joins) {
            select.addJoin(j);
        }
        select.addSelectColumn(Column.getColumn(table, "ctid"));
        select.setCriteria(criteria);
        return " WHERE ctid IN (" + build(select, new ArrayList<Column>()) + ")";
    }

    private String build(Query query, List<Column> outputs) {
        if (query instanceof UnionQuery) {
            UnionQuery u = (UnionQuery) query;
            String left = new SQLBuilder(params).build(u.getLeftQuery(), outputs);
            String right = new SQLBuilder(params).build(u.getRightQuery(), new ArrayList<Column>());
            StringBuilder sb = new StringBuilder("(" + left + ") UNION " + (u.isRetainDuplicateRows() ? "ALL " : "") + "(" + right + ")");
            if (!u.getSortColumns().isEmpty()) {   // a union is ordered by its output column names
                StringBuilder ob = new StringBuilder();
                for (SortColumn s : u.getSortColumns()) {
                    Column c = s.getColumn();
                    sep(ob).append(c.getColumnAlias() != null ? c.getColumnAlias() : c.getColumnName()).append(s.isAscending() ? " ASC" : " DESC");
                }
                sb.append(" ORDER BY ").append(ob);
            }
            range(sb, u.getRange());
            return sb.toString();
        }
        SelectQuery q = (SelectQuery) query;
        List<Table> tables = q.getTableList();
        for (Table t : tables) {   // a derived table maps to "": it has no columns in the catalog
            tableNames.put(t.getTableAlias().toLowerCase(Locale.ROOT), t instanceof DerivedTable ? "" : t.getTableName());
        }
        String baseAlias = tables.get(0).getTableAlias();
        boolean distinct = q.isDistinct();
        StringBuilder cols = new StringBuilder();
        for (Column c : q.getSelectColumns()) {
            if (c.distinct && c.function == null) {   // a DISTINCT column makes the whole select DISTINCT
                distinct = true;
                c = c.inner;
            }
            if ("*".equals(c.getColumnName()) && c.isPlain()) {
                for (Table t : tables) {
                    if (c.getTableAlias() == null || c.getTableAlias().equalsIgnoreCase(t.getTableAlias())) {
                        for (String name : columnsOf(t)) {
                            sep(cols).append(t.getTableAlias()).append('.').append(name);
                            outputs.add(new Column(t.getTableAlias(), name));
                        }
                    }
                }
                continue;
            }
            String label = c.getColumnAlias() != null ? c.getColumnAlias() : "*".equals(c.getColumnName()) ? c.function : c.getColumnName();
            sep(cols).append(expr(c));
            if (!c.isPlain() || c.getColumnAlias() != null) {
                cols.append(" AS ").append(label);
            }
            Column out = new Column(c.getTableAlias() != null ? c.getTableAlias() : baseAlias, label);
            out.setType(c.getType());
            outputs.add(out);
        }
        StringBuilder sb = new StringBuilder("SELECT ");
        if (distinct) {
            sb.append("DISTINCT ");
        }
        sb.append(cols.length() == 0 ? "*" : cols).append(" FROM ").append(from(tables.get(0)));
        for (Join j : q.getJoins()) {
            sb.append(j.getJoinType() == Join.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ").append(from(j.getReferencedTable())).append(" ON ");
            if (j.getCriteria() != null) {
                sb.append(crit(j.getCriteria()));
            } else {
                String[] bc = j.getBaseTableColumns();
                String[] rc = j.getReferencedTableColumns();
                for (int i = 0; i < bc.length; i++) {
                    sb.append(i > 0 ? " AND " : "").append(j.getBaseTable().getTableAlias()).append('.').append(bc[i])
                            .append(" = ").append(j.getReferencedTable().getTableAlias()).append('.').append(rc[i]);
                }
            }
        }
        if (q.getCriteria() != null) {
            sb.append(" WHERE ").append(crit(q.getCriteria()));
        }
        GroupByClause g = q.getGroupByClause();
        if (g != null) {
            StringBuilder gb = new StringBuilder();
            for (Object o : g.getGroupByColumns()) {
                sep(gb).append(expr(o instanceof GroupByColumn ? ((GroupByColumn) o).getColumn() : (Column) o));
            }
            sb.append(" GROUP BY ").append(gb);
            if (g.getCriteriaForHavingClause() != null) {
                sb.append(" HAVING ").append(crit(g.getCriteriaForHavingClause()));
            }
        }
        if (!q.getSortColumns().isEmpty()) {
            StringBuilder ob = new StringBuilder();
            for (SortColumn s : q.getSortColumns()) {
                sep(ob).append(expr(s.getColumn())).append(s.isAscending() ? " ASC" : " DESC");
            }
            sb.append(" ORDER BY ").append(ob);
        }
        range(sb, q.getRange());
        return sb.toString();
    }

    private static void range(StringBuilder sb, Range r) {
        if (r != null) {
            if (r.getNumberOfObjects() > 0) {
                sb.append(" LIMIT ").append(r.getNumberOfObjects());
            }
            if (r.getStartIndex() > 1) {
                sb.append(" OFFSET ").append(r.getStartIndex() - 1);
            }
        }
    }

    private static StringBuilder sep(StringBuilder sb) {
        return sb.length() == 0 ? sb : sb.append(", ");
    }

    private List<String> columnsOf(Table t) {
        List<String> names = new ArrayList<String>();
        if (t instanceof DerivedTable) {
            List<Column> outs = new ArrayList<Column>();
            new SQLBuilder(new ArrayList<Object>()).build(((DerivedTable) t).getSubQuery(), outs);
            for (Column c : outs) {
                names.add(c.getColumnName());
            }
        } else {
            TableInfo info = TableInfo.get(t.getTableName());
            if (info == null) {
                throw new IllegalArgumentException("Unknown table " + t.getTableName());
            }
            names.addAll(info.columns);
        }
        return names;
    }

    private String from(Table t) {
        if (t instanceof DerivedTable) {
            return "(" + new SQLBuilder(params).build(((DerivedTable) t).getSubQuery(), new ArrayList<Column>()) + ") " + t.getTableAlias();
        }
        return t.getTableName().equals(t.getTableAlias()) ? t.getTableName() : t.getTableName() + " " + t.getTableAlias();
    }

    String expr(Column c) {
        if (c instanceof DerivedColumn) {
            return "(" + new SQLBuilder(params).build(((DerivedColumn) c).getSubQuery(), new ArrayList<Column>()) + ")";
        }
        if (c.inner != null) {
            if ("COUNT".equals(c.function) && "*".equals(c.inner.getColumnName()) && c.inner.isPlain()) {
                return "COUNT(*)";
            }
            return c.function == null ? "DISTINCT " + expr(c.inner) : c.function + "(" + expr(c.inner) + ")";
        }
        if (c.operation != null) {
            return "(" + operand(c.arguments[0]) + " " + c.operation.sql + " " + operand(c.arguments[1]) + ")";
        }
        if (c.function != null) {
            return function(c);
        }
        return c.getTableAlias() == null ? c.getColumnName() : c.getTableAlias() + "." + c.getColumnName();
    }

    private String operand(Object o) {
        return o instanceof Column ? expr((Column) o) : literalOrParam(o);
    }

    private String function(Column c) {
        Object[] a = c.arguments;
        String name = c.function.toUpperCase(Locale.ROOT);
        switch (name) {
            case "AND_OPERATOR":
                return "(" + operand(a[0]) + " & " + operand(a[1]) + ")";
            case "OR_OPERATOR":
                return "(" + operand(a[0]) + " | " + operand(a[1]) + ")";
            case "DUMMY_COL":
                return "CAST(" + literalOrParam(a[0]) + " AS " + ("CHAR".equalsIgnoreCase(c.getDataType()) || a[0] instanceof String ? "TEXT" : "BIGINT") + ")";
            case "SUM_IF":
                return "SUM(CASE WHEN " + crit((Criteria) a[0]) + " THEN " + operand(a[1]) + " ELSE " + operand(a[2]) + " END)";
            case "ROW_NUMBER":
            case "ROW_NUMBER_DESC":
            case "ROW_NUMBER_MULTI_DESC":
                StringBuilder partition = new StringBuilder();
                for (int i = 0; i < a.length - 1; i++) {
                    sep(partition).append(operand(a[i]));
                }
                return "ROW_NUMBER() OVER (" + (partition.length() > 0 ? "PARTITION BY " + partition + " " : "")
                        + "ORDER BY " + operand(a[a.length - 1]) + (name.endsWith("DESC") ? " DESC" : "") + ")";
            default:
                StringBuilder args = new StringBuilder();
                for (Object o : a) {
                    sep(args).append(operand(o));
                }
                return c.function + "(" + args + ")";
        }
    }

    String crit(Criteria c) {
        String sql;
        if (c.left != null) {
            sql = "(" + crit(c.left) + " " + c.andOr + " " + crit(c.right) + ")";
        } else {
            sql = leaf(c);
        }
        return c.negated ? "NOT (" + sql + ")" : sql;
    }

    private String leaf(Criteria c) {
        Column col = c.column;
        String lhs = expr(col);
        String table = col.isPlain() ? tableOf(col) : null;
        String name = col.getColumnName();
        int op = c.comparator;
        if (c.value instanceof DerivedColumn) {
            String sub = expr((Column) c.value);
            return lhs + (op == QueryConstants.NOT_EQUAL || op == QueryConstants.NOT_IN ? " NOT IN " : op == QueryConstants.EQUAL || op == QueryConstants.IN ? " IN " : " " + symbol(op) + " ") + sub;
        }
        if (c.value instanceof Column) {
            return lhs + " " + symbol(op) + " " + expr((Column) c.value);
        }
        TableInfo info = table == null ? null : TableInfo.get(table);
        String type = info == null ? null : info.typeOf(name);
        // case is ignored on text only: LOWER() of a number column is an error
        boolean lower = !c.caseSensitive && (type == null ? c.value instanceof String : type.equals("text") || type.startsWith("character"));
        switch (op) {
            case QueryConstants.EQUAL:
            case QueryConstants.IN:
            case QueryConstants.NOT_EQUAL:
            case QueryConstants.NOT_IN: {
                boolean not = op == QueryConstants.NOT_EQUAL || op == QueryConstants.NOT_IN;
                List<Object> values = Criteria.asList(c.value);
                List<String> items = new ArrayList<String>();
                boolean hasNull = false;
                for (Object v : values) {
                    if (v == null) {
                        hasNull = true;
                    } else {
                        items.add(lower && v instanceof String ? "LOWER(" + value(v, table, name) + ")" : value(v, table, name));
                    }
                }
                String l = lower ? "LOWER(" + lhs + ")" : lhs;
                String in = items.isEmpty() ? null : items.size() == 1 ? l + (not ? " <> " : " = ") + items.get(0)
                        : l + (not ? " NOT IN (" : " IN (") + String.join(", ", items) + ")";
                String isNull = hasNull ? lhs + (not ? " IS NOT NULL" : " IS NULL") : null;
                if (in == null && isNull == null) {
                    return not ? "1 = 1" : "1 = 0";
                }
                return in == null ? isNull : isNull == null ? in : "(" + in + (not ? " AND " : " OR ") + isNull + ")";
            }
            case QueryConstants.BETWEEN: {
                List<Object> values = Criteria.asList(c.value);
                return lhs + " BETWEEN " + value(values.get(0), table, name) + " AND " + value(values.get(1), table, name);
            }
            case QueryConstants.GREATER_EQUAL:
            case QueryConstants.GREATER_THAN:
            case QueryConstants.LESS_EQUAL:
            case QueryConstants.LESS_THAN:
                return lhs + " " + symbol(op) + " " + value(c.value, table, name);
            default: {
                String v = c.value == null ? "" : String.valueOf(c.value);
                String pattern;
                switch (op) {
                    case QueryConstants.STARTS_WITH: pattern = escapeLike(v) + "%"; break;
                    case QueryConstants.ENDS_WITH: pattern = "%" + escapeLike(v); break;
                    case QueryConstants.CONTAINS:
                    case QueryConstants.NOT_CONTAINS: pattern = "%" + escapeLike(v) + "%"; break;
                    case QueryConstants.LIKE:
                    case QueryConstants.NOT_LIKE: pattern = v.replace('*', '%'); break;
                    default: throw new IllegalArgumentException("Unknown comparator " + op);
                }
                boolean not = op == QueryConstants.NOT_CONTAINS || op == QueryConstants.NOT_LIKE;
                return "CAST(" + lhs + " AS TEXT)" + (not ? " NOT" : "") + (lower ? " ILIKE " : " LIKE ") + value(pattern, null, null);
            }
        }
    }

    private static String symbol(int op) {
        switch (op) {
            case QueryConstants.EQUAL: case QueryConstants.IN: return "=";
            case QueryConstants.NOT_EQUAL: case QueryConstants.NOT_IN: return "<>";
            case QueryConstants.GREATER_EQUAL: return ">=";
            case QueryConstants.GREATER_THAN: return ">";
            case QueryConstants.LESS_EQUAL: return "<=";
            case QueryConstants.LESS_THAN: return "<";
            default: throw new IllegalArgumentException("Comparator " + op + " does not compare two columns");
        }
    }

    /** % and _ match themselves; a backslash stays the escape character (the callers escape their own backslashes). */
    private static String escapeLike(String v) {
        return v.replace("%", "\\%").replace("_", "\\_");
    }

    static String unescape(String v) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.length(); i++) {
            char ch = v.charAt(i);
            if (ch == '\\' && i + 1 < v.length()) {
                ch = v.charAt(++i);
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    private String tableOf(Column col) {
        if (col.getTableAlias() == null) {
            String only = tableNames.size() == 1 ? tableNames.values().iterator().next() : null;
            return only == null || only.isEmpty() ? null : only;
        }
        String t = tableNames.get(col.getTableAlias().toLowerCase(Locale.ROOT));
        return t == null ? col.getTableAlias() : t.isEmpty() ? null : t;
    }

    /** A value compared with or written to table.column, converted to the column's type. */
    private String value(Object v, String table, String column) {
        TableInfo info = table == null ? null : TableInfo.get(table);
        return literalOrParam(coerce(v, info == null ? null : info.typeOf(column)));
    }

    private String literalOrParam(Object v) {
        if (params == null) {
            return inline(v);
        }
        params.add(v);
        return "?";
    }

    private static String inline(Object v) {
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        if (v instanceof java.util.Date) {
            return "'" + new Timestamp(((java.util.Date) v).getTime()) + "'";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    /** Converts a value to what a column of the given PostgreSQL data type holds (types as information_schema names them). */
    public static Object coerce(Object v, String type) {
        if (v instanceof Character || v instanceof Enum) {
            v = v.toString();
        } else if (v != null && v.getClass() == java.util.Date.class) {
            v = new Timestamp(((java.util.Date) v).getTime());
        }
        if (v == null || type == null) {
            return v;
        }
        try {
            switch (type) {
                case "bigint":
                case "integer":
                case "smallint":
                case "numeric":
                case "double precision":
                case "real":
                    if (v instanceof java.util.Date) {
                        return ((java.util.Date) v).getTime();
                    }
                    if (v instanceof Boolean) {
                        return (Boolean) v ? 1 : 0;
                    }
                    if (v instanceof String) {
                        BigDecimal d = new BigDecimal(((String) v).trim());
                        return type.equals("bigint") ? (Object) d.longValueExact() : type.equals("integer") || type.equals("smallint") ? (Object) d.intValueExact() : d;
                    }
                    return v;
                case "boolean":
                    if (v instanceof Number) {
                        return ((Number) v).intValue() != 0;
                    }
                    if (v instanceof String) {
                        String s = ((String) v).trim();
                        return s.equalsIgnoreCase("true") || s.equals("1");
                    }
                    return v;
                case "timestamp without time zone":
                case "timestamp with time zone":
                    if (v instanceof Number) {
                        return new Timestamp(((Number) v).longValue());
                    }
                    if (v instanceof java.util.Date && !(v instanceof Timestamp)) {
                        return new Timestamp(((java.util.Date) v).getTime());
                    }
                    return v instanceof String ? Timestamp.valueOf(((String) v).trim()) : v;
                case "bytea":   // the program hands binary values as a ByteArrayInputStream; it stays readable from its start
                    if (v instanceof java.io.ByteArrayInputStream) {
                        java.io.ByteArrayInputStream in = (java.io.ByteArrayInputStream) v;
                        in.reset();
                        byte[] bytes = in.readAllBytes();
                        in.reset();
                        return bytes;
                    }
                    return v;
                case "text":
                case "character varying":
                case "character":
                    return v instanceof String ? v : v.toString();
                default:
                    return v;
            }
        } catch (RuntimeException e) {
            return v;   // left as given; the database reports what does not fit
        }
    }

    /** A value in a form that orders and compares alike across Java types: numbers, booleans and dates as BigDecimal. */
    static Object comparable(Object v) {
        if (v instanceof BigDecimal) {
            return v;
        }
        if (v instanceof Number) {
            return v instanceof Double || v instanceof Float ? BigDecimal.valueOf(((Number) v).doubleValue()) : new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof java.util.Date) {
            return BigDecimal.valueOf(((java.util.Date) v).getTime());
        }
        return v.toString();
    }

    /** Converts a value read from a result to the Java type a column's setType asks for; binary values become a ByteArrayInputStream, as the program reads them. */
    public static Object convert(Object v, int sqlType) {
        if (v instanceof byte[]) {
            return new java.io.ByteArrayInputStream((byte[]) v);
        }
        if (!(v instanceof Number)) {
            return v;
        }
        switch (sqlType) {
            case Types.BIGINT: return ((Number) v).longValue();
            case Types.INTEGER: case Types.SMALLINT: return ((Number) v).intValue();
            case Types.DOUBLE: return ((Number) v).doubleValue();
            default: return v;
        }
    }
}
