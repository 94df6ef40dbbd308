/* Stand-in for the maker's persistence framework class com.adventnet.db.persistence.metadata.ColumnDefinition: one column of a TableDefinition. Data types are the framework's names (BIGINT, INTEGER, BOOLEAN, CHAR / NCHAR, TIMESTAMP, DOUBLE, DECIMAL, BLOB). */
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition {
    private String columnName;
    private String description;
    private String dataType;
    private int maxLength = -1;
    private boolean nullable = true;
    private Object defaultValue;
    private UniqueValueGeneration uniqueValueGeneration;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public UniqueValueGeneration getUniqueValueGeneration() {
        return uniqueValueGeneration;
    }

    public void setUniqueValueGeneration(UniqueValueGeneration uniqueValueGeneration) {
        this.uniqueValueGeneration = uniqueValueGeneration;
    }

    /** The column as it stands in CREATE TABLE / ALTER TABLE ADD COLUMN. */
    public String toSQL() {
        String type = dataType == null ? "TEXT" : dataType.toUpperCase();
        switch (type) {
            case "BIGINT": type = uniqueValueGeneration != null ? "BIGSERIAL" : "BIGINT"; break;
            case "INTEGER": type = uniqueValueGeneration != null ? "SERIAL" : "INTEGER"; break;
            case "CHAR": case "NCHAR": case "SCHAR": case "VARCHAR":
                type = maxLength > 0 ? "VARCHAR(" + maxLength + ")" : "TEXT"; break;
            case "DOUBLE": case "FLOAT": type = "DOUBLE PRECISION"; break;
            case "DECIMAL": type = "NUMERIC"; break;
            case "BLOB": type = "BYTEA"; break;
            default: break;
        }
        StringBuilder sb = new StringBuilder(columnName).append(' ').append(type);
        if (defaultValue != null && uniqueValueGeneration == null) {
            sb.append(" DEFAULT ").append(defaultValue instanceof Number || defaultValue instanceof Boolean
                    ? defaultValue.toString() : "'" + defaultValue.toString().replace("'", "''") + "'");
        }
        if (!nullable) {
            sb.append(" NOT NULL");
        }
        return sb.toString();
    }
}
