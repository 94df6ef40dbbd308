/* Stand-in for the maker's product framework class com.calvodex.ads.fw.db.adapter.ADSPostgresDBAdapter: the
 * PostgreSQL adapter a product extends. The database server runs on its own; the adapter checks that it
 * answers. Only the members the program's subclass uses. */
package com.calvodex.ads.fw.db.adapter;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

public class ADSPostgresDBAdapter {
	/** The database settings (url, username, password, superuser_pass ...) the adapter was given. */
	protected Properties dbProps = new Properties();

	/** Throws when the server does not accept a connection with the given settings. */
	protected void startAndCheckDBServer(String connectionURL, String userName, String password, int port) throws IOException {
		try (Connection connection = DriverManager.getConnection(connectionURL, userName, password)) {
			if (!connection.isValid(10)) {
				throw new IOException("The database server at " + connectionURL + " does not answer");
			}
		} catch (java.sql.SQLException e) {
			throw new IOException("The database server at " + connectionURL + " (port " + port + ") is not reachable", e);
		}
	}
}
