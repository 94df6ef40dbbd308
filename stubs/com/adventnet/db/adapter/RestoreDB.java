/* Stand-in for the maker's framework's database restore tool (run from the product's bin folder while the product is
 * stopped): restores a backup of the program's database, the zip that a database backup writes (util.backupdb),
 * with the program's restore handler util.backupdb.PostgresRestoreHandler (the archive password is the one its
 * BackupPasswordProvider keeps), then, when it is given, the backup's Elasticsearch snapshot zip with
 * es.ESRestoreUtil. Usage: RestoreDB <database backup zip> [<Elasticsearch snapshot zip>] */
package com.adventnet.db.adapter;

import com.adventnet.mfw.ConsoleOut;
import com.calvodex.rmp.es.ESRestoreUtil;
import com.calvodex.rmp.util.backupdb.PostgresRestoreHandler;

import java.io.File;

public class RestoreDB {

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			ConsoleOut.println("Usage: RestoreDB <database backup zip> [<Elasticsearch snapshot zip>]");
			System.exit(1);
		}
		// the product home, as the program's start takes it: the parent of the bin folder it runs from
		String home = new File(System.getProperty("server.home", "..")).getCanonicalPath();
		for (String name : new String[] {"server.home", "server.dir"}) {
			System.setProperty(name, System.getProperty(name, home));
		}
		ConsoleOut.println("Restoring the database from " + args[0]);
		new PostgresRestoreHandler().restoreBackup(args[0], null);
		ConsoleOut.println("Database restored");
		if (args.length > 1) {
			ESRestoreUtil.restoreES(args[1]);
		}
		System.exit(0);
	}
}
