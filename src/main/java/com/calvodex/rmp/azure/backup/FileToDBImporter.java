/*
 * Prepares to load dumped backup files into the two per-tenant Azure tables for current objects
 * and current relations. The constructor reads the field delimiter and hex prefix from the
 * platform query generator and creates one writer per table, named for the tenant id. It then
 * looks up each table's column names in metadata, ordered by column index, for later use.
 */
package com.calvodex.rmp.azure.backup;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.querygenerator.NoSqlWriterObject;
import com.calvodex.rmp.common.querygenerator.QueryGenerator;
import com.calvodex.rmp.common.querygenerator.QueryGeneratorFactory;
import com.calvodex.rmp.tables.AZURE_OBJ_CURRENT_DATA;
import com.calvodex.rmp.tables.AZURE_RELATIONS_CURRENT_DATA;

import java.util.List;

import org.json.JSONArray;

/**
 * Importing data from dumped files on Disk into DB
 */
public class FileToDBImporter {
    private final String delimiter;
    private final String hexPrepender;
    /**
     * Initialized before the constructor body runs, which is why the constructor can read the
     * delimiter and hex prefix from it.
     */
    private final QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
    private boolean isBatchEnabled;

    protected NoSqlWriterObject objectsCurrentInfoDumper;
    protected NoSqlWriterObject groupsInfoDumper;

    private JSONArray objectsCurrentInfoTableColumns;
    private JSONArray groupsInfoTableColumns;

    public FileToDBImporter(long domainId){
        /* Initializing delimiter and hexPrepender when creating object*/
        this.delimiter = queryGenerator.getFieldDelimiter();
        this.hexPrepender = queryGenerator.getHexPrepender();
        /* Creating dumper objects for the Azure_Obj_Current_Data and Azure_Relations_Current_data */
        objectsCurrentInfoDumper = new NoSqlWriterObject(AZURE_OBJ_CURRENT_DATA.getTableName(domainId));
        groupsInfoDumper = new NoSqlWriterObject(AZURE_RELATIONS_CURRENT_DATA.getTableName(domainId));

        fillColumns(domainId);
    }

    /* Retrieving and ordering the table columns based on the column index of each table */
    private void fillColumns(Long tenantId)
    {
        // Only lists that are still null are looked up, so a second call keeps lists already read.
        if(objectsCurrentInfoTableColumns == null)
        {
            objectsCurrentInfoTableColumns = getTableColumnsSortedByIndex(AZURE_OBJ_CURRENT_DATA.getTableName(tenantId));
        }
        if(groupsInfoTableColumns == null)
        {
            groupsInfoTableColumns = getTableColumnsSortedByIndex(AZURE_RELATIONS_CURRENT_DATA.getTableName(tenantId));
        }
    }

    /* Responsible for finding index associated with each column and ordering them for future retrieval */
    private JSONArray getTableColumnsSortedByIndex(String tableName) {
        try {
            TableDefinition tdef = MetaDataUtil.getTableDefinitionByName(tableName);
            if (tdef == null) {
                // An undefined table yields a null list rather than an empty one, as does any
                // exception below.
                return null;
            }
            JSONArray columns = new JSONArray();

            List cols = tdef.getColumnNames();

            for (Object col : cols) {
                // put(index, value) stores each name at its column index and pads gaps with null.
                // For columns with indices 1 and 2 the array becomes [null, first, second], so
                // lookups by column index need no offset.
                columns.put(tdef.getColumnIndex((String)col), col);
            }
            return columns;
        } catch (Exception e) {
            LogWriter.azure.severe(LogWriter.getStackTrace(e));
            return null;
        }
    }
}
