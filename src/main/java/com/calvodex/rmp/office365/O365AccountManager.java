/*
 * Keeps one process-wide registry that maps account ids to O365Account objects, created lazily
 * through getCollectionManager. Accounts enter the registry one at a time through
 * registerO365Account or in bulk through registerAll. Lookups return the shared object, so every
 * caller for an id uses the same locks and collector lists. The static fillAuditDetails overloads
 * fill in a default module and null parameters, then build an audit record for the logged-in user
 * and pass it to RMPAuditHandler.
 */
package com.calvodex.rmp.office365;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class O365AccountManager
{

	/**
	 * Returns the live map rather than a copy, so callers' changes affect the registry directly.
	 */
	public ConcurrentHashMap<Long,O365Account> getO365AccountHash()
	{
		return o365AccountHash;
	}

	private static O365AccountManager instance = null;
	private O365AccountManager()
	{
		LogWriter.office365.info("API called: O365AccountManager.O365AccountManager()");
		this.o365AccountHash=new ConcurrentHashMap<Long,O365Account>();	
	
	}

	private ConcurrentHashMap<Long,O365Account> o365AccountHash=null;

	/**
	 * Double-checked creation: the class monitor is taken only while no instance exists, and the
	 * inner check stops two racing threads from both constructing one.
	 */
	public static O365AccountManager getCollectionManager()
	{
		if( instance == null ) 
		{
			synchronized(O365AccountManager.class) 
			{
				if(instance == null) 
				{

					instance = new O365AccountManager( );
				}
			}
		}

		return( instance );
	}

	/**
	 * Returns null for an id that was never registered.
	 */
	public O365Account getO365tAccountObject(Long accountId)
	{
		LogWriter.office365.info("API called: O365AccountManager.getO365tAccountObject("+accountId+")");
		O365Account observed=this.o365AccountHash.get(accountId);
		return(observed);
	}

	public void registerO365Account( long accountId) throws Exception
	{
		LogWriter.office365.info("API called: O365AccountManager.registerO365Account("+accountId+")");

		// Creates an account object only when the id is absent, so an existing object keeps its
		// locks and registered collectors.
		if( !this.o365AccountHash.containsKey(accountId) ) 
		{			
			O365Account account=new O365Account( accountId);
			this.o365AccountHash.put(accountId,account); 
		}
	}
	
	/**
	 * Reports true as soon as any account's main lock is held by some thread. Since the map is
	 * concurrent, accounts added or removed during the scan may or may not be seen.
	 */
	public boolean isEnumerationRunning()
	{
		Set<Map.Entry<Long,O365Account>> set=o365AccountHash.entrySet();
		Iterator<Map.Entry<Long,O365Account>> iterator = set.iterator();
		while( iterator.hasNext() )
		{
			Map.Entry<Long,O365Account> me = iterator.next();
			O365Account o365Account=me.getValue();
			if(o365Account.lock.isLocked())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies every entry into the registry, replacing any existing object with the same id. Keys
	 * must be Long and values O365Account, or the casts throw ClassCastException.
	 */
	public void registerAll(HashMap o365AccountHash) throws Exception
	{
		LogWriter.office365.info("API called: BackupCollectionManager.registerAll()");

		Iterator keySetIterator= o365AccountHash.keySet().iterator();

		while( keySetIterator.hasNext() )
		{
			Long accountId = (Long) keySetIterator.next();
			O365Account backup = (O365Account) o365AccountHash.get( accountId );
			this.o365AccountHash.put(accountId, backup);
		}
	}
	
	public static long fillAuditDetails(long categoryId, String subCategory, int action, String message)
	{
		return fillAuditDetails(categoryId, subCategory, action, message, null, RMPAuditHandler.OFFICE_365);
	}
	
	public static long fillAuditDetails(long categoryId, String subCategory, int action, String message, long moduleId)
	{
		return fillAuditDetails(categoryId, subCategory, action, message, null, moduleId);
	}
	
	public static long fillAuditDetails(long categoryID, String subCategory, int action, String message, JSONObject auditParams)
	{
		return fillAuditDetails(categoryID, subCategory, action, message, auditParams, RMPAuditHandler.OFFICE_365);
	}
	
	/**
	 * Returns 0 without auditing when no credential is bound to the current context, and also
	 * returns 0 if any step throws. Otherwise it returns what RMPAuditHandler.fillAuditDetails
	 * returns.
	 */
	public static long fillAuditDetails(long categoryID, String subCategory, int action, String message, JSONObject auditParams, long moduleId)
	{
		try
		{
			JSONObject jsonObject = new JSONObject();
			Credential credential = AuthUtil.getUserCredential();

			if (credential == null)
			{
				return 0;
			}

			jsonObject.put("LOGIN_ID", credential.getLoginId());
			jsonObject.put("MODULE_ID", moduleId);
			jsonObject.put("CATEGORY_ID", categoryID);
			jsonObject.put("ACTIVITY_OBJECT", subCategory);

			jsonObject.put("ACTIVITY_TYPE_ID", action);
			jsonObject.put("STATUS", message);

			if (auditParams != null)
			{
				// Extra parameters are nested under "NORMAL" inside "AUDIT_PARAMS". The key is
				// omitted entirely when auditParams is null.
				jsonObject.put("AUDIT_PARAMS", new JSONObject().put("NORMAL", auditParams));
			}

			return RMPAuditHandler.fillAuditDetails(jsonObject, false);	// No I18n
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return 0;
	}
	

}
