/*
 * Static entry points that add, update, delete and refresh repositories from a JSON request
 * carrying at least an integer repositoryType. Each method passes the work to RepositoryUtil and
 * returns its JSON result with the xmlAttributes entry removed. Add and update first write that
 * entry to config XML. Update and delete then record an audit entry, and add registers the new
 * repository with RepositoryCollectionManager. Every exception is caught and logged, so callers
 * always get a JSONObject back, which is empty when the failure came before RepositoryUtil
 * returned.
 */
package com.calvodex.rmp.respository;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.util.logging.Logger;

import org.json.JSONObject;

public class RepositoryServer
{
  private static Logger logger = LogWriter.general;

  public static JSONObject addRepository(JSONObject hashMap)
  {
    JSONObject hashtable = new JSONObject();
    try
    {
      int repositoryType = hashMap.getInt("repositoryType");
      hashtable = RepositoryUtil.addRepository(repositoryType, hashMap);

      // fails the add when the request carries no name
      hashMap.get("name").toString();
      // Reached only when the request has a name. Otherwise the catch skips the config XML and
      // registration steps, but still returns the result RepositoryUtil already produced.
      RepositoryUtil.addConfigXML( hashtable.optJSONObject("xmlAttributes"));
      hashtable.remove("xmlAttributes");
      registerRepository(hashtable);
    }
    catch(Exception ex)
    {
      logger.severe("Exception in RepositoryServer.addRepository : " + LogWriter.getStackTrace(ex));
    }
    return hashtable;
  }

  public static JSONObject updateRepository(JSONObject hashMap)
  {
    JSONObject hashtable = new JSONObject();
    try
    {
      int repositoryType = hashMap.getInt("repositoryType");
      // Read before the update, so a request without a name fails before any change is made.
      String name = hashMap.get("name").toString();
      hashtable = RepositoryUtil.updateRepository(repositoryType, hashMap);

      RepositoryUtil.updateConfigXML(hashtable.optJSONObject("xmlAttributes"));
      hashtable.remove("xmlAttributes");
      addAuditEntry(51,name,hashtable);
    }
    catch(Exception ex)
    {
      logger.severe("Exception in RepositoryServer.updateRepository : " + LogWriter.getStackTrace(ex));
    }
    return hashtable;
  }

  public static JSONObject deleteRepository(JSONObject hashMap)
  {
    JSONObject hashtable = new JSONObject();
    try
    {
      int repositoryType = hashMap.getInt("repositoryType");
      String name = hashMap.get("name").toString();
      hashtable = RepositoryUtil.deleteRepository(repositoryType, hashMap);
      addAuditEntry(54,name,hashtable);
    }
    catch(Exception ex)
    {
      logger.severe("Exception in RepositoryServer.deleteRepository : " + LogWriter.getStackTrace(ex));
    }
    return hashtable;
  }

  public static JSONObject refreshRepository(JSONObject hashMap)
  {
    JSONObject hashtable = new JSONObject();
    try
    {
      int repositoryType = hashMap.getInt("repositoryType");
      // Called with the same request before the refresh. If it throws, the refresh is skipped and
      // an empty object is returned.
      ESClusterDetails.getConfiguredNodes(hashMap, true);
      hashtable = RepositoryUtil.refreshRepository(repositoryType, hashMap);
      hashtable.remove("xmlAttributes");
    }
    catch(Exception ex)
    {
      logger.severe("Exception in RepositoryServer.refreshRepository : " + LogWriter.getStackTrace(ex));
    }
    return hashtable;
  }

  /**
   * Expects result to hold a boolean status and a normalParams object. If either is missing, the
   * JSON lookup throws, the catch logs it, and no audit entry is written. The technician recorded
   * is the logged-in user's login name.
   */
  public static void addAuditEntry(int activityTypeId,String activityObject,JSONObject result)
  {
    try
    {
      JSONObject hashtable = new JSONObject();
      hashtable.put("TEHNICIAN_NAME", AuthUtil.getUserCredential().getLoginName());
      hashtable.put("MODULE_ID", RMPAuditHandler.ADMIN);
      hashtable.put("CATEGORY_ID", RMPAuditHandler.RMP_SETTINGS);
      hashtable.put("ACTIVITY_TYPE_ID", activityTypeId);
      hashtable.put("ACTIVITY_OBJECT", activityObject);
      hashtable.put("STATUS",result.getBoolean("status") ? "Success" : "Failed");
      JSONObject auditParams = new JSONObject();
      auditParams.put("NORMAL", result.getJSONObject("normalParams"));
      hashtable.put("AUDIT_PARAMS", auditParams);
      RMPAuditHandler.fillAuditDetails(hashtable, false);

    }
    catch(Exception ex)
    {
      logger.severe("Exception in RepositoryServer.addAuditEntry : " + LogWriter.getStackTrace(ex));
    }
  }

  /**
   * Registers only when the result carries repositoryId. metaRepositoryId falls back to that id,
   * so a result of {repositoryId: 5} registers as (5, 5).
   */
  private static void registerRepository(JSONObject displayParams)
  {
    try
    {
      if(displayParams.has("repositoryId"))
      {
        Long repositoryId = displayParams.getLong("repositoryId");
        Long metaRepositoryId = displayParams.optLong("metaRepositoryId",repositoryId);
        RepositoryCollectionManager.getCollectionManager().registerRepository(repositoryId, metaRepositoryId);
      }
    }
    catch(Exception ex)
    {
      logger.severe("Exception in RepositoryServer.registerRepository : " + LogWriter.getStackTrace(ex));
    }
  }
}
