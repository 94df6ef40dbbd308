/*
 * Holds one process-wide generator, chosen at the first call from the active database and reused
 * after that. getQueryGenerator is synchronized so that concurrent first calls build only one.
 */
package com.calvodex.rmp.common.querygenerator;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbmanager.dbchange.ChangeDBServer;

/**
 * Gives the query generator of the database server the product is configured for.
 */
public class QueryGeneratorFactory {

    private static final QueryGeneratorFactory INSTANCE = new QueryGeneratorFactory();
    private QueryGenerator queryGenerator;

    private QueryGeneratorFactory() {
    }

    public static QueryGeneratorFactory getInstance() {
        return INSTANCE;
    }

    public synchronized QueryGenerator getQueryGenerator() {
        if (queryGenerator == null) {
            String activeDB = "postgres";
            try {
                // If reading the active database throws, postgres stays and the standard generator
                // is used.
                activeDB = ChangeDBServer.getActiveDB();
            } catch (Exception e) {
                LogWriter.general.severe("QueryGeneratorFactory: could not read the active database, using postgres: " + e);
            }
            // Any value other than mssql, null included, gets the standard generator as an empty
            // anonymous subclass, because the base class is abstract.
            queryGenerator = "mssql".equals(activeDB) ? new MSSQLQueryGenerator() : new AbstractBaseQueryGenerator() { };
        }
        return queryGenerator;
    }
}
