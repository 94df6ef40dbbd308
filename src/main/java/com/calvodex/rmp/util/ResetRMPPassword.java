/*
 * Command-line tool that starts the persistence layer on its own, resets the admin account's
 * password through AuthUtil, marks the IS_DEFAULT_PASSWORD system parameter as set, then stops the
 * database and ends the JVM.
 */
package com.calvodex.rmp.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.StandAlonePersistence;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.PrintWriter;

public class ResetRMPPassword {
	
	public static void main(String s[]) throws Exception {
		PrintWriter out = new PrintWriter(System.out, true);
		StandAlonePersistence standAlonePersistence  = new StandAlonePersistence();
		try {
			standAlonePersistence.startServer();
			AuthUtil.changePasswordForUser("admin", "System", null, "admin", "RecoveryManager Plus Authentication");
			UpdateQuery updateQuery = new UpdateQueryImpl("SystemParams");
			// 0 is the equality comparator
			Criteria criteria = new Criteria(new Column("SystemParams", "PARAM_NAME"), "IS_DEFAULT_PASSWORD", QueryConstants.EQUAL); 
			updateQuery.setCriteria(criteria);
			// The flag is stored as the text "true" in every SystemParams row whose PARAM_NAME is
			// IS_DEFAULT_PASSWORD.
			updateQuery.setUpdateColumn("PARAM_VALUE", true+"");
			CommonUtil.getPersistence().update(updateQuery);
		} catch(Exception e) {
			out.println("Password not Changed." + e);
			// On failure the exception is wrapped and rethrown; the finally block still stops the
			// database, and the success message and exit are skipped.
			throw  new Exception(e);
		}finally {
			try {
				standAlonePersistence.stopDB();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		 out.println("Password Changed to 'admin'");
		 System.exit(0);
	}		
		
}
