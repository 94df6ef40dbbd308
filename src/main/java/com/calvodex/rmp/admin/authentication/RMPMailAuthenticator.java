package com.calvodex.rmp.admin.authentication;

import com.adventnet.authentication.UserPrincipal;
import com.adventnet.authentication.callback.DomainCallback;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSAuthDO;
import com.calvodex.ads.fw.authentication.ADSAuthInterface;
import com.calvodex.ads.fw.authentication.twofactor.impl.ADSMailAuthenticator;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FormatUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

public class RMPMailAuthenticator extends ADSMailAuthenticator
{
	private static Logger out=Logger.getLogger("ADSLogger");

	/**
	 * This method performs the login functionality and obtains the loginName from the callBackHandler.
	 *
	 * @return   boolean
	 * @exception   LoginException
	 */
	public  boolean login() throws LoginException
	{
		try
		{
			if (callbackHandler == null)
			{
				throw new LoginException ("No callbackHandler specified");
			}

			Callback[] callbacks = new Callback[5];       

			callbacks[0] = new NameCallback("Login name : ","loginname");
			callbacks[1] = new PasswordCallback ("Password : ",false);
			callbacks[2] = new ServiceCallback();
			callbacks[3] = new ServletCallback();
			callbacks[4] = new DomainCallback();

			try
			{
				callbackHandler.handle (callbacks);

				loginName = ((NameCallback)callbacks[0]).getName();
				password = new String((((PasswordCallback)callbacks[1]).getPassword()));

				serviceName = ((ServiceCallback)callbacks[2]).getServiceName();
				request = ((ServletCallback)callbacks[3]).getHttpServletRequest();
				domainName = ((DomainCallback)callbacks[4]).getDomainName();
				out.log(Level.FINE, "domainName :: [{0}]", domainName);

				serverHostName = (request==null ? AuthUtil.getLocalHostName() : request.getServerName());
				hostName = (request==null? serverHostName : request.getRemoteHost());

				out.log(Level.FINEST,"loginName obtained via callbacks are : {0}",loginName);

			}
			catch (Exception e)
			{
				out.log(Level.SEVERE,"Error occured while handling callbacks: ",e);
				throw new LoginException ("Error occured while handling callbacks");
			}

			
			session = request.getSession();
			/**
			 * if session objects are available it can be used for future validations.
			 */
			if(session.getAttribute("MULTI_FACTOR_LOGIN_NAME")!=null || session.getAttribute("MULTI_FACTOR_DOMAIN_NAME")!=null)
			{
				final String authLoginName = (String) session.getAttribute("MULTI_FACTOR_LOGIN_NAME");
				final String authDomainName = (String) session.getAttribute("MULTI_FACTOR_DOMAIN_NAME");

				if(!loginName.equalsIgnoreCase(authLoginName) || (!domainName.equalsIgnoreCase(authDomainName)))
				{
					loginName=authLoginName;
					domainName = authDomainName;
					session.invalidate();
					throw new LoginException("ads.login.session_attrib_differs_exception");
				}
			}

			
			authRule = request.getParameter("AUTHRULE_NAME");
			Class classToInvoke = Class.forName (className);
			ADSAuthInterface authInterface =(ADSAuthInterface) classToInvoke.newInstance();

			boolean isValidUser=false;

			/**
			 * check for valid user in the domain selected.
			 */
			if(loginName!=null && domainName!=null && (session.getAttribute("IS_VALID_USER")==null || (!(Boolean) session.getAttribute("IS_VALID_USER"))
					|| !loginName.equalsIgnoreCase((String) session.getAttribute("IS_VALID_USER_LOGIN_NAME"))
					|| !domainName.equalsIgnoreCase((String) session.getAttribute("IS_VALID_USER_DOMAIN_NAME"))))
			{
				isValidUser = authInterface.isValidUser(loginName,RMPAuthenticatorUtil.getAAAMappingDomainName(domainName));
				if(!isValidUser)
				{
					throw new LoginException("ads.login.invalid_user_exception");
				}
				else
				{
					session.setAttribute("IS_VALID_USER",true);
					session.setAttribute("IS_VALID_USER_LOGIN_NAME",loginName);
					session.setAttribute("IS_VALID_USER_DOMAIN_NAME",domainName);
				}
			}

			TreeMap<Long, JSONObject> multiFactorAuth=null;

			/**
             * if session param not available fetch it from database and add it into session.
             */
            if(session.getAttribute("MULTI_FACTOR_AUTH")==null)
            {
            	multiFactorAuth  = RMPAuthenticatorUtil.getMultiFactorConfig();
            	session.setAttribute("MULTI_FACTOR_AUTH",multiFactorAuth);
            }
            else	//get the treemap from session.
            {
            	multiFactorAuth = (TreeMap) session.getAttribute("MULTI_FACTOR_AUTH");
            }
            
            /**
             * get current authorization factor and AuthDO List.
             */
            final Long currentAuthFactor = RMPAuthenticatorUtil.getCurrentAuthFactor(multiFactorAuth);
            final List<ADSAuthDO> authDOs = (List) multiFactorAuth.get(currentAuthFactor).get("AUTHDO_LIST");
                        
            /*
             * Check the authRule name against the rules of the current authentication factor.
             */
            if(!RMPAuthenticatorUtil.isValidAuthRule(authDOs,authRule))
			{
				throw new LoginException("ads.login.page.invalid_auth_rule");
			}
			
            /**
             * do primary authentication.
             */

            
            boolean authResult = authenticate();

            if(!authResult)
            {
            	return false;
            }
            
			if(session.getAttribute("isO365User")!=null && !(boolean)session.getAttribute("isO365User"))
			{
				domainName = RMPAuthenticatorUtil.getAAAMappingDomainName(domainName);
			}

			if(!ADS_AUTHENTICATION.equals(domainName) || RMPTwoFactorHandler.isForceTFAEnabled()) 
			{
				/*
				 * Setting AuthFactor Status for Current Auth Factor, so that no need to do the same authentication again.
				 */
				RMPAuthenticatorUtil.setCurrentAuthFactorStatus(multiFactorAuth, currentAuthFactor,Boolean.TRUE);

				/**
				 * get the next authDo name and id.
				 */
				Long nextFactorId = RMPAuthenticatorUtil.getNextFactorAuth(multiFactorAuth,currentAuthFactor,loginName,domainName);

				boolean isCustomTwoFactorAuthenticated = session.getAttribute("CUSTOM_SSO_TWO_FACTOR_AUTHENTICATED")!=null ? (boolean)session.getAttribute("CUSTOM_SSO_TWO_FACTOR_AUTHENTICATED") : false;
				boolean skipTwoFactorAuthentication = session.getAttribute("SKIP_TWO_FACTOR_AUTHENTICATION")!=null ? (boolean)session.getAttribute("SKIP_TWO_FACTOR_AUTHENTICATION") : false;
				
				/*
				 * If the custom sso two factor authentication is completed or skip two factor authentication is set, 
				 * then no need to perform TFA authentication (After performing local authentication or custom sso authentication). 
				 * So making the flow go to next factor of authentication.
				 */
				if((isCustomTwoFactorAuthenticated || skipTwoFactorAuthentication ) && RMPAuthenticatorUtil.SECOND_FACTOR_AUTH.equals(nextFactorId))
				{
					RMPAuthenticatorUtil.setCurrentAuthFactorStatus(multiFactorAuth, nextFactorId, Boolean.TRUE);
					nextFactorId  = RMPAuthenticatorUtil.getNextFactorAuth(multiFactorAuth,currentAuthFactor,loginName,domainName);
				}
				
				session.setAttribute("MULTI_FACTOR_AUTH",multiFactorAuth);
				session.setAttribute("MULTI_FACTOR_LOGIN_NAME",loginName);
				session.setAttribute("MULTI_FACTOR_DOMAIN_NAME",domainName);
				session.setAttribute("TFA_LOGIN_NAME",loginName);
				session.setAttribute("TFA_DOMAIN_NAME",domainName);

				if(loginName.equalsIgnoreCase("admin") && AuthUtil.getUserId(loginName,domainName) == AuthUtil.getUserId("admin", ADS_AUTHENTICATION)) 
				{
					session.setAttribute("isAdmin", true);
				}

				if(nextFactorId != null)
				{
					throw  new LoginException("FACTOR_AUTH~"+nextFactorId);
				}
			}
			
			
			/*
			 * Creating userPrincipal object after completing authentication.
			 */
			accountDO = authInterface.createUserPrincipal(request, loginName, serviceName, domainName);
			principal = new UserPrincipal (loginName);
			
			Row loginRow = accountDO.getRow("AaaLogin");
			Long loginId = (Long)loginRow.get("LOGIN_ID");
			session.setAttribute("ADS_SESSION_LOGIN_ID",loginId);

			removeTFASessionAttributes(session);
			return true;
		}
		catch(LoginException loginException)
		{
			throw loginException;
		}
		catch(Exception ex)
		{
			out.log(Level.INFO,"",ex);
			throw new LoginException("Error occured during authentication");
		}
		finally{
			if(request != null)
			{
				request.setAttribute("LOGIN_NAME",loginName);
				request.setAttribute("DOMAIN_NAME",domainName);
			}
		}
	}
	
	public JSONObject getEnrollmentDetails(HttpServletRequest request) throws Exception{
		JSONObject details = new JSONObject();
		try
		{
			
			HttpSession session = request.getSession();
			boolean isSelfEnrollment =  false;
			String loginName = null;
			String domainName  = null;
			String mailId = "";
			if(session.getAttribute("ADS_SESSION_LOGIN_ID")!=null){
				Long loginId = (Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				loginName = prop.getProperty("NAME");
				domainName = prop.getProperty("DOMAINNAME");
				isSelfEnrollment= true;
			}else{
				loginName = (String)session.getAttribute("TFA_LOGIN_NAME");
				domainName  = (String)session.getAttribute("TFA_DOMAIN_NAME");
			}
			
			JSONObject userDetails =  RMPTwoFactorHandler.getTwoFactorAuthUserDetails(loginName,domainName,"TFA_MAIL_AUTHENTICATOR");
			String key = new String();
			if(!isSelfEnrollment && userDetails.has("IS_ENROLLED") && userDetails.getBoolean("IS_ENROLLED")){
				key = userDetails.optString("ATTRIBUTE_VALUE", null);
				mailId = key;
				details.put("AUTH_SECRET_KEY", key);
				JSONObject mailJson = sentCodeToMail(request, loginName, domainName, "TFA_MAIL_AUTHENTICATOR",key);
				key = mailJson.optString("CONFIRM_CODE",null);
				Boolean isSuccess = (Boolean) mailJson.get("IS_SUCCESS");
				details.put("IS_SUCCESS", isSuccess);
				details.put("MESSAGE", mailJson.get("MESSAGE"));
				details.put("MAIL_ID", mailJson.get("MAIL_ID"));
				putKey(loginName,domainName,key,new String(),"TFA_MAIL_AUTHENTICATOR");
			}else if(!domainName.equals(RMPAuthenticatorUtil.ADS_AUTHENTICATION) && TenantConfigurationServer.getO365AccountsDetailsbyO365Account(domainName,false).length()!=1){
				JSONObject prop = RMPTwoFactorHandler.getTwoFactorAuthProperties("TFA_MAIL_AUTHENTICATOR");
				StringTokenizer props = new StringTokenizer(prop.optString("AD_ATTRIBUTES"), ",");
				ArrayList attributeList = new ArrayList();
				while(props.hasMoreTokens()){
					attributeList.add(props.nextToken());
				}
				String searchString = "(&(objectClass=user)(objectCategory=person)(sAMAccountName="+escapeLdapFilterValue(loginName)+"))";
				Properties domainDetails = ADSDomainHandler.getDomainCredentialValues(domainName);
				ArrayList list = ADSNativeHandler.getObjectsWithOutListener(domainDetails , (String)domainDetails.get("DEFAULT_NAMING_CONTEXT"), attributeList, searchString);
				if(list!=null && list.size()>0){
					Properties properties = (Properties)list.get(0);
					for(int i=0;i<attributeList.size();i++){
					   ArrayList values = (ArrayList)properties.get(attributeList.get(i));
					   if(values!=null && values.size()>0){
						   mailId = (String)values.get(0);
						   break;
					   }
					}
				}
			}else{
				mailId = "";
				JSONObject adminMailDetails =  RMPTwoFactorAuthenticatorUtil.getAdminMailDetails(loginName,domainName);
				if(adminMailDetails.optBoolean("FORCE_TFA_DEFAULT_ADMIN_MAIL_TEXT_FIELD")){
					mailId = userDetails.optString("ATTRIBUTE_VALUE", "");
					if(mailId.equals("")){
						mailId = adminMailDetails.optString("MAIL_IDS", "").split(",")[0];
					}
					details.put("ADMIN_MAIL_IDS", adminMailDetails.optString("MAIL_IDS", ""));
				}
			}
			details.put("AUTH_SECRET_KEY", mailId);
			details.put("IS_SELF_ENROLLMENT", isSelfEnrollment);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "", e);
		}
		return details;
	}

	// Escapes the special characters of an LDAP search filter value.
	private static String escapeLdapFilterValue(String value){
		if(value == null){
			return null;
		}
		StringBuilder escaped = new StringBuilder();
		for(char c : value.toCharArray()){
			switch(c){
				case '\\': escaped.append("\\5c"); break;
				case '*': escaped.append("\\2a"); break;
				case '(': escaped.append("\\28"); break;
				case ')': escaped.append("\\29"); break;
				case '\u0000': escaped.append("\\00"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	public JSONObject sendSecretCode(HttpServletRequest request, HttpServletResponse response , String mailId){
		JSONObject details = new JSONObject();
		try{

			HttpSession session = request.getSession();
			String loginName = null,domainName = null;
			boolean isSelfEnrollment = false;
			if(session.getAttribute("ADS_SESSION_LOGIN_ID")!=null){
				Long loginId = (Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				loginName = prop.getProperty("NAME");
				domainName = prop.getProperty("DOMAINNAME");
				isSelfEnrollment = true;
			}else{
				loginName = (String)session.getAttribute("TFA_LOGIN_NAME");
				domainName  = (String)session.getAttribute("TFA_DOMAIN_NAME");
			}
			JSONObject userDetails = RMPTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
			/**
			 * if is not self enrollment and user details available get the mail id from user details
			 */
			if(!isSelfEnrollment && userDetails.has("PAMMODULE_NAME") && userDetails.optBoolean("IS_ENROLLED")){
				if(!userDetails.optString("PAMMODULE_NAME").equalsIgnoreCase("TFA_MAIL_AUTHENTICATOR")){
					details.put("IS_SUCCESS", false);
					return details;
				 }
				 mailId = userDetails.optString("ATTRIBUTE_VALUE", null);
			}

			JSONObject mailJson = sentCodeToMail(request, loginName, domainName, "TFA_MAIL_AUTHENTICATOR",mailId);
			String key = mailJson.optString("CONFIRM_CODE",null);
			details.put("IS_SUCCESS", mailJson.get("IS_SUCCESS"));
			details.put("MESSAGE", mailJson.get("MESSAGE"));
			details.put("MAIL_ID", mailJson.get("MAIL_ID"));
			
			putKey(loginName, domainName, key,new String(),"TFA_MAIL_AUTHENTICATOR");
		} catch(Exception e)
		{
			logger.log(Level.INFO, "", e);
		}
		return details;
	}

	public static JSONObject sentCodeToMail(HttpServletRequest request,String loginName, String domainName, String modeName, String mailId) throws Exception
	{
		JSONObject json = new JSONObject();

		ADSResourceBundle rbundle = I18N.getInstance().getBundle(request);
		try
		{
			String ranNumber = generateVerificationCode();

			Hashtable keyPairValue = new Hashtable();
			
			if(TenantConfigurationServer.getO365AccountsDetailsbyO365Account(domainName, false).length()==1){
				domainName="";
				int atIndex = loginName.lastIndexOf("@");
				if(atIndex!= -1)
				{
					loginName=loginName.substring(0,atIndex);
				}
			}

			keyPairValue.put("logonName",loginName);
			keyPairValue.put("confirmCode",ranNumber);
			keyPairValue.put("userName",loginName);
			keyPairValue.put("mail",mailId);

			JSONObject tfaProperties = RMPTwoFactorHandler.getTwoFactorAuthProperties("TFA_MAIL_AUTHENTICATOR");
			String mailSub = tfaProperties.optString("SUBJECT",null);
			String mailMessage = tfaProperties.optString("MESSAGE",null);
			String priority = tfaProperties.optString("PRIORITY",null);

			mailMessage = FormatUtil.getNameFormats(domainName, mailMessage, loginName, "sAMAccountName", keyPairValue);
			mailSub = FormatUtil.getNameFormats(domainName, mailSub, loginName, "sAMAccountName", keyPairValue);

			JSONObject map = new JSONObject();
			map.put("SUBJECT", mailSub);
			map.put("TO_ADDRESSES", mailId);
			map.put("MESSAGE",mailMessage);
			map.put("PRIORITY", getMailPriority(Long.parseLong(priority)));
			map.put("ENABLE_HTML_FORMAT", true);
			MailAction.sendMail(map);

			json.put("MESSAGE", rbundle.getString("ads.login.twofactor.email_code_sent_successfully"));
			json.put("IS_SUCCESS", Boolean.TRUE);
			json.put("MAIL_ID", mailId);
			json.put("CONFIRM_CODE", ranNumber);

		}
		catch(Exception e)
		{
			json.put("MESSAGE", rbundle.getString("ads.login.twofactor.alert_unable_to_send_secret_code"));
			json.put("IS_SUCCESS", Boolean.FALSE);
			json.put("MAIL_ID", mailId);
			json.put("CONFIRM_CODE", "");
			logger.log(Level.INFO, "", e);
		}


		return json;
	}

	public JSONObject validate(HttpServletRequest request, HttpServletResponse response, JSONObject modeDetails) throws Exception
	{
		JSONObject json = new JSONObject();
		Boolean isValidCode = Boolean.FALSE;
		Boolean isAdmin = Boolean.FALSE;
		ADSResourceBundle rbundle = I18N.getInstance().getBundle(request);

		try
		{
			HttpSession session = request.getSession();
			String loginName = null;
			String domainName  = null;
			String statusMessage = null;
			boolean isSelfEnrollment = false;
			
			if(session.getAttribute("ADS_SESSION_LOGIN_ID")!=null){
				Long loginId = (Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				loginName = prop.getProperty("NAME");
				domainName = prop.getProperty("DOMAINNAME");
				isSelfEnrollment= true;
			}else{
				loginName = (String)session.getAttribute("TFA_LOGIN_NAME");
				domainName  = (String)session.getAttribute("TFA_DOMAIN_NAME");
			}
			if(request.getSession().getAttribute("isAdmin")!=null && (Boolean)request.getSession().getAttribute("isAdmin")){
					isAdmin = Boolean.TRUE;
			}
			if(isSkipped(loginName, domainName, modeDetails, isAdmin)){
				session.setAttribute("TFA_SUCCESS", true);
				json.put("IS_VALID", Boolean.TRUE);
				return json;
			}
			
			String confirmCode = modeDetails.optString("SECRET_KEY", null);
			Boolean trustedBrowser = modeDetails.getBoolean("TRUSTED_BROWSER");
			String secretKey = modeDetails.optString("AUTH_SECRET_KEY", null);

			isValidCode = isValidKey(loginName, domainName,confirmCode);

			if(isValidCode){
				statusMessage = "ads.login.twofactor.success";
				if(isSelfEnrollment){
					RMPTwoFactorHandler.deleteAllTrustedBrowsers(loginName, domainName);
				}
				session.setAttribute("TFA_SUCCESS", true);
				RMPTwoFactorHandler.enrollUserDetails(loginName, domainName, "TFA_MAIL_AUTHENTICATOR",true,secretKey);
				if(trustedBrowser){
					RMPTwoFactorAuthenticatorUtil.addCookie(request, response, loginName, domainName,"TFA_MAIL_AUTHENTICATOR");
				}
			}else{
				statusMessage = "ads.login.twofactor.invalid_secret_key";
				json.put("ERROR_MESSAGE", rbundle.getString("ads.login.twofactor.invalid_secret_key"));
			}

			updateTwoFactorAudit(request, loginName, domainName, "TFA_MAIL_AUTHENTICATOR", isValidCode, statusMessage);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "", e);
			json.put("ERROR_MESSAGE", rbundle.getString("ads.login.twofactor.alert_unable_to_verify_secret_code"));
		}
		json.put("IS_VALID", isValidCode);
		return json;
	}
	
	public static Boolean isValidKey(String userName, String domainName,String key) throws JSONException{
		Map<String, String> map = new HashMap();
		map.put(userName, domainName);
		JSONObject json = codeHash.get(map);
		if(json != null){
			String userKey = json.optString("KEY", null);
			if(!StrUtil.isEmpty(userKey) && userKey.equalsIgnoreCase(key)){
				
				Long currentTime = System.currentTimeMillis();
				Long userTime = (Long)json.get("TIME");
				Long timeLimit = 2*60*1000L;
				JSONObject tfaProperties = RMPTwoFactorHandler.getTwoFactorAuthProperties("TFA_MAIL_AUTHENTICATOR");
				String configuredLimit = tfaProperties.optString("MAIL_AUTH_TIMELIMIT",null);
				if(!StrUtil.isEmpty(configuredLimit)){
					timeLimit = Long.parseLong(configuredLimit);
				}
				
				if(currentTime - userTime < timeLimit) {
					return Boolean.TRUE;
				}
			}
		}
		
		return Boolean.FALSE;
	}
	private void removeTFASessionAttributes(HttpSession session)
	{
		session.removeAttribute("MULTI_FACTOR_AUTH");
		session.removeAttribute("MULTI_FACTOR_LOGIN_NAME");
		session.removeAttribute("MULTI_FACTOR_DOMAIN_NAME");
		session.removeAttribute("TFA_LOGIN_NAME");
		session.removeAttribute("TFA_DOMAIN_NAME");
	}
	
}
