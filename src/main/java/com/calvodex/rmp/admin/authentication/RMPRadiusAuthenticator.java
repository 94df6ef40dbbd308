/*
 * Runs one round of a session-based multi-factor login whose second factor is a RADIUS code.
 * login() reads the credentials through JAAS callbacks, checks the user once per session and loads
 * the factor configuration into the session. It then runs the current factor's authenticate() and
 * either throws "FACTOR_AUTH~<id>" to ask for the next factor or builds the principal and clears
 * the factor state. getEnrollmentDetails and validate find the user either by the session's login
 * id or by the TFA names that login stores. validate sends the user's code through
 * radiusAuthenticate, which turns the RADIUS client's numeric result into true, false or a
 * LoginException carrying a resource-bundle key.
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
import com.calvodex.ads.fw.authentication.twofactor.impl.ADSRadiusAuthenticator;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;

import java.util.List;
import java.util.Properties;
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

public class RMPRadiusAuthenticator extends ADSRadiusAuthenticator{
	
	/**
	 * Used by login(); the other methods log through the field named logger instead.
	 */
	private static Logger out = Logger.getLogger("ADSLogger");

	@Override
	public boolean login() throws LoginException {
		try {
    		if (callbackHandler == null) {
                throw new LoginException("No callbackHandler specified");
            }
            // The casts below read these callbacks by position, so the array order must stay in
            // step with indexes 0 to 4.
            Callback[] callbacks = new Callback[] { new NameCallback("Login name : ", "loginname"), 
            										new PasswordCallback("Password : ", false),
                                                    new ServiceCallback(),
                                                    new ServletCallback(),
            										new DomainCallback()};
            try {    
            	callbackHandler.handle(callbacks);
            	loginName = ((NameCallback) callbacks[0]).getName();
                password = new String(((PasswordCallback) callbacks[1]).getPassword());
	            serviceName = ((ServiceCallback)callbacks[2]).getServiceName();
	            request = ((ServletCallback) callbacks[3]).getHttpServletRequest();
	            domainName = ((DomainCallback) callbacks[4]).getDomainName();
	            out.log(Level.FINE, "domainName :: [{0}]", domainName);
	            // Without a servlet request, the server name comes from the local host and the
	            // remote host falls back to that same value.
	            serverHostName = (request == null) ? AuthUtil.getLocalHostName() : request.getServerName();
	            hostName = (request == null) ? serverHostName : request.getRemoteHost();
	            out.log(Level.FINEST,"loginName obtained via callbacks are : {0}",loginName);
            } catch (Exception callbackEx) {
                out.log(Level.SEVERE, "Error occured while handling callbacks: ", callbackEx);
                throw new LoginException("Error occured while handling callbacks");
            }
			session = request.getSession();
			// When an earlier round stored a name or domain, this round must match both, ignoring
			// case. On a mismatch the stored identity is put back so the finally block reports it,
			// the session is invalidated and the login is refused.
			if(session.getAttribute("MULTI_FACTOR_LOGIN_NAME")!=null || session.getAttribute("MULTI_FACTOR_DOMAIN_NAME")!=null){
				String authLoginName = (String)session.getAttribute("MULTI_FACTOR_LOGIN_NAME");
				String authDomainName = (String)session.getAttribute("MULTI_FACTOR_DOMAIN_NAME");
				if(!loginName.equalsIgnoreCase(authLoginName) || !domainName.equalsIgnoreCase(authDomainName)){
					loginName = authLoginName;
					domainName = authDomainName;
					session.invalidate();
					throw new LoginException("ads.login.session_attrib_differs_exception");
				}
			}
			authRule = request.getParameter("AUTHRULE_NAME");
			// className must name an ADSAuthInterface with a public no-argument constructor; a
			// lookup or cast failure ends up as the generic "Error occured during authentication".
			Class classToInvoke = Class.forName(className);
			ADSAuthInterface authInterface = (ADSAuthInterface) classToInvoke.newInstance();
			
			// The user lookup runs only once per user in a session, because the flag is cached
			// with the name and domain after it succeeds. Later factor rounds reuse that result.
			if(loginName!=null && domainName!=null && (session.getAttribute("IS_VALID_USER")==null || !((Boolean)session.getAttribute("IS_VALID_USER"))
					|| !loginName.equalsIgnoreCase((String)session.getAttribute("IS_VALID_USER_LOGIN_NAME"))
					|| !domainName.equalsIgnoreCase((String)session.getAttribute("IS_VALID_USER_DOMAIN_NAME")))){
				// The lookup uses the AAA mapping of the domain, while the session cache below
				// stores the domain exactly as entered.
				boolean isValidUser = authInterface.isValidUser(loginName,RMPAuthenticatorUtil.getAAAMappingDomainName(domainName));
				if(!isValidUser){
					throw new LoginException("ads.login.invalid_user_exception");
				}
				session.setAttribute("IS_VALID_USER",true);
				session.setAttribute("IS_VALID_USER_LOGIN_NAME",loginName);
				session.setAttribute("IS_VALID_USER_DOMAIN_NAME",domainName);
			}
			
			TreeMap<Long, JSONObject> multiFactorAuth = null;
			
			// The factor configuration is built once per session. The same map instance is changed
			// by setCurrentAuthFactorStatus later and stored again, so its progress carries over
			// between rounds.
			if(session.getAttribute("MULTI_FACTOR_AUTH")==null){
				multiFactorAuth = RMPAuthenticatorUtil.getMultiFactorConfig();
				session.setAttribute("MULTI_FACTOR_AUTH",multiFactorAuth);
			} else {
				multiFactorAuth = (TreeMap<Long,JSONObject>)session.getAttribute("MULTI_FACTOR_AUTH");
			}

			Long currentAuthFactor = RMPAuthenticatorUtil.getCurrentAuthFactor(multiFactorAuth);
			// Each factor's JSON entry holds the auth rules allowed for it, and the posted
			// AUTHRULE_NAME must be one of them.
			List<ADSAuthDO> authDOs = (List<ADSAuthDO>)multiFactorAuth.get(currentAuthFactor).get("AUTHDO_LIST");
			
			if(!RMPAuthenticatorUtil.isValidAuthRule(authDOs,authRule)){
				throw new LoginException("ads.login.page.invalid_auth_rule");
			}
			
			boolean authResult = authenticate();
			// A failed check returns false instead of throwing; the finally block still records
			// the names on the request.
			if(!authResult){
				boolean authFailed = false; 
				return authFailed;
			}
			
			// The domain is mapped only when isO365User is present and false; when it is absent or
			// true, the entered domain is kept.
			if(session.getAttribute("isO365User")!=null && !(Boolean)session.getAttribute("isO365User")){
				domainName = RMPAuthenticatorUtil.getAAAMappingDomainName(domainName);
			}
			
			// Factor progression is skipped for the ADS_AUTHENTICATION domain unless forced TFA is
			// on, so those accounts go straight to principal creation.
			if(!ADS_AUTHENTICATION.equals(domainName) || RMPTwoFactorHandler.isForceTFAEnabled()){
				RMPAuthenticatorUtil.setCurrentAuthFactorStatus(multiFactorAuth,currentAuthFactor,Boolean.TRUE);
				Long nextFactorId = RMPAuthenticatorUtil.getNextFactorAuth(multiFactorAuth,currentAuthFactor,loginName,domainName);
				Boolean isCustomTwoFactorAuthenticated = (session.getAttribute("CUSTOM_SSO_TWO_FACTOR_AUTHENTICATED") != null) ? ((Boolean)session.getAttribute("CUSTOM_SSO_TWO_FACTOR_AUTHENTICATED")).booleanValue() : false;
				Boolean skipTwoFactorAuthentication = (session.getAttribute("SKIP_TWO_FACTOR_AUTHENTICATION") != null) ? ((Boolean)session.getAttribute("SKIP_TWO_FACTOR_AUTHENTICATION")).booleanValue() : false;
				// Example: the current factor passes and next is SECOND_FACTOR_AUTH while
				// SKIP_TWO_FACTOR_AUTHENTICATION is true. The second factor is marked passed and
				// the next factor is looked up again from the same current factor, which may now
				// give null.
				if((isCustomTwoFactorAuthenticated || skipTwoFactorAuthentication) && RMPAuthenticatorUtil.SECOND_FACTOR_AUTH.equals(nextFactorId)) {
					RMPAuthenticatorUtil.setCurrentAuthFactorStatus(multiFactorAuth,nextFactorId,Boolean.TRUE);
					nextFactorId = RMPAuthenticatorUtil.getNextFactorAuth(multiFactorAuth,currentAuthFactor,loginName,domainName);
				}
				// The identity is stored under both key pairs. MULTI_FACTOR_* guards the next
				// login round, and TFA_* is what getEnrollmentDetails and validate read.
				session.setAttribute("MULTI_FACTOR_AUTH",multiFactorAuth);
				session.setAttribute("MULTI_FACTOR_LOGIN_NAME",loginName);
				session.setAttribute("MULTI_FACTOR_DOMAIN_NAME",domainName);
				session.setAttribute("TFA_LOGIN_NAME", loginName);
				session.setAttribute("TFA_DOMAIN_NAME", domainName);
				// isAdmin is set only for the name "admin" in any case when it resolves to the
				// same user id as admin in ADS_AUTHENTICATION.
				if(loginName.equalsIgnoreCase("admin") && AuthUtil.getUserId(loginName,domainName)==AuthUtil.getUserId("admin",ADS_AUTHENTICATION)) {
					session.setAttribute("isAdmin",true); // No I18N
				}
				if(nextFactorId!=null){
					// The caller gets the next factor id in the message, for example
					// "FACTOR_AUTH~2". The session keeps all multi-factor attributes so the next
					// round can continue.
					throw new LoginException("FACTOR_AUTH~"+nextFactorId);
				}
			}
			// This is reached only when no further factor is pending. The AaaLogin row's LOGIN_ID
			// stored next is what later marks validate and getEnrollmentDetails calls as
			// self-enrollment.
			accountDO = authInterface.createUserPrincipal(request,loginName,serviceName,domainName);
			principal = new UserPrincipal(loginName);
			Row loginRow = accountDO.getRow("AaaLogin"); 
			Long loginId = (Long) loginRow.get("LOGIN_ID");
	        session.setAttribute("ADS_SESSION_LOGIN_ID", loginId);
			// This clears the factor progress so a later login starts over. The IS_VALID_USER
			// cache, isAdmin and TFA_SUCCESS are left in place.
			removeTFASessionAttributes(session);
		}catch(LoginException loginEx){
			throw loginEx;
		}catch(Exception ex){
			out.log(Level.INFO,"",ex);
			LoginException loginEx = new LoginException("Error occured during authentication");
			loginEx.initCause(ex);
			throw loginEx;
		}finally{
			// These run on every outcome, so the request always carries the names last set,
			// including the ones restored from the session on a mismatch.
			request.setAttribute("LOGIN_NAME",loginName);
			request.setAttribute("DOMAIN_NAME",domainName);
		}
		return true;
	}
	
	/**
	 * AUTH_SECRET_KEY carries the RADIUS user name built from the configured pattern, not a
	 * secret. On any error the failure is logged and the object is returned with whatever was
	 * already put in it.
	 */
	public JSONObject getEnrollmentDetails(HttpServletRequest request) throws Exception {
	    JSONObject details = new JSONObject();
	    try {
	        HttpSession session = request.getSession();
	        boolean isSelfEnrollment = false;
	        String loginName = null;
	        String domainName = null;
	        // A stored login id means an already signed-in user enrolling; otherwise the names
	        // come from the pending login round.
	        if (session.getAttribute("ADS_SESSION_LOGIN_ID") != null) {
	            Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
	            Properties prop = CommonUtil.getUserDetails(loginId);
	            loginName = prop.getProperty("NAME");
	            domainName = prop.getProperty("DOMAINNAME");
	            isSelfEnrollment = true;
	        } else {
	            loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
	            domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
	        }
	        JSONObject tfaProp = RMPTwoFactorHandler.getTwoFactorAuthProperties("TFA_RADIUS_AUTHENTICATOR");
	        String radiusUserPattern = tfaProp.optString("RADIUS_USER_NAME", null);
	        details.put("AUTH_SECRET_KEY", RMPTwoFactorHandler.getUserNameFromPattern(loginName, domainName, radiusUserPattern));
	        details.put("IS_SELF_ENROLLMENT", isSelfEnrollment);
	    } catch (Exception e) {
	    	logger.log(Level.INFO, "", e);
	    }
	    return details;
	}
	
	public JSONObject validate(HttpServletRequest request, HttpServletResponse response, JSONObject modeDetails) throws Exception {
		JSONObject  json        = new JSONObject();
		Boolean     isValidCode = Boolean.FALSE, isAdmin = Boolean.FALSE;
		ADSResourceBundle rbundle = I18N.getInstance().getBundle(request);
	    try {
	        HttpSession session = request.getSession();
	        String loginName = null, domainName = null, statusMessage = null;
	        boolean isSelfEnrollment = false;
	        if (session.getAttribute("ADS_SESSION_LOGIN_ID") != null) {
	            Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
	            Properties prop = CommonUtil.getUserDetails(loginId);
	            loginName = prop.getProperty("NAME");
	            domainName = prop.getProperty("DOMAINNAME");
	            isSelfEnrollment = true;
	        } else {
	            loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
	            domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
	        }
	        // The isAdmin flag set during login is passed on to isSkipped.
	        if(request.getSession().getAttribute("isAdmin")!=null && (Boolean) request.getSession().getAttribute("isAdmin")){
	        	isAdmin = Boolean.TRUE;
	        }
	        // A skipped check is counted as success without contacting the RADIUS server, and no
	        // audit entry is written.
	        if(isSkipped(loginName, domainName, modeDetails, isAdmin)) {
	        	session.setAttribute("TFA_SUCCESS", true);
	    		json.put("IS_VALID", Boolean.TRUE);
	    		return json;
	        }
	        String confirmCode   = modeDetails.optString("SECRET_KEY", null);
	        // getBoolean throws when TRUSTED_BROWSER is missing, which lands in the generic catch
	        // with IS_VALID false.
	        Boolean trustedBrowser = modeDetails.getBoolean("TRUSTED_BROWSER");
	        JSONObject tfaProp = RMPTwoFactorHandler.getTwoFactorAuthProperties("TFA_RADIUS_AUTHENTICATOR");
	        String radiusUserPattern = tfaProp.optString("RADIUS_USER_NAME", null);
	        String radiusUserName = RMPTwoFactorHandler.getUserNameFromPattern(loginName, domainName, radiusUserPattern);
	        
	        // Failing result codes arrive as a LoginException whose message is a bundle key,
	        // looked up in the generic catch below. Only an unlisted result code returns false and
	        // reaches the else branch.
	        isValidCode = radiusAuthenticate(loginName, domainName, radiusUserName, confirmCode);
	        if (isValidCode) {
	        	statusMessage="ads.login.twofactor.success";
	            if (isSelfEnrollment) {
	                // Self-enrollment removes every trusted browser of this user.
	                RMPTwoFactorHandler.deleteAllTrustedBrowsers(loginName, domainName);
	            }
	            session.setAttribute("TFA_SUCCESS", true);
	            // With a single Office 365 account, the domain suffix is dropped from the enrolled RADIUS user name
	            if(TenantConfigurationServer.getO365AccountsDetailsbyO365Account(domainName,false).length()==1 && radiusUserName.lastIndexOf("@") >= 0) {
	            	radiusUserName = radiusUserName.substring(0,radiusUserName.lastIndexOf("@"));
	            }
	            RMPTwoFactorHandler.enrollUserDetails(loginName, domainName, "TFA_RADIUS_AUTHENTICATOR", true, radiusUserName);
	            // The trusted-browser cookie is added only after a successful code check.
	            if (trustedBrowser) {
	                RMPTwoFactorAuthenticatorUtil.addCookie(request, response, loginName, domainName, "TFA_RADIUS_AUTHENTICATOR");
	            }
	        } else {
	        	statusMessage="ads.login.twofactor.invalid_secret_key";
		        json.put("ERROR_MESSAGE", rbundle.getString("ads.login.twofactor.invalid_secret_key"));
	        }
	        // An audit entry is written for both the success and the invalid-code outcome, but not
	        // when an exception was thrown.
	        updateTwoFactorAudit(request, loginName, domainName, "TFA_RADIUS_AUTHENTICATOR", isValidCode, statusMessage);
	    }  catch(NumberFormatException e){  
	    	// A malformed number is reported as an invalid code rather than as an internal error.
	    	json.put("ERROR_MESSAGE", rbundle.getString("ads.login.twofactor.invalid_secret_key")); 
	    }
	    catch (Exception e) {
	        logger.log(Level.INFO, "", e);
	        json.put("ERROR_MESSAGE", rbundle.getString(e.getMessage()));
	    }
	    // IS_VALID stays false on every exception path, because isValidCode is reassigned only by
	    // a completed RADIUS call.
	    json.put("IS_VALID", isValidCode);
	    return json;
	}
	
	/**
	 * The server settings are read from the RADIUS TFA properties on every call, with defaults for
	 * any missing key: port 1812, protocol PAP, 3 retries and a timeout of 5. They are passed to
	 * the three-argument radiusAuthenticate overload as a Properties object.
	 */
	public boolean radiusAuthenticate(String loginName, String domainName, String radiusUserName, String confirmCode) throws Exception {
		String errorMsg = null, radiusServer = null, radiusSecret = "", radiusPort = "",
				retries = "", authType = "";
		boolean status = false;
		String timeOut = "";
		Properties serverProps = new Properties();
		try {
			JSONObject tfaProp = RMPTwoFactorHandler.getTwoFactorAuthProperties("TFA_RADIUS_AUTHENTICATOR");
			radiusServer = tfaProp.optString("SERVER_NAME", null);
			radiusPort = tfaProp.optString("SERVER_PORT", "1812");
			radiusSecret = tfaProp.optString("SERVER_SECRET", "testing123");
			authType = tfaProp.optString("SERVER_PROTOCOL", "PAP");
			retries = tfaProp.optString("AUTH_RETRIES","3");
			timeOut=tfaProp.optString("TIME_OUT", "5");
			
			serverProps.put("PORT", radiusPort);
			serverProps.put("SERVERSECRET", radiusSecret);
			serverProps.put("PROTOCOL", authType);
			serverProps.put("SERVERNAME", radiusServer);
			serverProps.put("RETRIES", retries);
			serverProps.put("TIMEOUT", timeOut);
			
			int result = radiusAuthenticate(radiusUserName, confirmCode, serverProps);
			
			// Result codes of the RADIUS client: negative values and 0 are client-side failures, the rest are RADIUS reply codes
			switch (result) {
				// Each failing case sets a bundle key, and the finally block throws it as a
				// LoginException.
				case -2:
					logger.log(Level.SEVERE, "RADIUS Authentication Failed");
					errorMsg = "ads.login.twofactor.radius.error.authentication_failed_no_respone";
					break;
				case -1:
					logger.log(Level.SEVERE, "RADIUS Authentication Failed");
					errorMsg = "ads.login.twofactor.radius.error.authentication_submit_failed";
					break;
				case 0:
					logger.log(Level.SEVERE, "Received bad packet");
					errorMsg = "ads.login.twofactor.radius.error.bad_packet";
					break;
				case -3:
					logger.log(Level.SEVERE, "Unknown RADIUS Host Server");
					errorMsg = "ads.login.twofactor.radius.error.unknown_host";
					break;
				// Code 2 is the only case that sets status to true. Any code not listed, such as 1
				// or 4, leaves both status and errorMsg untouched, so the method returns false.
				case 2:
					logger.log(Level.SEVERE, "Authenticated");
					status = true;
					break;
				case 3:
					logger.log(Level.SEVERE, "Invalid RADIUS Password");
					errorMsg = "ads.login.twofactor.radius.error.invalid_pwd";
					break;
				case 11:
					logger.log(Level.SEVERE, "Access was challenged. Can't handle this yet.");
					errorMsg = "ads.login.twofactor.radius.error.access_challenged";
					break;
				case -4:
					logger.log(Level.SEVERE, "RADIUS Authentication Failed");
					errorMsg = "ads.login.twofactor.radius.error.authentication_failed";
					break;
			}
		} catch (Exception e) {
			// Exceptions thrown before the switch keep only their message in the new
			// LoginException; errorMsg is still null then, so this exception is the one that
			// leaves the method.
			logger.log(Level.INFO, "Radius failed: ", e);
			throw new LoginException(e.getMessage());
		} finally {
			// This throws after a normal exit from the switch, so a failing code never reaches the
			// return below.
			if (errorMsg != null) {
				throw new LoginException(errorMsg);
			}
		}
		return status;
	}

	private void removeTFASessionAttributes(HttpSession session) {
		// These five keys are the name and factor state that login() sets while factors are
		// pending.
		session.removeAttribute("MULTI_FACTOR_AUTH");
		session.removeAttribute("MULTI_FACTOR_LOGIN_NAME");
		session.removeAttribute("MULTI_FACTOR_DOMAIN_NAME");
		session.removeAttribute("TFA_LOGIN_NAME");
		session.removeAttribute("TFA_DOMAIN_NAME");
	}
}
