/*
 * Drives a multi-step login and tracks failed logins. It loads the authentication factors set up
 * for the multi-factor service, groups them by execution order and caches them in a static
 * TreeMap. From that cache it builds a fresh per-login status map that callers keep, query and
 * advance with the factor helpers. It also keeps a per-login-name-and-domain bad-login count,
 * which sets a session captcha flag and decides the user's blocked state. Separate checks read
 * status rows from an account DataObject and throw LoginException with message keys.
 */
package com.calvodex.rmp.admin.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSAuthDO;
import com.calvodex.ads.fw.authentication.ADSAuthInterface;
import com.calvodex.ads.fw.captcha.CaptchaUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class RMPAuthenticatorUtil {
	
	 private static Logger out	=	Logger.getLogger("ADSLogger");
	 
	 /**
	  * Keys inside each factor's JSONObject in the status map: the authenticator list and whether
	  * that factor has been passed.
	  */
	 public final static String AUTHDO_LIST="AUTHDO_LIST";	
	 public final static String IS_AUTHENTICATED="IS_AUTHENTICATED";
	 /**
	  * Matched against AaaService.NAME to pick the PAM configuration rows that make up the
	  * multi-factor chain.
	  */
	 public final static String MULTI_FACTOR_SERVICE = "MULTI_FACTOR_AUTH";		
	 public final static Long FIRST_FACTOR_AUTH = 1L;
	 public final static Long SECOND_FACTOR_AUTH = 2L;
	 
	 /**
	  * Stays null until getAuthDOList finishes its queries without error. After that it is never
	  * reloaded, so later configuration changes are not seen by the running process.
	  */
	 private static TreeMap <Long,List<ADSAuthDO>> multiFactorAuthDOs=null;
	 private static  String domainDetailsVsAAALoginMappingParam = null;
	 /**
	  * Caches every lookup result, null ones included, so containsKey keeps a domain with no
	  * mapping from being fetched again.
	  */
	 private static  Map<String,String> domainDetailsVsAAALoginDomainMap = null;
	 public static final String ADS_AUTHENTICATION=CommonUtil.getApplicationDomainName();
	 static {
		 domainDetailsVsAAALoginDomainMap = new HashMap<String,String>();
		 if(CommonUtil.getProductParamValue("AAALOGIN_VS_DOMAINDETAILS_MAPPING_PARAM")!=null) {
			 domainDetailsVsAAALoginMappingParam = CommonUtil.getProductParamValue("AAALOGIN_VS_DOMAINDETAILS_MAPPING_PARAM");
		 } else {
			 domainDetailsVsAAALoginMappingParam = "DOMAIN_NAME";
		 }
	 }
	 
	 /**
	  * Returns the name itself for the application's own domain (case-insensitive) or when the
	  * tenant lookup gives exactly one entry. Otherwise it returns the cached or freshly fetched
	  * mapping. Any exception, including a null domainName, is logged and gives null.
	  */
	 public static String getAAAMappingDomainName(String domainName) {
		 String domainMapValue = null;
		 try {
			 // The tenant lookup runs only when the name differs from the application domain,
			 // because of the short-circuit.
			 if(domainName.equalsIgnoreCase(ADS_AUTHENTICATION) || TenantConfigurationServer.getO365AccountsDetailsbyO365Account(domainName, false).length() == 1) {
				 domainMapValue = domainName;
			 }
			 else {
				 if (domainDetailsVsAAALoginDomainMap.containsKey(domainName)) {
					 domainMapValue = domainDetailsVsAAALoginDomainMap.get(domainName);
				 } else {
			            // optString with a null default means a domain that lacks the mapping
			            // field maps to null rather than an empty string.
			            domainMapValue = ADSDomainHandler.getDomainDetails(domainName).optString(domainDetailsVsAAALoginMappingParam,(String) null);
			            domainDetailsVsAAALoginDomainMap.put(domainName, domainMapValue);
				 }
			 }
		 }catch(Exception e) {
			 out.log(Level.INFO,"",e);
		 }
		 return domainMapValue;
	 }
	 
	 /**
	  * Builds a new map on each call, with every configured factor marked not yet authenticated,
	  * so each login starts from the first factor. On error the map is returned as far as it was
	  * filled.
	  */
	 public static TreeMap<Long, JSONObject> getMultiFactorConfig () {
		 TreeMap<Long, JSONObject> multiFactorConfig = new TreeMap<Long, JSONObject>();
		 try {
			 TreeMap <Long,List<ADSAuthDO>> authDOs = getAuthDOList();
			 for(Long execOrder : authDOs.keySet()) {
				 JSONObject details = new JSONObject();
				 List<ADSAuthDO> authDo = authDOs.get(execOrder);
				 details.putOpt(AUTHDO_LIST, authDo);
				 details.put(IS_AUTHENTICATED, Boolean.FALSE);
				 multiFactorConfig.put(execOrder, details);
		     }
		 }catch(Exception e) {
			 out.log(Level.INFO,"Exception in getMultiFactorConfig",e);
		 }
		 return multiFactorConfig;
	 }
	 
	 
	 /**
	  * Synchronized so that concurrent first calls do not run the loading queries in parallel.
	  * Example: configuration rows (order 1, module A), (order 2, module B) and (order 2, module
	  * C) give {1:[A], 2:[B, C]}, so several modules can be alternatives at one step.
	  */
	 public static synchronized TreeMap <Long,List<ADSAuthDO>> getAuthDOList(){
		 TreeMap <Long,List<ADSAuthDO>> loadedAuthDOs = multiFactorAuthDOs;
		 if(loadedAuthDOs==null) {
			 loadedAuthDOs = new TreeMap<Long,List<ADSAuthDO>> ();
			 try {
				 Table aaaService	=	Table.getTable("AaaService");
			     Table pamConfTable	=	Table.getTable("AaaPamConf");
			     Table pamTable = Table.getTable("AaaPamModule");
			     Table pamOptionsTable = Table.getTable("AaaPamModuleOption");
			     SelectQuery pamConfQuery = new SelectQueryImpl(pamConfTable);
			     pamConfQuery.addSelectColumn(Column.getColumn(null, "*"));
			     pamConfQuery.addJoin(new Join(pamConfTable,aaaService,new String[] {"SERVICE_ID"},new String[]{"SERVICE_ID"},Join.INNER_JOIN));
			     Criteria serCri= new Criteria(Column.getColumn("AaaService", "NAME"), MULTI_FACTOR_SERVICE, QueryConstants.EQUAL);
			     pamConfQuery.setCriteria(serCri);
			     // Ascending EXECORDER gives the iteration order, though the TreeMap sorts the
			     // keys again anyway.
			     pamConfQuery.addSortColumn(new SortColumn(Column.getColumn("AaaPamConf", "EXECORDER"), true));
			     DataObject multiFactor = CommonUtil.getPersistence().get(pamConfQuery);
			     if(!multiFactor.isEmpty()) {
			    	 Iterator iterator = multiFactor.getRows(("AaaPamConf"));
					 // The detail query is built once; only its criteria are replaced for each
					 // configuration row.
					 SelectQuery pamDetailsQuery = new SelectQueryImpl(pamConfTable);
					 pamDetailsQuery.addSelectColumn(Column.getColumn(null, "*"));
					 pamDetailsQuery.addJoin(new Join(pamConfTable,pamTable,new String[] {"PAMMODULE_ID"},new String[]{"PAMMODULE_ID"},Join.INNER_JOIN));
					 pamDetailsQuery.addJoin(new Join(pamConfTable,pamOptionsTable,new String[] {"PAMMODULE_ID"},new String[]{"PAMMODULE_ID"},Join.INNER_JOIN));
					 pamDetailsQuery.addJoin(new Join(pamConfTable,aaaService,new String[] {"SERVICE_ID"},new String[]{"SERVICE_ID"},Join.INNER_JOIN));
				     while ( iterator.hasNext() ) {
				    	 Row pamConfRow = (Row) iterator.next();
				    	 Long pamModuleId = (Long) pamConfRow.get("PAMMODULE_ID");
				    	 // EXECORDER is read as an Integer and widened so it matches the Long keys
				    	 // used everywhere else.
				    	 Long execOrder =  ((Integer)pamConfRow.get("EXECORDER")).longValue();
					     Criteria criteria = new Criteria(Column.getColumn("AaaService", "NAME"), MULTI_FACTOR_SERVICE, QueryConstants.EQUAL);
					     criteria   = criteria.and (new Criteria( Column.getColumn("AaaPamModule", "PAMMODULE_ID"), pamModuleId,QueryConstants.EQUAL) );
					     pamDetailsQuery.setCriteria(criteria);
					     DataObject pamObj = CommonUtil.getPersistence().get(pamDetailsQuery);
					     List<ADSAuthDO> authDOList=new ArrayList<ADSAuthDO> ();
					     	// A later row with the same execution order adds to the existing list
					     	// instead of replacing it.
					     	if(loadedAuthDOs.containsKey(execOrder))
					     		authDOList = loadedAuthDOs.get(execOrder);
					     	authDOList.add(new ADSAuthDO(pamObj));
					     	loadedAuthDOs.put(execOrder,authDOList);
					     }
			         }
			     // Runs even when no configuration rows exist, so an empty result is cached. An
			     // exception skips this line, so the next call queries again.
			     multiFactorAuthDOs = loadedAuthDOs;
			 }catch(Exception e) {
				 out.log(Level.INFO, "Exception in getAuthDOList",e);
			 }
		}
		return loadedAuthDOs;
	}
	 
	 /**
	  * Reads the number after the first "~". For example, "factor~2~x" gives 2. Missing "~",
	  * non-numeric text or a null argument are caught and give null.
	  */
	 public static Long getCurrentAuthFactor(String authFactorException) {
		 try {
			 String factor[] = authFactorException.split("~");
			 Long currentAuthFactor = Long.valueOf (factor[1]);
			 return currentAuthFactor;
		 } catch(Exception e) {
			 out.log(Level.INFO,"Exception in getCurrentAuthFactor "+e.getMessage());
		 }
		return null;
	 }
	 
	 /**
	  * Flips the flag of one factor in place. An unknown factor makes factorDetails null; the
	  * resulting exception is logged and the map stays unchanged.
	  */
	 public static void setCurrentAuthFactorStatus(TreeMap<Long, JSONObject> mulitFactorStatus, Long currentFactor, Boolean status) {
		 try {
			 JSONObject factorDetails = mulitFactorStatus.get(currentFactor);
			 factorDetails.put(IS_AUTHENTICATED, status);
			 mulitFactorStatus.put(currentFactor, factorDetails);
		 } catch(Exception e) {
			 out.log(Level.INFO,"Exception in setCurrentAuthFactorStatus "+e.getMessage());
		 }
	 }
	 
	 /**
	  * TreeMap iteration is ascending, so this gives the lowest factor not yet passed. It gives
	  * null when all are passed or the map is empty, and also when a flag is missing, because
	  * getBoolean throws.
	  */
	 public static Long getCurrentAuthFactor(TreeMap<Long, JSONObject> mulitFactorStatus) {
		 try {
			 for(Long factorId : mulitFactorStatus.keySet()) {
				 JSONObject factorDetails = mulitFactorStatus.get(factorId);
				 if(!factorDetails.getBoolean(IS_AUTHENTICATED)) {
					 return factorId;
				 }
			 }
		 }catch(Exception e)
		 {
			 out.log(Level.INFO,"Exception in getCurrentAuthFactor "+e.getMessage());
		 }
		 return null;
	 }
	 
	 /**
	  * Looks only at the next higher factor, and returns null if that one is already
	  * authenticated. The class named by MULTI_FACTOR_AUTH_IMPL_CLASS is loaded on every call and
	  * narrows the factor's authenticators for this user. Example: with factors 1, 2 and 3 and
	  * current factor 1, if the class returns nothing for 2 and [X] for 3, then 2 is marked passed
	  * with an empty list and 3 is returned.
	  */
	 public static Long getNextFactorAuth ( TreeMap<Long, JSONObject> multiFactorStatus , Long currentAuthFactor , String userName , String domainName) {
		 try {
			 Map.Entry<Long, JSONObject>nextFactor = multiFactorStatus.higherEntry(currentAuthFactor);
			 if(nextFactor==null) {
				 return null;
			 } else {
				 JSONObject factorDetails = nextFactor.getValue();
				if(factorDetails.getBoolean(IS_AUTHENTICATED))
				  	return null;
				else {
					Long factorId = nextFactor.getKey();
					List <ADSAuthDO>authDOs = (List<ADSAuthDO>) factorDetails.get(AUTHDO_LIST);
					String className = CommonUtil.getProductParamValue("MULTI_FACTOR_AUTH_IMPL_CLASS"); 
			    	// newInstance needs a public no-argument constructor on the configured class;
			    	// failures reach the catch below.
			    	Class classToInvoke = Class.forName(className);
			    	ADSAuthInterface authInterface = (ADSAuthInterface) classToInvoke.newInstance();
			    	authDOs = authInterface.getAuthenticatorsList( factorId, authDOs, userName, domainName ) ;
			    	// A null list from the implementation fails here and ends up in the
			    	// IllegalStateException below.
			    	if(authDOs.size()>0) {
			    		factorDetails.putOpt(AUTHDO_LIST, authDOs);
			    		multiFactorStatus.put(factorId,factorDetails); 
			    		return factorId;
			    	}else {
			    		factorDetails.put(IS_AUTHENTICATED, true);
			    		factorDetails.putOpt(AUTHDO_LIST,new ArrayList<ADSAuthDO>());
			    		multiFactorStatus.put(factorId,factorDetails);
			    		// The recursion ends at the highest key, where higherEntry returns null.
			    		return getNextFactorAuth ( multiFactorStatus , factorId, userName, domainName );
			    	}
				}
			 }
		 }catch(Exception e) {
			 out.log(Level.INFO,"Exception in getNextFactorAuth "+e.getMessage());
			 // null means no further factor, so an error is thrown for the caller to refuse the login.
			 throw new IllegalStateException("Exception in getNextFactorAuth", e);
		 }
	 }
	 
	 /**
	  * First compares the rule case-insensitively with each authenticator's name, then falls back
	  * to the secondary-mode table. A null list or rule is caught and gives false.
	  */
	 public static boolean isValidAuthRule(List<ADSAuthDO> authDOs, String authRule)
	  {
	    try
	    {
	      for (int i = 0; i < authDOs.size(); i++) {
	        ADSAuthDO auth = authDOs.get(i);
	        if (authRule.equalsIgnoreCase(auth.getName()))
	          return true;
	      }
	      if (isValidSecondaryAuthRule(authRule)) {
	        return true;
	      }
	      return false;
	    }
	    catch (Exception e)
	    {
	      out.log(Level.INFO, "Exception in isValidAuthRule", e);
	    }return false;
	  }
	 /**
	  * True only for an enabled, non-primary mode whose name equals the rule exactly; any query
	  * error gives false.
	  */
	 public static boolean isValidSecondaryAuthRule(String authRule)
	  {
	    try
	    {
	      Criteria criteria = new Criteria(Column.getColumn("ADSTFAProviderModes", "ENABLED"), Boolean.valueOf(true), QueryConstants.EQUAL);
	      criteria = criteria.and(new Criteria(Column.getColumn("ADSTFAProviderModes", "IS_PRIMARY"), Boolean.valueOf(false), QueryConstants.EQUAL));
	      criteria = criteria.and(new Criteria(Column.getColumn("ADSTFAProviderModes", "MODE_NAME"), authRule, QueryConstants.EQUAL));
	      DataObject dobj = CommonUtil.getPersistence().get("ADSTFAProviderModes", criteria);
	      if (dobj.isEmpty()) {
	        return false;
	      }
	      return true;
	    }
	    catch (Exception e)
	    {
	      out.log(Level.INFO, "", e);
	    }return false;
	  }
    
    /**
     * A session marked EXCLUDE_CAPTCHA leaves both the counters and the flag untouched. With
     * captcha off, the flag is removed and counting goes on only if user blocking is enabled.
     */
    public static void updateLoginStatus( String loginName , String domainName , HttpServletRequest request ,String loginStatus) {
    	HttpSession session = request.getSession();
    	JSONObject logonCaptchaSettings = CaptchaUtil.getLogonCaptchaSettings();
    	String showCap = CaptchaUtil.getCaptchaParam("SHOW_LOGIN_CAPTCHA");
    	boolean isCapEnabled =  true;
    	try {
    	    String excludeCaptcha = (String)session.getAttribute("EXCLUDE_CAPTCHA");
		    boolean chkCaptcha = (excludeCaptcha != null && "true".equalsIgnoreCase(excludeCaptcha));
		    if(chkCaptcha) {
		      return;
		    }    		
	    	DataObject dObj = CommonUtil.getPersistence( ).get("ADSBlockUserConfig",(Criteria)null);
	    	JSONObject blockParams = JSONUtil.getTableFirstRowAsJSON( dObj , "ADSBlockUserConfig" );
	    	// Captcha counts as off when the parameter is missing or "false", or when the logon
	    	// captcha settings are disabled.
	    	if((showCap==null || showCap.equals("false"))|| !logonCaptchaSettings.getBoolean("IS_ENABLED")) {
	    		if(session.getAttribute("showCaptcha")!=null) 
	    			session.removeAttribute("showCaptcha");
	    		if(!blockParams.optBoolean("IS_ENABLED")){
	    			return;
	    		}
	    		isCapEnabled=false;
	    	}
	    	JSONObject userBadLoginStatus = getUserBadLoginStatus( loginName , domainName );
	    	if(loginStatus.equalsIgnoreCase("success")){
	    		
	    		// Success resets the count to 0 but keeps the last bad-login time. Because the
	    		// count is not 1, FIRST_BAD_LOGIN_TIME is left alone.
	    		if(userBadLoginStatus.length()!=0) 
	    			setUserBadLoginStatus( loginName, domainName, 0, (Timestamp)userBadLoginStatus.get("LAST_BAD_LOGIN_TIME"));
	    		
	    		if(isCapEnabled)
	    			session.setAttribute("showCaptcha", "false");
	    	}
	    	else {
	    		// Counting starts again at 1 unless one of the conditions below carries on the
	    		// stored count.
	    		int attempts = 1;
                String showCaptcha = null;
                if(isCapEnabled) {
                  showCaptcha = (String)session.getAttribute("showCaptcha");
                }
	    		
	    		Date date= new Date();
	    		Timestamp timeStamp = new Timestamp(date.getTime());
	    		//keep counting within the reset window, or always while user blocking is on
	    		if ((userBadLoginStatus.length()!=0 && timeStamp.getTime() < ((Timestamp)userBadLoginStatus.get("LAST_BAD_LOGIN_TIME")).getTime() + (logonCaptchaSettings.getInt("TIME_TO_RESET") * 60 * 1000 ) )||(userBadLoginStatus.length()!=0 && blockParams.optBoolean("IS_ENABLED")))
	    			attempts=userBadLoginStatus.getInt("BAD_LOGIN_COUNT") +1;
	    		// Writing 1 here also restarts FIRST_BAD_LOGIN_TIME, the start of the window that
	    		// isUserBlocked measures RESET_TIME from.
	    		setUserBadLoginStatus( loginName, domainName, attempts, timeStamp);
	    		
	    		if(isCapEnabled) {
		    		// Once set, "true" stays until a successful login sets "false", even if the
		    		// count later falls below MAX_INVALID_LOGIN.
		    		if(attempts>=logonCaptchaSettings.getInt("MAX_INVALID_LOGIN") || (showCaptcha!=null && showCaptcha.equals("true")))
		    		{
		    			session.setAttribute("showCaptcha", "true");
		    		}
		    		else {
		    			session.setAttribute("showCaptcha", "false");
		    		}
	    		}
	    	}
	    }catch(Exception e) {
	    	// Any failure, such as missing captcha or block settings, is only logged, so a login
	    	// is never refused from here.
	    	out.log(Level.INFO,"Exception while updating login status:: Captcha might not be configured");
	    }
    }    
    
    /**
     * Gives an empty object when there is no row or on error; callers test length() to tell the
     * two apart. The timestamp is stored as the raw Timestamp, so callers cast it back.
     */
    public static JSONObject getUserBadLoginStatus( String loginName , String domainName ) {
    	JSONObject loginData = new JSONObject();
    	String tableName = "ADSUsersBadLoginStatus";
    	try {
    		   Criteria criteria = new Criteria(Column.getColumn(tableName, "LOGIN_NAME") , loginName ,QueryConstants.EQUAL );
    	       criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME") , domainName ,QueryConstants.EQUAL ));
    	       DataObject statusDO  = CommonUtil.getPersistence().get(tableName, criteria);
    	       if(!statusDO.isEmpty()) {
    	            Row row = statusDO.getRow(tableName);
    	            loginData.put("BAD_LOGIN_COUNT" , row.get("BAD_LOGIN_COUNT"));
    	            loginData.put("LAST_BAD_LOGIN_TIME" , row.get("LAST_BAD_LOGIN_TIME"));
    	       }
    	}catch(Exception e) {
    		out.log(Level.INFO,"Exception while getting user bad login status");
    	}
    	return loginData;
    }
    
    /**
     * Inserts the row on the first failure and updates it afterwards, one row per login name and
     * domain. Errors are printed and not rethrown, so the login flow goes on.
     */
    private static void setUserBadLoginStatus( String loginName , String domainName , int attempts, Timestamp time) {
    	String tableName = "ADSUsersBadLoginStatus";
    	try {
    		Criteria criteria = new Criteria(Column.getColumn(tableName, "LOGIN_NAME") , loginName ,QueryConstants.EQUAL );
 	        criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME") , domainName ,QueryConstants.EQUAL ));
 	        DataObject statsDO = CommonUtil.getPersistence().get(tableName, criteria);
 	        
 	        if(statsDO.isEmpty()) {
 	        	Row row = new Row(tableName);
 	        	row.set("LOGIN_NAME", loginName);
 	        	row.set("DOMAIN_NAME", domainName);
 	        	row.set("BAD_LOGIN_COUNT",attempts);
 	        	row.set("LAST_BAD_LOGIN_TIME",time);
 	        	if (attempts==1)
 	        	{
 	        		row.set("FIRST_BAD_LOGIN_TIME",time);
 	        	}
 	        	DataObject dObj = CommonUtil.getPersistence().constructDataObject();
 	        	dObj.addRow(row);
 	        	CommonUtil.getPersistence().add(dObj);
 	        }else {
 	        	
 	        	Row row = statsDO.getFirstRow(tableName); 
 	        	row.set("BAD_LOGIN_COUNT",attempts);
 	        	row.set("LAST_BAD_LOGIN_TIME",time);
 	        	if (attempts==1)
 	        	{
 	        		row.set("FIRST_BAD_LOGIN_TIME",time);
 	        	}
 	        	statsDO.updateRow(row);
 	        	CommonUtil.getPersistence().update(statsDO);
 	        }
 	       
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Only applies when blocking is enabled; a missing row or any error gives false. Example: with
     * MAX_ATTEMPTS 5 and BLOCKING_DURATION 15, a fifth failure at 10:00 makes a check at 10:05 set
     * the status and return true. A check at 10:16 clears the count and status and returns false.
     */
    public static boolean isUserBlocked( String loginName , String domainName ) {
    	try {
    		DataObject dObj = CommonUtil.getPersistence( ).get("ADSBlockUserConfig",(Criteria)null);
	    	JSONObject blockParams = JSONUtil.getTableFirstRowAsJSON( dObj , "ADSBlockUserConfig");
	    	if(blockParams.has("IS_ENABLED") && blockParams.getBoolean("IS_ENABLED")) {
    		
    		String tableName = "ADSUsersBadLoginStatus";
    		Criteria criteria = new Criteria(Column.getColumn(tableName, "LOGIN_NAME") , loginName ,QueryConstants.EQUAL );
    		Criteria crit = criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME") , domainName ,QueryConstants.EQUAL ));
 	        DataObject statsDO = CommonUtil.getPersistence().get(tableName, crit);
 	        if(statsDO.isEmpty()) {
 	        	return false;
 	        }else {
 	        	JSONObject userStats = JSONUtil.getTableFirstRowAsJSON( statsDO , tableName );
 	        	Long curTime = System.currentTimeMillis();
 	        	// Durations are configured in minutes, and the blocking window runs from the
 	        	// latest failure.
 	        	Long blockTime = ((Timestamp)userStats.get("LAST_BAD_LOGIN_TIME")).getTime()+(blockParams.getLong("BLOCKING_DURATION")*60*1000);
 	        	// The reset window runs from the first failure of the current streak instead.
 	        	Long resetTime = ((Timestamp)userStats.get("FIRST_BAD_LOGIN_TIME")).getTime()+(blockParams.getLong("RESET_TIME")*60*1000);
 	        	Long bStatus = userStats.getLong("BLOCKING_STATUS");
 	        	Long maxAtt = blockParams.getLong("MAX_ATTEMPTS");
 	        	int curAtt = userStats.getInt("BAD_LOGIN_COUNT");
 	        	
 	        	if(bStatus.longValue() == 1) {
 	        		// The block lifts on the first check after it expires, and this resets the
 	        		// count so the user gets a full set of attempts again.
 	        		if(curTime > blockTime) {
 	        				Row row = statsDO.getFirstRow(tableName);
 	        				row.set("BAD_LOGIN_COUNT",0);
 	        				row.set("BLOCKING_STATUS",0);
 	        				statsDO.updateRow(row);
 	        				CommonUtil.getPersistence().update(statsDO);
 	        			return false;
 	        		}else {
 	        			return true;
 	        		}
 	        	}else {
 	        		// Counts that reached the limit long ago, with the blocking window already
 	        		// passed, do not block; they fall through to the reset check.
 	        		if(curAtt>=maxAtt && curTime < blockTime) {
 	        				Row row = statsDO.getFirstRow(tableName);
         					row.set("BLOCKING_STATUS",1);
         					statsDO.updateRow(row);
         					CommonUtil.getPersistence().update(statsDO);
         				return true;
         		}
 	        	else {
 	        		// Zeroes a stale count once RESET_TIME has elapsed since the first failure;
 	        		// the method then reaches the final return false.
 	        		if(resetTime < curTime) {
 	        				Row row = statsDO.getFirstRow(tableName);
         					row.set("BAD_LOGIN_COUNT",0);
         					statsDO.updateRow(row);
         					CommonUtil.getPersistence().update(statsDO);
 	        			}else {
 	        				return false;
 	        			}
             	}
             }
           }
	    }else {
	    	return false;
	   	}
    	}catch(Exception e) {
    		out.log(Level.INFO,"Exception while checking block status: ",e);
    	}
    	return false;
    }
    
    /**
     * Clears the count and block status of the built-in "admin" login in the application domain. A
     * missing row is a no-op, and any failure is wrapped in a checked Exception.
     */
    public static void unblockAdminAccount() throws Exception {
    	try {
    		String loginName = "admin";
    		String domainName = ADS_AUTHENTICATION ;
    		String tableName = "ADSUsersBadLoginStatus";
    		Criteria criteria = new Criteria(Column.getColumn(tableName, "LOGIN_NAME") , loginName ,QueryConstants.EQUAL );
 	        criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME") , domainName ,QueryConstants.EQUAL ));
 	        DataObject statsDO = CommonUtil.getPersistence().get(tableName, criteria);
 	        
 	        if(!statsDO.isEmpty()) {
 	        	Row row = statsDO.getFirstRow(tableName); 
 	        	row.set("BAD_LOGIN_COUNT",0);
 	        	row.set("BLOCKING_STATUS",0);
 	        	statsDO.updateRow(row);
 	        	CommonUtil.getPersistence().update(statsDO);
 	        }
    	}catch(Exception e) {
    		throw new Exception(e);
    	}
    }
    
    
/**
 * Checks in this order: the DataObject exists, the required tables are present, the user is not
 * disabled, the account is not deactivated or locked, and the password algorithm is supported. The
 * first failure throws a LoginException carrying a message key. Only a DataAccessException is
 * converted; other exceptions propagate.
 */
public static boolean isValidAccount(DataObject accountDO) throws LoginException {
        
        try {
            if(accountDO==null){
               throw new LoginException("ads.login.authentication_error_account_DO_fetched_is_null");
            } else if(!accountDO.containsTable("AaaAccount")){
               
               throw new LoginException("ads.login.authentication_error_no_such_account_configured_for_the_user");
            } else if(!accountDO.containsTable("AaaUserStatus")){
                
                throw new LoginException("ads.login.authentication_error_no_such_user_is_configured");
            }else if(!accountDO.containsTable("AaaAccountStatus")){
                
                throw new LoginException("ads.login.authentication_error_no_such_accnt_configured");
            }   

            //Check for user status
            Row userStatusRow = accountDO.getRow("AaaUserStatus");
            String userStatus = (String)userStatusRow.get("STATUS");
           // The user status is compared case-insensitively, while the account status comparisons
           // below need an exact upper-case match.
           if ("DISABLED".equalsIgnoreCase(userStatus)){
               throw new LoginException("ads.login.authentication_error_user_is_disabled");
            }
            
        //Check for account status  
        Row accountStatusRow = accountDO.getFirstRow("AaaAccountStatus");
        String accountStatus = (String)accountStatusRow.get("STATUS");

        Row passwordStatusRow = accountDO.getFirstRow("AaaPasswordStatus");
        String passwordStatus = (String)passwordStatusRow.get("STATUS");
  
        if("DEACTIVATED".equals(accountStatus))
        {
            throw new LoginException("ads.login.authentication_error_user_acc_is_deactivated");
        }
        if("LOCKED".equals(accountStatus))
        {
            throw new LoginException("ads.login.authentication_error_user_acc_is_locked");
        }
    
        Row passwordRow=accountDO.getFirstRow("AaaPassword");
        String algorithm=(String)passwordRow.get("ALGORITHM");
        // Only the exact strings "MD5" and "bcrypt" are accepted, so differently cased names are
        // rejected.
        if(algorithm == null || (!algorithm.equals("MD5") && !algorithm.equals("bcrypt"))){
            throw new LoginException("ads.login.authentication_error_unknown_algorithm_only_MD5_and_bcrypt_is_supported");
        }
        } catch (DataAccessException e) {
            
            e.printStackTrace();
            throw new LoginException(e.getMessage());
        }
        return true;
    }
  /**
   * Repeats the user and account status checks of isValidAccount, without the table-presence and
   * algorithm checks. It returns false when nothing fails; any exception, including a missing row,
   * is logged and rethrown as a LoginException with the same message.
   */
  public static boolean isUserDisabled(DataObject dobj) throws LoginException//NO I18N
    {
        boolean result = false;
        Row userStatusRow = null;
        try
        {
            userStatusRow = dobj.getRow("AaaUserStatus");  //NO I18N 
            String userStatus = (String)userStatusRow.get("STATUS");  //NO I18N 
            if("DISABLED".equalsIgnoreCase(userStatus))
            {
                throw new LoginException("ads.login.authentication_error_user_is_disabled");
            }
            
            Row accountStatusRow = dobj.getFirstRow("AaaAccountStatus");//no i18n
            String accountStatus = (String)accountStatusRow.get("STATUS");//no i18n
			if("DEACTIVATED".equals(accountStatus)){
            	throw new LoginException("ads.login.authentication_error_user_acc_is_deactivated");
        	}
			if("LOCKED".equals(accountStatus)){   
				throw new LoginException("ads.login.authentication_error_user_acc_is_locked");
        	}     
        }
        catch(LoginException exp)
        {
            out.log(Level.INFO, "Error Occured in Getting UserStatus : " + exp.getMessage());
            throw new LoginException(exp.getMessage());
        }
        catch(Exception exp)
        {
            out.log(Level.INFO, "Error Occured in Getting UserStatus : " + exp.getMessage());
            throw new LoginException(exp.getMessage());
        }
        return result;
    }


	
}
