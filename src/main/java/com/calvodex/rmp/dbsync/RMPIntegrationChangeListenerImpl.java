/*
 * Fills in missing secret key values before an integration update, while the remove and post hooks
 * do nothing. preUpdate loads every ADSSecretKeys row, gives each row whose SECRET_VALUE is null a
 * random value, and stores the changed object in a single update. It returns true even when this
 * fails, so the update is never blocked.
 */
package com.calvodex.rmp.dbsync;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.integration.IntegrationChangeListener;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import java.security.SecureRandom;
import java.util.Iterator;

import org.apache.commons.lang3.RandomStringUtils;

public class RMPIntegrationChangeListenerImpl implements IntegrationChangeListener {

	public boolean preRemove() {
		return true;
	}

	public void postRemove() {
	}

	public boolean preUpdate() 
	{
		try {
				DataObject dataObj = CommonUtil.getPersistence().get("ADSSecretKeys", (Criteria)null);
				if ( dataObj.containsTable("ADSSecretKeys") ) //NO I18N
                {   
                	Iterator iterator = dataObj.getRows("ADSSecretKeys");//No I18N
                    while(iterator.hasNext())
                    {
                        Row row = (Row) iterator.next();
                        // generate a salt for keys that do not have one yet
                        if(row.get("SECRET_VALUE")==null){
                        // 50 letters and digits, with SecureRandom as the source of randomness.
                        String random = RandomStringUtils.random(50, 0, 0, true, true, null, new SecureRandom());
                        LogWriter.general.info("length of the reanodm " +random.length());
                        row.set("SECRET_VALUE", random.toString());
                        dataObj.updateRow(row);
                	}
                    }
                    // updateRow only marks rows inside the DataObject; this call writes them to
                    // the database.
                    CommonUtil.getPersistence().update(dataObj);
                }
			}
		
			catch (Exception e) {
				// The error is printed and swallowed, and preUpdate still returns true.
				e.printStackTrace();
				}
		return true;
	}

	public void postUpdate() {
	}

}
