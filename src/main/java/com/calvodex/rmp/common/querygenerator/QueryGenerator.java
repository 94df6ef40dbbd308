package com.calvodex.rmp.common.querygenerator;

import java.util.List;

/**
 * SQL and bulk-load details that differ between the database servers the product runs on.
 */
public interface QueryGenerator {

    /**
     * Loads a dumped file into a table; true when the load ran.
     */
    Boolean loadDataQuery(String targetTableName, String columnOrder, String filePath, String fieldTerminator, String encloseChar, String escapeChar);

    /**
     * Runs a bulk-load command; true when it ran.
     */
    Boolean dumpData(String command);

    /** The separator between the fields of a dumped row. */
    String getFieldDelimiter();

    /** What precedes a hex-encoded binary value in a dumped row. */
    String getHexPrepender();

    /** The encoding of the dumped files. */
    String getFileEncoding();

    /** A value made safe to stand as one field of a dumped row. */
    String escapeImportString(String importString);

    /** A boolean as the dumped row writes it. */
    String getBooleanValue(Boolean value);

    /**
     * The statement that copies the given columns from the temp table into the target table for
     * the rows that match primaryColCondition (and the optional extra condition).
     */
    String getUpdateQuery(String targetTableName, String tempTableName, List<String> columns, String primaryColCondition, String condition);
}
