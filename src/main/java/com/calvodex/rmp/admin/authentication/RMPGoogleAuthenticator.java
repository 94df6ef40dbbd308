/*
 * Runs a multi-factor login as a JAAS login module and checks time-based one-time codes for the
 * authenticator-app factor. login() collects credentials through callbacks and checks the user
 * once per session. It then picks the current factor from a per-session factor map and
 * authenticates. It either throws a LoginException naming the next pending factor or builds the
 * user principal and clears the factor-tracking attributes. getEnrollmentDetails() and validate()
 * run on later requests of that flow, and the HTTP session carries progress between all of these
 * calls.
 */
package com.calvodex.rmp.admin.authentication;

import com.adventnet.authentication.UserPrincipal;
import com.adventnet.authentication.callback.DomainCallback;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSAuthDO;
import com.calvodex.ads.fw.authentication.ADSAuthInterface;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorTOTPUtil;
import com.calvodex.ads.fw.authentication.twofactor.impl.ADSGoogleAuthenticator;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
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

import org.json.JSONObject;

/**
 * Reuses the parent authenticator's fields (callbackHandler, loginName, request, session and
 * others) and helpers such as authenticate(), getKey() and putKey().
 */
public class RMPGoogleAuthenticator extends ADSGoogleAuthenticator{

	/**
	 * Fallback when the TOTP_TIME_VARIANCE mode property is unset; the validity check and the
	 * reuse check both fall back to it, so they use the same window.
	 */
	private static final int DEFAULT_VARIANCE = 5;
	private static Logger out = Logger.getLogger("ADSLogger");
	
	/**
	 * Returns false only when authenticate() fails and true once the principal is built; every
	 * other outcome is a LoginException, including the normal case where another factor is still
	 * pending.
	 */
	@Override
	public boolean login() throws LoginException {

		try{

			if( callbackHandler == null ) throw new LoginException("No callbackHandler specified");

			// The indices read back below (0 name, 1 password, 2 service, 3 servlet request, 4
			// domain) must match this array order.
			final Callback[] callbacks = new Callback[]{
					new NameCallback("Login name : ","loginname"),
					new PasswordCallback("Password : ", false),
					new ServiceCallback(),
					new ServletCallback(),
					new DomainCallback()
			};

			try 
			{
				callbackHandler.handle(callbacks);
				loginName = ( (NameCallback) callbacks[0]).getName();
				password = new String( ( (PasswordCallback) callbacks[1]).getPassword() );
				serviceName = ( (ServiceCallback) callbacks[2]).getServiceName();
				request = ( (ServletCallback) callbacks[3]).getHttpServletRequest();
				domainName = ( (DomainCallback) callbacks[4]).getDomainName();

				out.log(Level.FINE, "domainName :: [{0}]", domainName );

				// Without a servlet request, both the server and the remote host fall back to the
				// local host name.
				serverHostName = (request == null) ? AuthUtil.getLocalHostName() : request.getServerName();
				hostName = (request == null) ? serverHostName : request.getRemoteHost();
				out.log(Level.FINEST, "loginName obtained via callbacks are : {0}" , loginName);
			} 
			catch(Exception e)
			{
				// The underlying cause is only logged; the thrown exception carries a fixed
				// message.
				out.log(Level.SEVERE, "Error occured while handling callbacks: ", e);
				throw new LoginException( "Error occured while handling callbacks" );
			}
			
			session = request.getSession();
			
			// check for session attributes changed
			if( (session.getAttribute("MULTI_FACTOR_LOGIN_NAME") != null) || (session.getAttribute("MULTI_FACTOR_DOMAIN_NAME") != null))
			{
				String authLoginName = (String)session.getAttribute("MULTI_FACTOR_LOGIN_NAME");
				String authDomainName = (String)session.getAttribute("MULTI_FACTOR_DOMAIN_NAME");
				
				// A later factor request whose name or domain differs from the pinned ones
				// invalidates the whole session, so factors passed by one user cannot count for
				// another; if only one attribute is set, the comparison with null fails the same
				// way; the pinned values are restored first so the finally block reports them.
				if( (!loginName.equalsIgnoreCase(authLoginName)) || (!domainName.equalsIgnoreCase(authDomainName)) )
				{
					loginName = authLoginName;
					domainName = authDomainName;
					session.invalidate();
					throw new LoginException("ads.login.session_attrib_differs_exception");
				}
			}
			
			// The rule name comes from the request and is checked below against the rules allowed
			// for the current factor.
			authRule = request.getParameter("AUTHRULE_NAME");	
			
			// Creates the class named by className by reflection on each call, which needs an
			// accessible no-argument constructor.
			Class classToInvoke	= Class.forName(className);
			ADSAuthInterface authInterface = (ADSAuthInterface)classToInvoke.newInstance();
			
			// check whether user exist or not 
			if(loginName != null && domainName != null)
			{
				// The user is checked only once per user in a session. After the first success, the
				// IS_VALID_USER flag with the same name and domain skips the lookup on later factor requests.
				if((session.getAttribute("IS_VALID_USER") == null) || (!(Boolean)session.getAttribute("IS_VALID_USER"))
						|| !loginName.equalsIgnoreCase((String)session.getAttribute("IS_VALID_USER_LOGIN_NAME"))
						|| !domainName.equalsIgnoreCase((String)session.getAttribute("IS_VALID_USER_DOMAIN_NAME"))){
					 
					// The lookup uses the mapped domain, while the session flags store and compare
					// the unmapped one.
					boolean isValidUser = authInterface.isValidUser(loginName, RMPAuthenticatorUtil.getAAAMappingDomainName(domainName));
					if(!isValidUser)
					{
						throw new LoginException("ads.login.invalid_user_exception");
					}
					else
					{
						session.setAttribute("IS_VALID_USER", true);
						session.setAttribute("IS_VALID_USER_LOGIN_NAME", loginName);
						session.setAttribute("IS_VALID_USER_DOMAIN_NAME", domainName);
					}
				}
			}
			
			TreeMap<Long, JSONObject> multiFactorAuth = null;
			
			// The factor map is loaded once per session and reused, so factors marked done on
			// earlier requests stay done until a full login removes the map.
			if(session.getAttribute("MULTI_FACTOR_AUTH") == null)
			{
				multiFactorAuth = RMPAuthenticatorUtil.getMultiFactorConfig();
				session.setAttribute("MULTI_FACTOR_AUTH", multiFactorAuth);
			}
			else
			{
				multiFactorAuth = (TreeMap)session.getAttribute("MULTI_FACTOR_AUTH");
			}
				
			Long currentAuthFactor = RMPAuthenticatorUtil.getCurrentAuthFactor(multiFactorAuth);
			// Each factor entry lists its allowed authentication objects under AUTHDO_LIST.
			List<ADSAuthDO> authDOs= (List) multiFactorAuth.get(currentAuthFactor).get("AUTHDO_LIST");

			// This check runs before any credential check, so a rule not allowed for this factor
			// is rejected outright.
			if(!RMPAuthenticatorUtil.isValidAuthRule(authDOs, authRule))
			{
				throw new LoginException("ads.login.page.invalid_auth_rule");
			}
			
			// A failed authenticate() returns false rather than throwing and leaves the factor map
			// unchanged.
			boolean authResult = authenticate();
			if(!authResult)			{
					
				boolean result = false;
				return result;
			}
			
			// map the domain name for users that are not O365 users
			if(session.getAttribute("isO365User") != null && !(Boolean)session.getAttribute("isO365User"))
			{
				// From here on domainName holds the mapped value, and that value goes into the
				// session and the principal.
				domainName = RMPAuthenticatorUtil.getAAAMappingDomainName(domainName);
			}
			
			
			// Factor tracking is skipped for the built-in ADS_AUTHENTICATION domain unless forced
			// two-factor is on, and the login then goes straight to building the principal.
			if((!ADS_AUTHENTICATION.equals(domainName)) || (RMPTwoFactorHandler.isForceTFAEnabled()))
			{
				// Marks this factor done and fetches the next pending one. If that is the second
				// factor and a custom SSO flow already did two-factor, or the session says to skip
				// it, that factor is also marked done and the next one is fetched again.
				RMPAuthenticatorUtil.setCurrentAuthFactorStatus(multiFactorAuth,currentAuthFactor,Boolean.TRUE);
				Long nextFactorId = RMPAuthenticatorUtil.getNextFactorAuth(multiFactorAuth,currentAuthFactor,loginName,domainName);
				
				Boolean isCustomTwoFactorAuthenticated = session.getAttribute("CUSTOM_SSO_TWO_FACTOR_AUTHENTICATED") != null ? (Boolean)session.getAttribute("CUSTOM_SSO_TWO_FACTOR_AUTHENTICATED"):false;
				Boolean skipTwoFactorAuthentication = session.getAttribute("SKIP_TWO_FACTOR_AUTHENTICATION") != null ? (Boolean)session.getAttribute("SKIP_TWO_FACTOR_AUTHENTICATION"):false;
				
				if((isCustomTwoFactorAuthenticated || skipTwoFactorAuthentication) && RMPAuthenticatorUtil.SECOND_FACTOR_AUTH.equals(nextFactorId))
				{
				 RMPAuthenticatorUtil.setCurrentAuthFactorStatus(multiFactorAuth,nextFactorId,Boolean.TRUE);
				 nextFactorId = RMPAuthenticatorUtil.getNextFactorAuth(multiFactorAuth,currentAuthFactor,loginName,domainName);
				}
				
				// The map is set again so the session holds the updated statuses. The name and
				// domain are pinned for the mismatch check on later requests, and the TFA_ copies
				// are what getEnrollmentDetails() and validate() read.
				session.setAttribute("MULTI_FACTOR_AUTH", multiFactorAuth);
				session.setAttribute("MULTI_FACTOR_LOGIN_NAME", loginName);
				session.setAttribute("MULTI_FACTOR_DOMAIN_NAME", domainName);
				
				session.setAttribute("TFA_LOGIN_NAME", loginName);
				session.setAttribute("TFA_DOMAIN_NAME", domainName);
				
				// Needs both the name admin and the same user id as admin in the built-in domain,
				// so an admin account in another domain does not get the flag; validate() passes
				// it to isSkipped().
				if( (loginName.equalsIgnoreCase("admin")) && AuthUtil.getUserId(loginName, domainName) == AuthUtil.getUserId("admin", ADS_AUTHENTICATION))
				{
					session.setAttribute("isAdmin", true);
				}

				if(nextFactorId != null)
				{
					// The pending factor travels in the message: for example, factor id 2 gives
					// FACTOR_AUTH~2, signalled as a failed login.
					throw new LoginException("FACTOR_AUTH~"+nextFactorId);		
				}
			}

			// Reached when no factor is pending or factor tracking was skipped.
			accountDO = authInterface.createUserPrincipal(request, loginName, serviceName, domainName);
			principal = new UserPrincipal(loginName);
			Row loginRow = accountDO.getRow("AaaLogin");
			
			Long loginId = (Long)loginRow.get("LOGIN_ID");
			// This id later marks the session as self-enrollment in getEnrollmentDetails() and
			// validate().
			session.setAttribute("ADS_SESSION_LOGIN_ID", loginId);
			removeTFASessionAttributes(session);	
		}
		catch(LoginException loginException)
		{
			// Rethrown as is so that message keys and FACTOR_AUTH markers reach the caller; any
			// other exception is logged and replaced by a generic message.
			throw loginException;
		}
		catch (Exception e) {
			out.log( Level.INFO,"",e);
			throw new LoginException("Error occured while authenticating");
		}
		finally
		{	
			// Runs on every outcome, so the request carries the name and domain, including the
			// pinned values restored after a mismatch.
			request.setAttribute("LOGIN_NAME",loginName);
			request.setAttribute("DOMAIN_NAME",domainName);
		}
		return true;
	}
	
	/**
	 * Returns the key details to show for enrollment. Any exception is only logged, leaving an
	 * empty or partial object.
	 */
	public JSONObject getEnrollmentDetails( HttpServletRequest request)
	{
		JSONObject details = new JSONObject();

		try
		{
			HttpSession session = request.getSession();
			boolean isSelfEnrollment = false;
			String loginName = null;
			String domainName = null;
			// A logged-in session means the user is enrolling from inside the product, so the name
			// comes from the stored login id rather than from the login-flow attributes.
			if(session.getAttribute("ADS_SESSION_LOGIN_ID") != null)			
			{
				Long loginId = (Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop= CommonUtil.getUserDetails(loginId);

				loginName = prop.getProperty("NAME");
				domainName = prop.getProperty("DOMAINNAME");
				isSelfEnrollment = true;
			}
			else
			{
				loginName = (String)session.getAttribute("TFA_LOGIN_NAME");
				domainName = (String)session.getAttribute("TFA_DOMAIN_NAME");
			}

			JSONObject userdetails = RMPTwoFactorHandler.getTwoFactorAuthUserDetails(loginName,domainName, "TFA_GOOGLE_AUTHENTICATOR");
			
			// During login, an already enrolled user gets the stored key back, which is also
			// passed to putKey() with an empty value; a self-enrolling or unenrolled user gets a
			// fresh key from getNewKey().
			if(!isSelfEnrollment && userdetails.has("IS_ENROLLED") && userdetails.getBoolean("IS_ENROLLED") )
			{
				String key = userdetails.optString("ATTRIBUTE_VALUE",null);
				details.put("AUTH_SECRET_KEY",key);
				
				putKey(loginName, domainName, key,new String(),"TFA_GOOGLE_AUTHENTICATOR");	
			}
			else
			{
				details = getNewKey(loginName,domainName);			
			}

			details.put("IS_SELF_ENROLLMENT",isSelfEnrollment);
		}
		catch(Exception e)
		{
			logger.log( Level.INFO,"",e);
		}
		return details;
	}
	
	/**
	 * Checks a submitted one-time code and returns IS_VALID plus ERROR_MESSAGE on failure;
	 * exceptions inside the check become error messages rather than being thrown.
	 */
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
			String domainName = null;
			String statusMessage = null;
			boolean isSelfEnrollment = false;
			
			if(session.getAttribute("ADS_SESSION_LOGIN_ID") != null)			
			{
				Long loginId = (Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop= CommonUtil.getUserDetails(loginId);

				loginName = prop.getProperty("NAME");
				domainName = prop.getProperty("DOMAINNAME");
				isSelfEnrollment = true;
			}
			else
			{
				loginName = (String)session.getAttribute("TFA_LOGIN_NAME");
				domainName = (String)session.getAttribute("TFA_DOMAIN_NAME");
			}

			JSONObject userdetails = RMPTwoFactorHandler.getTwoFactorAuthUserDetails(loginName,domainName);
			
			boolean isEnrollmentNeeded = AbstractRMPTwoFactorAuthenticator.isEnrollmentNeeded(loginName,domainName,isSelfEnrollment);
				
			// Goes on when the user still needs enrollment or is enrolled in this mode; otherwise
			// the exception ends up as ERROR_MESSAGE with IS_VALID false.
			if(isEnrollmentNeeded || (userdetails.optString("PAMMODULE_NAME").equalsIgnoreCase("TFA_GOOGLE_AUTHENTICATOR")))
			{	
				if((request.getSession().getAttribute("isAdmin") != null) && ((Boolean)request.getSession().getAttribute("isAdmin") == true))
				{
					isAdmin = true;
				}
				
				// A permitted skip marks the session as passed and returns at once, with no code
				// check or audit entry.
				if(isSkipped(loginName,domainName,modeDetails,isAdmin))
				{
					session.setAttribute("TFA_SUCCESS", true);

					json.put("IS_VALID", Boolean.TRUE);
					return json;
				}

				String confirmCode = modeDetails.optString("SECRET_KEY",null);
				// A missing TRUSTED_BROWSER key throws and is reported as ERROR_MESSAGE.
				Boolean trustedBrowser = modeDetails.getBoolean("TRUSTED_BROWSER"); 
					
				String secretKey = null;
				
				// A pending enrollment uses the key handed out earlier through getKey(); if there
				// is none, or it is empty, the stored enrolled key is used.
				if(isEnrollmentNeeded)
				{
					JSONObject details = getKey(loginName,domainName);
					if(details != null && details.has("KEY"))
					{
						secretKey = (String)details.get("KEY");
					}
				}

				if(secretKey == null || secretKey.equals(""))
				{
					JSONObject details = RMPTwoFactorHandler.getTwoFactorAuthUserDetails(loginName,domainName);
					if(details.has("ATTRIBUTE_VALUE"))
					{
						secretKey = details.optString("ATTRIBUTE_VALUE",null);						
					}
				}
			
				// A missing or non-numeric code throws NumberFormatException, which is caught
				// below and reported as an invalid code.
				Long code = new Long(confirmCode);
				
				// With no key at all, nothing is checked or audited and IS_VALID stays false.
				if(secretKey != null)
				{
					Calendar cal = Calendar.getInstance();
					cal.setTimeZone(TimeZone.getTimeZone(TimeUtil.getConfiguredTimeZone()));
					long time = cal.getTimeInMillis();
					
					JSONObject modeParams = RMPTwoFactorHandler.getTwoFactorAuthProperties("TFA_GOOGLE_AUTHENTICATOR");
					long modeId = RMPTwoFactorHandler.getTwoFactorAuthModeID("TFA_GOOGLE_AUTHENTICATOR");
					
					// Checks the code against the key within the configured variance (5 when
					// unset); the VERIFIED_TIMESTAMP in the result is kept for the reuse buffer.
					JSONObject checkTOTPValidity = ADSTwoFactorTOTPUtil.checkTOTPValidity(secretKey,code,time,modeParams.optInt("TOTP_TIME_VARIANCE", DEFAULT_VARIANCE));
					isValidCode = checkTOTPValidity.optBoolean("STATUS");
				
					if(isValidCode)
					{
						// A code already accepted within the window is rejected even though it
						// matches the key, so a replayed code fails.
						if(!ADSTwoFactorTOTPUtil.isTOTPUsed(code.toString(),modeParams.optInt("TOTP_TIME_VARIANCE", DEFAULT_VARIANCE),time,30,modeId,loginName,domainName))
						{
							statusMessage = "ads.login.twofactor.success";
							
							if(isSelfEnrollment)
							{
								// On self-enrollment, the user's trusted browsers and used-code
								// records are cleared before the new state is saved.
								RMPTwoFactorHandler.deleteAllTrustedBrowsers(loginName,domainName);
								ADSTwoFactorTOTPUtil.clearUsedTOTPBuffer(loginName,domainName);
							}
							
							session.setAttribute("TFA_SUCCESS", true);

							if(isEnrollmentNeeded)
							{			
								// Enrollment is stored only after a correct, unused code, so an
								// unverified key is not saved here.
								RMPTwoFactorHandler.enrollUserDetails(loginName, domainName, "TFA_GOOGLE_AUTHENTICATOR", true,secretKey);								
							}

							if(trustedBrowser)
							{
								RMPTwoFactorAuthenticatorUtil.addCookie(request,response,loginName,domainName,"TFA_GOOGLE_AUTHENTICATOR");
							}
							// Recording the code lets later submissions of it hit the reuse check.
							ADSTwoFactorTOTPUtil.addUsedTOTPToBuffer(loginName, domainName, modeId, checkTOTPValidity.optLong("VERIFIED_TIMESTAMP"),code.toString());			
						}
						else
						{
							isValidCode = false;
							session.setAttribute("TFA_FAILURE_MSG","ads.login.twofactor.alert_used_totp");
							statusMessage = "ads.login.twofactor.alert_used_totp";
							json.put("ERROR_MESSAGE", rbundle.getString("ads.login.twofactor.alert_used_totp"));
						}
					}
					else
					{
						statusMessage = "ads.login.twofactor.invalid_secret_key";
						json.put("ERROR_MESSAGE", rbundle.getString("ads.login.twofactor.invalid_secret_key"));
					}
					
					// The no-argument clear runs after every checked attempt, apart from the
					// per-user clear above.
					ADSTwoFactorTOTPUtil.clearUsedTOTPBuffer();
					// Every attempt that had a key, passed or failed, is audited with its message
					// key.
					updateTwoFactorAudit(request, loginName, domainName, "TFA_GOOGLE_AUTHENTICATOR", isValidCode,statusMessage);
				}	
			}
			else
			{
				throw new Exception("Invalid Authenticator");
			}
		}
		catch(NumberFormatException e)
		{
			json.put("ERROR_MESSAGE", rbundle.getString("ads.login.twofactor.invalid_secret_key"));
		}
		catch(Exception e)
		{
			logger.log( Level.INFO,"",e);
			json.put("ERROR_MESSAGE", e.getMessage());
		}
		// Overwrites any earlier IS_VALID with isValidCode as last set; only the skip path returns
		// before this.
		json.put("IS_VALID", isValidCode);
	
		return json;
	}
	
	/**
	 * Clears only the factor-tracking attributes after a full login; the IS_VALID_USER flags and
	 * ADS_SESSION_LOGIN_ID stay in the session.
	 */
	private void removeTFASessionAttributes(HttpSession session)
	{
		session.removeAttribute("MULTI_FACTOR_AUTH");
		session.removeAttribute("MULTI_FACTOR_LOGIN_NAME");
		session.removeAttribute("MULTI_FACTOR_DOMAIN_NAME");
		session.removeAttribute("TFA_LOGIN_NAME");
		session.removeAttribute("TFA_DOMAIN_NAME");
	}
	
}
