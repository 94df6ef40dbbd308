package com.calvodex.rmp.util;

import com.calvodex.rmp.admin.ProductConfiguration;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.licensing.ProductSubscriptionInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.json.JSONObject;

 /**
 * Session Manager to keep track of the sessions, the technicians owning them and the machine
 * and user name each session was created for.
 */
public class SessionListener implements HttpSessionListener 
{
	// Keeps track of Session Id to Session Object
	private static HashMap<String, HttpSession> sessionObjects = new HashMap<String, HttpSession>();
	
	// Keeps track of Technician id to Session id list, a technician can have 
	// more than one session
	private static HashMap<Long, ArrayList<String>> loginIdVsSessionId = new HashMap<Long, ArrayList<String>>();
	
	// holds the metadata like the machine ip from which the session is created for the Session id
	private static HashMap<String, HashMap<String, String>> sessionMetadata = new HashMap<String, HashMap<String, String>>();

	/**
	 * Called by the container for every new session. Failures are only logged, so this listener
	 * never aborts session creation.
	 */
	public void sessionCreated(HttpSessionEvent event) 
	{
		try
		{
			HttpSession session = event.getSession();
			setSessionBasicValues(session);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			LogWriter.general.severe("Error in SessionListener.sessionCreated"+ex);
		}
	}
	
	/**
	 * Registers the session by id and fills its licensing attributes. It is also called from
	 * updateLoginIdMapping when the container never reported the session. An exception is printed
	 * and swallowed, so later steps can be skipped partway through.
	 */
	public static void setSessionBasicValues(HttpSession session)
	{
		String sessionId = null;
		try
		{
			sessionId = session.getId();
			// The maps are plain HashMaps shared by all request threads. Every access therefore
			// holds the class lock, which is the same lock the static synchronized methods use.
			synchronized (SessionListener.class) {
				sessionObjects.put(sessionId, session);
			}
			session.getServletContext();
			LicenseUtil.setLicenseData();

			// Existing values are kept, so calling this again for a registered session does not
			// rebuild the notification or links.
			if(session.getAttribute("notification") == null)
			{
				JSONObject jsonNotif = LicenseUtil.getNotification();
				session.setAttribute("notification", jsonNotif.toString());
			}
			if(session.getAttribute("links") == null)
			{
				JSONObject jsonLinks = LicenseUtil.getLicensingLinks();
				session.setAttribute("links", jsonLinks.toString());
			}
			int subscriptionTypeInt = LicenseUtil.getSubscriptionType();
			// The type is stored as an Integer when integrated to ADMP and as a String otherwise.
			// Readers of "subscriptionType" must handle both forms.
			if(GeneralUtil.isRMPIntegratedToADMP())
			{
				session.setAttribute("subscriptionType", subscriptionTypeInt);
			}else{
				session.setAttribute("subscriptionType", Integer.toString(ProductSubscriptionInfo.subscriptionType));
			}

			session.setAttribute("isSet", true);

			ProductConfiguration productConfiguration = new ProductConfiguration();
			// The configured timeout is in minutes, so "30" gives 1800 seconds. A non-numeric
			// value throws and leaves the container default in place.
			session.setMaxInactiveInterval(60 * Integer.parseInt(productConfiguration.getSessionTimeout()));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	

	/**
	 * Drops the session from the id and metadata maps. Entries in loginIdVsSessionId are changed
	 * only by the login mapping methods.
	 */
	public void sessionDestroyed(HttpSessionEvent event) 
	{
		HttpSession session = event.getSession();
		String sessionId = session.getId();
		session.removeAttribute("notification");
		session.removeAttribute("links");
		session.removeAttribute("subscriptionType");
		session.removeAttribute("isSet");

		synchronized (SessionListener.class) {
		if ( sessionObjects.containsKey(sessionId) ) {
			sessionObjects.remove(sessionId);
		}
		
		if ( sessionMetadata.containsKey(sessionId) )
			sessionMetadata.remove(sessionId);
		}
	}
	
	/**
	 * Maps the Technician id to an User session.
	 * @param loginId
	 * @param session
	 */
	public static synchronized void updateLoginIdMapping(long loginId, HttpSession session)
	{
		try
		{
			String sessionId = session.getId();
			// getLoginIdMapping locks the same class monitor, which this thread already holds, so
			// the call re-enters without blocking.
			ArrayList <String> sessionIds = getLoginIdMapping(loginId);

			if ( sessionIds == null )
			{
				sessionIds = new ArrayList<String>();
				loginIdVsSessionId.put(Long.valueOf(loginId), sessionIds);
			}
			// The list is already in the map, so adding here updates the stored mapping.
			// Registering the same session twice keeps duplicate ids.
			sessionIds.add(sessionId);
			
			// session create was not called for this session, so set the basic values now
			if ( !sessionObjects.containsKey(sessionId))
			{
				LogWriter.general.severe("Session create not called for the following session may be browser cache issue");
				// setSessionBasicValues takes the class lock again, and this is reentrant because
				// this method already holds it.
				setSessionBasicValues(session);
			}
		}
		catch(Exception ex)
		{
			LogWriter.general.severe("Error in SessionListener.updateLoginIdMapping"+ex);
		}
	}
	
	
	/** Updates the machine ip and the login name stored for the session id, which are used to
	 * find a session matching a later request.
	 * @param sessionId
	 * @param request
	 * @param loginName
	 */
	public static synchronized void updateSessionMetadata(String sessionId, HttpServletRequest request, String loginName)
	{
		try
		{
			// hashmap to hold the metadata for the session Id
			HashMap metadata = sessionMetadata.get(sessionId);
			if ( metadata == null )
			{
				// no metadata yet for the session id
				metadata = new HashMap();
			}
				
			// the getRemoteAddress will return the gateway ip and the x-forwarded-for gives back the machine ip
			String ipAddress = request.getHeader("X-FORWARDED-FOR");      
			// Falls back to the direct peer address when no proxy header is present.
			if (ipAddress == null) {  
				ipAddress = request.getRemoteAddr();  
			}
			// Add machine ip and the user name to the metadata
			metadata.put("MACHINE", ipAddress);
			metadata.put("USER_NAME", loginName);
			LogWriter.general.severe("Updating metadata : "+metadata+" session id : "+sessionId);
			// update the hashmap back to sessionMetadata
			sessionMetadata.put(sessionId, metadata);
		}
		catch(Exception ex)
		{
			LogWriter.general.severe("Error while updating session metadata : ");
			ex.printStackTrace();
		}
	}
	
	/**
	 * This method goes through all the known sessions and matches them by machine ip and user name with the request.
	 * The first matched session that was logged in as a domain user is returned.
	 * 
	 * Sessions that throw on access are removed from the collections to free up memory.
	 * 
	 * @param request
	 * @return
	 */
	public static synchronized HttpSession getValidSession(HttpServletRequest request)
	{
		// Invalid ids are collected during the scan and removed in finally, so they are cleared
		// even when the scan ends with an exception.
		ArrayList<String> removeList = new ArrayList<String>();
		HttpSession retVal = null;
		try
		{		
			Iterator itr = loginIdVsSessionId.values().iterator();
			LogWriter.general.severe("Number of Session Objects : "+sessionObjects.size());
			while(itr.hasNext())
			{
				ArrayList sList  = (ArrayList)itr.next();
				Iterator sitr = sList.iterator();
				while(sitr.hasNext())
				{
					String sessionId = (String)sitr.next();
					// take the metadata for each session id to check whether the user name 
					// and machine ip is the same with the request
					HashMap<String, String> metadata = sessionMetadata.get(sessionId);
					if ( metadata != null ) 
					{
						if ( sessionObjects.containsKey(sessionId))
						{
							// the getRemoteAddress will return the gateway ip and the x-forwarded-for gives back the machine ip
							String ipAddress = request.getHeader("X-FORWARDED-FOR");      
							if (ipAddress == null) {  
								ipAddress = request.getRemoteAddr();  
							}
							String userName = "";
							if( request.getUserPrincipal() != null)
								userName = request.getUserPrincipal().getName();
							LogWriter.general.severe("Request username : "+userName+" Request IP : "+ipAddress);
							// if the machine ip and user name is matching then mark it as valid old session object
							if ( metadata.get("MACHINE").toString().equalsIgnoreCase(ipAddress) && metadata.get("USER_NAME").toString().equalsIgnoreCase(userName))
							{
								try
								{
									// if the session is invalid then it will throw exception 
									// so it is removed from the list
									HttpSession oldNewSession = sessionObjects.get(sessionId);
									// only a session carrying isDomainUser is returned
									if ( oldNewSession.getAttribute("isDomainUser") != null && retVal == null )
										retVal = oldNewSession;
								}
								catch(Exception ex)
								{
									removeList.add(sessionId);
								}
							}
						}
					}
					
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// remove sessions based on the remove list
			if ( removeList.size() > 0 )
				removeSessions(removeList);
		}
		return retVal;
	}
	
    /**
     * Removed the invalid sessions to free up the memory
     * @param sessionIds
     */
    private static synchronized void removeSessions(ArrayList<String> sessionIds)
    {
        try
        {
            LogWriter.general.severe("Going to remove the following sessions : "+sessionIds);
            for(String sessionId : sessionIds) {
                if ( sessionObjects.containsKey(sessionId))
                    sessionObjects.remove(sessionId);
                if ( sessionMetadata.containsKey(sessionId))
                    sessionMetadata.remove(sessionId);
            }
        }
        catch(Exception ex)
        {
            LogWriter.general.severe("Error in SessionListener.removeSessions"+ex);
        }
    }	

   
	/**
	 * Removes the Technician id to user session mapping.
	 * @param loginId
	 * @param sessionId
	 */
	public static synchronized void removeLoginIdMapping(long loginId, String sessionId)
	{
		try
		{
			ArrayList <String> sessionIds = getLoginIdMapping(loginId);
			if ( sessionIds != null && sessionIds.contains(sessionId))
			{
				sessionIds.remove(sessionId);
				// A session object is dropped only when its id was in this technician's list. The
				// metadata is removed in either case.
				sessionObjects.remove(sessionId);
			}
			// remove the metadata information for the session
			if ( sessionMetadata.containsKey(sessionId))
				sessionMetadata.remove(sessionId);

		}
		catch(Exception ex)
		{
			LogWriter.general.severe("Error in SessionListener.removeLoginIdMapping"+ex);
		}
	}

	/*
	 * Get All Session Ids of a technician.
	 */
	public static synchronized ArrayList<String> getLoginIdMapping(long loginId)
	{
		// The long is boxed to a Long, which matches the keys stored with Long.valueOf.
		if (loginIdVsSessionId.containsKey(loginId)) {
			return loginIdVsSessionId.get(loginId);
		}
		return null;

	}
	
	/**
	 * Removes the Technician id and session mapping.
	 * @param loginId
	 */
	public static synchronized void removeSessionIdMapping(long loginId)
	{
		if (loginIdVsSessionId.containsKey(loginId)) {
			loginIdVsSessionId.remove(Long.valueOf(loginId));
		}
	}

	/**
	 * Invalidates the Session Id.
	 * @param sessionId
	 */
	public static void invalidateSession(String sessionId) {

		HttpSession session = null;
		// Map entries are removed under the lock, but invalidate() runs after the lock is
		// released. The container's destroy callbacks, which lock again, therefore run without
		// this lock held. An unknown or already removed id gives null, so repeated calls do
		// nothing.
		synchronized (SessionListener.class) {
			session = sessionObjects.remove(sessionId);
			sessionMetadata.remove(sessionId);
		}
		if ( session != null ) {
			LogWriter.general.severe("Going to invalidate the session"+sessionId);
			session.invalidate();
		}

	}
	
	/**
	 * Invalidates the Session Id's.
	 */
	public static void invalidateSession(ArrayList<String> sessionIds){

		try {
			ArrayList<String> ids;
			synchronized (SessionListener.class) {
				// The loop runs over a copy taken under the lock, so other threads changing the
				// technician's list cannot disturb it.
				ids = new ArrayList<String>(sessionIds);
			}
			for(String sessionId : ids)
			{
				invalidateSession(sessionId);
			}
		}
		catch(Exception ex)
		{
			LogWriter.general.severe("Error in SessionListener.invalidateSession"+ex);
		}
	}
	
	/**
	 * Invalidate the technician sessions based on the technician id list.
	 * 
	 * @param loginIds
	 */
	public static void invalidateUserSessions(ArrayList<Long> loginIds)
	{
		for(Long loginId : loginIds)
		{
			invalidateUserSessions(loginId.longValue());
		}
	}

    
	/**
	 * Invalidate the technician sessions based on the technician id.
	 * @param loginId
	 */
	public static void invalidateUserSessions(long loginId) 
	{
		try {
			ArrayList<String> sessionIds = getLoginIdMapping(loginId);
			if ( sessionIds != null )
			{
				LogWriter.general.severe("InvalidateUserSessions started for the user"+loginId);
				invalidateSession(sessionIds);
			}
			// The technician's entry is removed after invalidation, and also when it had no
			// sessions.
			removeSessionIdMapping(loginId);
		}
		catch(Exception ex)
		{
			LogWriter.general.severe("Error in SessionListener.invalidateUserSessions"+ex);
		}
	}
}
