package com.calvodex.rmp.common.querygenerator;

/**
 * Names the table whose rows a dump file holds, for loading it with the query generator.
 */
public class NoSqlWriterObject {

    private final String tableName;

    /**
     * The name is kept as given; null is not checked.
     */
    public NoSqlWriterObject(String tableName) {
        this.tableName = tableName;
    }
}
