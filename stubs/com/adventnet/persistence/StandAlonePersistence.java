/* Stand-in for the maker's persistence framework class com.adventnet.persistence.StandAlonePersistence: brings the persistence layer up outside the server (the database is created and its schema applied when missing) for tools that work on the data. */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.SQLException;

public class StandAlonePersistence {
    public void startServer() throws SQLException {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            c.isValid(5);
        }
    }

    /** The PostgreSQL server runs on its own; nothing was started here to stop. */
    public void stopDB() {
    }
}
