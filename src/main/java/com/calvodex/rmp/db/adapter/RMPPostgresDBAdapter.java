/*
 * Extends the inherited PostgreSQL startup. When the adapter's properties have no "url" entry, it
 * reads the superuser password from the persistence parameters file and stores it in those
 * properties, then lets the base class start and check the server.
 */
package com.calvodex.rmp.db.adapter;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.db.adapter.ADSPostgresDBAdapter;
import com.calvodex.rmp.common.LogWriter;

import java.io.IOException;
import java.util.Properties;

public class RMPPostgresDBAdapter extends ADSPostgresDBAdapter
{

    @Override
    protected void startAndCheckDBServer(String connectionURL, String userName, String password, int port) throws IOException
    {
        // A failure reading the parameters file is only logged. The finally block still passes the
        // original arguments to the base startup.
        try
        {
            if(!this.dbProps.containsKey("url"))
            {
                Properties props = null;
                props = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
                if ((props != null) && (props.containsKey("superuser_pass")))
                {
                    this.dbProps.put("superuser_pass", props.getProperty("superuser_pass"));
                }
            }
        }
        catch (Exception e)
        {
            LogWriter.general.severe("Exception while getting superuser password"+  LogWriter.getStackTrace(e));
        }
        finally
        {
            super.startAndCheckDBServer(connectionURL, userName, password, port);
        }
    }
    

}
