/*
 * Keeps one process-wide registry mapping tenant IDs to AzureTenant objects, created lazily on the
 * first call to getCollectionManager. registerAllAzureTenants fills it from the
 * AzureTenantConfiguration table, and the register and unregister methods add or drop single
 * tenants later. getAzureTenant returns null for any ID not registered.
 */
package com.calvodex.rmp.azure;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AzureAccountManager
{
  /**
   * Volatile so that a thread seeing a non-null reference also sees the fully built object.
   */
  private static volatile AzureAccountManager instance = null;
  private Map<Long, AzureTenant> azureAccountHash = null;
  
  public static AzureAccountManager getCollectionManager()
  {
    // The null check is repeated inside the lock, so concurrent first calls share one instance.
    if (instance == null) {
      synchronized (AzureAccountManager.class)
      {
        if (instance == null) {
          instance = new AzureAccountManager();
        }
      }
    }
    return instance;
  }
  
  private AzureAccountManager()
  {
    LogWriter.azure.info("API called: AzureAccountManager.SPAccountManager()");
    // A concurrent map lets tenants be registered, removed and read from different threads.
    this.azureAccountHash = new ConcurrentHashMap();
  }
  
  public AzureTenant getAzureTenant(Long accountId)
  {
    return this.azureAccountHash.get(accountId);
  }
  
  public void registerAzureTenant(long accountId)
  {
    LogWriter.azure.info("API called: AzureAccountManager.registerSPTenant(" + accountId + ")");
    // An existing tenant is kept rather than replaced, so registering the same ID twice leaves its
    // current AzureTenant in place.
    if (!this.azureAccountHash.containsKey(Long.valueOf(accountId))) {
      this.azureAccountHash.put(Long.valueOf(accountId), new AzureTenant(accountId));
    }
  }
  
  public void unRegisterAzureTenant(long accountId)
  {
    LogWriter.azure.info("API called: AzureAccountManager.unRegisterSPTenant(" + accountId + ")");
    if (this.azureAccountHash.containsKey(Long.valueOf(accountId))) {
      this.azureAccountHash.remove(Long.valueOf(accountId));
    }
  }
  
  public static void registerAllAzureTenants()
  {
    try
    {
      // Reads all rows with no criteria and registers each TENANT_ID; an exception stops the loop
      // but keeps the tenants already added.
      DataObject dataObject = CommonUtil.getPersistenceLite().get("AzureTenantConfiguration", (Criteria)null);
      Iterator rowIterator = dataObject.getRows("AzureTenantConfiguration");
      if (rowIterator != null) {
        while (rowIterator.hasNext())
        {
          Row row = (Row)rowIterator.next();
          getCollectionManager().registerAzureTenant(((Long)row.get("TENANT_ID")).longValue());
        }
      }
    }
    catch (Exception e)
    {
      LogWriter.azure.severe("Exception in AzureAccountManager.registerAllSPTenants(): " + LogWriter.getStackTrace(e));
    }
  }
}
