/*
 * Runs the Microsoft Authenticator (TOTP) step of a multi-factor web login, and serves the
 * enrollment and code-check requests for that step. validate() checks a submitted code against the
 * user's pending or enrolled secret and, on success, sets the session flag TFA_SUCCESS. login()
 * later calls authenticate(), which consumes that flag, so validate must succeed in the same
 * session before login. Between factor rounds login() keeps its progress in session attributes:
 * the factor map, the user's name and domain, and a cached directory check. It then either throws
 * a LoginException naming the next factor or, when none remains, builds the user principal and
 * removes that progress.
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
import com.calvodex.ads.fw.authentication.twofactor.impl.ADSMicrosoftAuthenticator;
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

public class RMPMicrosoftAuthenticator extends ADSMicrosoftAuthenticator {

  private static Logger out = Logger.getLogger("ADSLogger");

  /**
   * Returns true only when no factor remains. Returns false when authenticate() fails or an
   * unexpected exception is logged. Throws LoginException for rule violations, and with the
   * message "FACTOR_AUTH~<id>" to send the caller to the next factor.
   */
  @Override
  public boolean login() throws LoginException {
    try {
      if (callbackHandler == null) {
        throw new LoginException("No callbackHandler specified");
      }
      // The array order must match the index casts below: name, password, service, servlet
      // request, domain.
      Callback[] callbacks =
          new Callback[] {new NameCallback("Login name : ", "loginname"), new PasswordCallback("Password : ", false),
              new ServiceCallback(), new ServletCallback(), new DomainCallback()};
      try {
        callbackHandler.handle(callbacks);
        this.loginName = ((NameCallback) callbacks[0]).getName();
        this.password = new String(((PasswordCallback) callbacks[1]).getPassword());
        this.serviceName = ((ServiceCallback)callbacks[2]).getServiceName();
        this.request = ((ServletCallback)callbacks[3]).getHttpServletRequest();
        this.domainName = ((DomainCallback)callbacks[4]).getDomainName();
        out.log(Level.FINE, "domainName :: [{0}]", new Object[]{this.domainName});
        // With no request, the local host name is used for both the server host and the remote
        // host.
        this.serverHostName = this.request == null ? AuthUtil.getLocalHostName() : this.request.getServerName();
        this.hostName = this.request == null ? this.serverHostName : this.request.getRemoteHost();
        out.log(Level.FINEST, "loginName obtained via callbacks are : {0}", loginName);
      } catch (Exception e) {
        out.log(java.util.logging.Level.SEVERE, "Error occured while handling callbacks: ", e);
        throw new LoginException("Error occured while handling callbacks");
      }
      session = request.getSession();
      // An earlier round stored the user in the session, so this round's name and domain must
      // match it, ignoring case. On a mismatch the stored names are put back, so the finally block
      // reports them, and the session is invalidated, which ends the flow.
      if(session.getAttribute("MULTI_FACTOR_LOGIN_NAME") != null || session.getAttribute("MULTI_FACTOR_DOMAIN_NAME") != null) {
    	  String authLoginName = (String) session.getAttribute("MULTI_FACTOR_LOGIN_NAME");
    	  String authDomainName = (String) session.getAttribute("MULTI_FACTOR_DOMAIN_NAME");
          if (!(loginName.equalsIgnoreCase(authLoginName) && domainName.equalsIgnoreCase(authDomainName))) {
    		  	loginName = authLoginName;
    		  	domainName = authDomainName;
              session.invalidate();
        	  throw new LoginException("ads.login.session_attrib_differs_exception");
          }
      }
	  // The rule named here must belong to the current factor's AuthDO list; it is checked after
	  // the factor is found.
	  authRule = request.getParameter("AUTHRULE_NAME");
      Class classToInvoke = Class.forName(className);
      ADSAuthInterface authInterface = (ADSAuthInterface) classToInvoke.newInstance();
      // Directory validity is checked once per user in a session; IS_VALID_USER with the same name
      // and domain skips the lookup on later factor rounds.
      if(loginName != null && domainName != null && (session.getAttribute("IS_VALID_USER") == null || !((Boolean) session.getAttribute("IS_VALID_USER"))
    		  || !loginName.equalsIgnoreCase((String) session.getAttribute("IS_VALID_USER_LOGIN_NAME"))
    		  || !domainName.equalsIgnoreCase((String) session.getAttribute("IS_VALID_USER_DOMAIN_NAME")))) {
    		// The directory lookup uses the AAA mapping domain name, while the session caches the
    		// domain name as submitted.
    		boolean isValidUser = authInterface.isValidUser(loginName, RMPAuthenticatorUtil.getAAAMappingDomainName(domainName));
    		if (!isValidUser) {
    			throw new LoginException("ads.login.invalid_user_exception");
    		}
    		session.setAttribute("IS_VALID_USER", true);
    		session.setAttribute("IS_VALID_USER_LOGIN_NAME", loginName);
    		session.setAttribute("IS_VALID_USER_DOMAIN_NAME", domainName);
    	  }
    	  // The factor map is loaded once per session and reused. Each value holds an AUTHDO_LIST.
    	  // Status changes below mutate this map, and it is written back to the session
    	  // afterwards.
    	  TreeMap<Long, JSONObject> multiFactorAuth = null;
    	  if(session.getAttribute("MULTI_FACTOR_AUTH") == null) {
    		  multiFactorAuth = RMPAuthenticatorUtil.getMultiFactorConfig();
    		  session.setAttribute("MULTI_FACTOR_AUTH", multiFactorAuth);
    	  } else {
    		  multiFactorAuth = (TreeMap)session.getAttribute("MULTI_FACTOR_AUTH");
    	  }
    	  Long currentAuthFactor =  RMPAuthenticatorUtil.getCurrentAuthFactor(multiFactorAuth);
    	  List<ADSAuthDO> authDOs = (List<ADSAuthDO>) multiFactorAuth.get(currentAuthFactor).get("AUTHDO_LIST");
          if (!RMPAuthenticatorUtil.isValidAuthRule(authDOs, authRule)) {
         	throw new LoginException("ads.login.page.invalid_auth_rule");
          }

      // authenticate() only checks the TFA_SUCCESS flag that validate() sets; no password is
      // checked here.
      boolean authResult = authenticate();
      if (!authResult) {
    	  boolean result = false;
    	  return result;
      }
      // The domain is mapped to its AAA name only when isO365User is present and false; null or
      // true leave it as is.
      if((session.getAttribute("isO365User") != null) && (Boolean)session.getAttribute("isO365User") == false){
    	  	domainName = RMPAuthenticatorUtil.getAAAMappingDomainName(domainName);
      }

      //multi-factor auth
		if (!(ADS_AUTHENTICATION.equals(domainName)) || RMPTwoFactorHandler.isForceTFAEnabled()) {
    	  // The current factor must be marked done before asking for the next one, or
    	  // getNextFactorAuth could return it again.
    	  RMPAuthenticatorUtil.setCurrentAuthFactorStatus(multiFactorAuth, currentAuthFactor, Boolean.TRUE);
    	  Long nextFactorId = RMPAuthenticatorUtil.getNextFactorAuth(multiFactorAuth, currentAuthFactor, loginName, domainName);
          Boolean isCustomTwoFactorAuthenticated = session.getAttribute("CUSTOM_SSO_TWO_FACTOR_AUTHENTICATED") != null ? ((Boolean)session.getAttribute("CUSTOM_SSO_TWO_FACTOR_AUTHENTICATED")).booleanValue() : false;
          Boolean skipTwoFactorAuthentication = session.getAttribute("SKIP_TWO_FACTOR_AUTHENTICATION") != null ? ((Boolean)session.getAttribute("SKIP_TWO_FACTOR_AUTHENTICATION")).booleanValue() : false;
		// If custom SSO already passed the second factor, or it is skipped, that factor is marked
		// done and the next one is looked up again. For example, with current 1 and next
		// SECOND_FACTOR_AUTH, the second factor is marked done and the result may become null,
		// which completes the login.
		if ((isCustomTwoFactorAuthenticated || skipTwoFactorAuthentication) && RMPAuthenticatorUtil.SECOND_FACTOR_AUTH.equals(nextFactorId)) {
            RMPAuthenticatorUtil.setCurrentAuthFactorStatus(multiFactorAuth, nextFactorId, Boolean.TRUE);
            nextFactorId = RMPAuthenticatorUtil.getNextFactorAuth(multiFactorAuth, currentAuthFactor, loginName, domainName);
        }
    	  session.setAttribute("MULTI_FACTOR_AUTH", multiFactorAuth);
    	  session.setAttribute("MULTI_FACTOR_LOGIN_NAME", loginName);
    	  session.setAttribute("MULTI_FACTOR_DOMAIN_NAME", domainName);
			session.setAttribute("TFA_LOGIN_NAME", loginName);
			session.setAttribute("TFA_DOMAIN_NAME", domainName);
			// Marks the session as admin when "admin" in this domain resolves to the same user id
			// as admin in ADS_AUTHENTICATION. validate() reads this flag when it decides whether
			// to skip.
			if (loginName.equalsIgnoreCase("admin") && AuthUtil.getUserId(loginName, domainName) == AuthUtil.getUserId("admin", ADS_AUTHENTICATION)) {
				session.setAttribute("isAdmin", true);
			}
			// The state saved above stays in the session, so the next round resumes from the
			// factor named in the message.
			if (nextFactorId != null) {
				throw new LoginException("FACTOR_AUTH~"+nextFactorId);
			}
		}
    	  
      // Reached when no factor remains, or when the multi-factor branch was not taken.
      accountDO = authInterface.createUserPrincipal(request, loginName, serviceName, domainName);
      this.principal = new UserPrincipal(loginName);
      Row loginRow = accountDO.getRow("AaaLogin");
      Long loginId = (Long)loginRow.get("LOGIN_ID");
      // validate() and getEnrollmentDetails() treat a session that holds this id as
      // self-enrollment by a user who is already logged in.
      session.setAttribute("ADS_SESSION_LOGIN_ID", loginId);
      // Leaves the IS_VALID_USER attributes in place; only the per-flow names and the factor map
      // are removed.
      removeTFASessionAttributes(session);
      return true;
    } catch (LoginException loginException) {
    	throw loginException;
    } catch (Exception e) {
      out.log(Level.INFO, "", e);
    } finally {
      // Runs on success and on failure alike, so the login page can show the names, including
      // those restored after a mismatch.
      request.setAttribute("LOGIN_NAME", loginName);
      request.setAttribute("DOMAIN_NAME", domainName);
    }
    return false;
  }

  /**
   * The flag is used once: it is removed after a successful read, so each login round needs a
   * fresh success from validate(). Any failure is rethrown as a LoginException with the same
   * message.
   */
  @Override
  public boolean authenticate() throws LoginException {
    logger.log(Level.FINE, "ADS MS Authenticator authenticate invoked with loginName {0}, domainName {1}",
        new Object[] {loginName, domainName});
    try {
      HttpSession session = request.getSession();
      boolean isTFASuccess = session.getAttribute("TFA_SUCCESS") != null ? (Boolean) session.getAttribute("TFA_SUCCESS") : false;
      if (!isTFASuccess)
        throw new LoginException("ads.login.twofactor.invalid_secret_key");
      session.removeAttribute("TFA_SUCCESS");
    } catch (Exception e) {
      throw new LoginException(e.getMessage());
    }
    return true;
  }

  /**
   * A logged-in user (one with ADS_SESSION_LOGIN_ID) is self-enrolling and gets a new key every
   * time. A user in the middle of login is identified by the TFA names and gets a new key only
   * when not yet enrolled; otherwise the stored key is returned. Errors are logged and whatever
   * details were built so far are returned.
   */
  @Override
  public JSONObject getEnrollmentDetails(HttpServletRequest request) throws Exception {
    JSONObject details = new JSONObject();
    try {
      HttpSession session = request.getSession();
      boolean isSelfEnrollment = false;
      String loginName = null;
      String domainName = null;
      if(session.getAttribute("ADS_SESSION_LOGIN_ID") != null) {
          Long loginId = (Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
          Properties prop = CommonUtil.getUserDetails(loginId);
          loginName = prop.getProperty("NAME");
          domainName = prop.getProperty("DOMAINNAME");
    	  isSelfEnrollment = true;
      }
      else {
    	  loginName = (String)session.getAttribute("TFA_LOGIN_NAME");
    	  domainName = (String)session.getAttribute("TFA_DOMAIN_NAME");
      }
	JSONObject userdetails = RMPTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName, "TFA_MS_AUTHENTICATOR");
		if (isSelfEnrollment || !userdetails.has("IS_ENROLLED") || !userdetails.getBoolean("IS_ENROLLED")) {
        details = getNewKey(loginName, domainName);
	      } else {
	        String key = userdetails.optString("ATTRIBUTE_VALUE", (String)null);
	        details.put("AUTH_SECRET_KEY", key);
	        // The enrolled secret goes back through putKey, the same call getNewKey uses for a new
	        // secret.
	        putKey(loginName, domainName, key, new String(), "TFA_MS_AUTHENTICATOR");
	      }
	      details.put("IS_SELF_ENROLLMENT", isSelfEnrollment);
	    } catch (Exception e) {
	      logger.log(Level.INFO, "", e);
	    }
	    return details;
	  }
  
  /**
   * Generates a TOTP key for the user's account name and stores it through putKey. If generation
   * fails an empty object is returned; if only putKey fails, the generated object is still
   * returned.
   */
  public static JSONObject getNewKey(String loginName,String domainName) {
	    JSONObject jObject = new JSONObject();
	    try {
	      String accountName = ADSTwoFactorTOTPUtil.getTOTPAccountName(loginName, domainName);
	      jObject = ADSTwoFactorTOTPUtil.getNewKey(accountName);
	      String secret = jObject.optString("AUTH_SECRET_KEY", (String)null);
	      putKey(loginName, domainName, secret, new String(), "TFA_MS_AUTHENTICATOR");
	    } catch (Exception e) {
	      logger.log(Level.INFO, "", e);
	    } 
	    return jObject;
	  }


  /**
   * Returns JSON with IS_VALID and, when the check fails, ERROR_MESSAGE. A skip, or a valid code
   * that has not been used, sets TFA_SUCCESS for the later login() call.
   */
  @Override
public JSONObject validate(HttpServletRequest request, HttpServletResponse response, JSONObject modeDetails) throws Exception{
	JSONObject json = new JSONObject();
	Boolean isValidCode = Boolean.FALSE;
	Boolean isAdmin = Boolean.FALSE;
    ADSResourceBundle rbundle = I18N.getInstance().getBundle(request);
    try {
      HttpSession session = request.getSession();
      String loginName = null;
      String domainName = null;
      String statusMessage = null;
      boolean isSelfEnrollment = false;
      if(session.getAttribute("ADS_SESSION_LOGIN_ID") != null) {
          Long loginId = (Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
          Properties prop = CommonUtil.getUserDetails(loginId);
          loginName = prop.getProperty("NAME");
          domainName = prop.getProperty("DOMAINNAME");
    	  isSelfEnrollment = true;
      }
      else {
    	  loginName = (String)session.getAttribute("TFA_LOGIN_NAME");
    	  domainName = (String)session.getAttribute("TFA_DOMAIN_NAME");
      }

      JSONObject userdetails = RMPTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
        boolean isEnrollmentNeeded = AbstractRMPTwoFactorAuthenticator.isEnrollmentNeeded(loginName, domainName, isSelfEnrollment);

		// Handles only users who need enrollment or whose configured module is this one. Anyone
		// else hits "Invalid Authenticator", which ends in an ERROR_MESSAGE with IS_VALID false.
		if (isEnrollmentNeeded || userdetails.optString("PAMMODULE_NAME").equalsIgnoreCase("TFA_MS_AUTHENTICATOR")) {
				if (request.getSession().getAttribute("isAdmin") != null && (Boolean) request.getSession().getAttribute("isAdmin")) {
					isAdmin = Boolean.TRUE;
				}
	        
			// A skipped user gets TFA_SUCCESS without entering any code.
			if (isSkipped(loginName, domainName, modeDetails, isAdmin)) {
	          session.setAttribute("TFA_SUCCESS", Boolean.valueOf(true));
	          json.put("IS_VALID", Boolean.TRUE);
	          return json;
	        } 
	        String confirmCode = modeDetails.optString("SECRET_KEY", (String)null);
	        // getBoolean throws if TRUSTED_BROWSER is absent; the general catch then returns its
	        // message as the error.
	        Boolean trustedBrowser = Boolean.valueOf(modeDetails.getBoolean("TRUSTED_BROWSER"));
	        String secretKey = null;
	        // During enrollment the pending key from getKey is used. Otherwise, or when that key
	        // is empty, the enrolled ATTRIBUTE_VALUE is used.
	        if (isEnrollmentNeeded) {
	          JSONObject details = getKey(loginName, domainName);
	          if (details != null && details.has("KEY"))
	            secretKey = (String)details.get("KEY"); 
	        } 
	        if (secretKey == null || secretKey.equals("")) {
	          JSONObject details = RMPTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
	          if (details.has("ATTRIBUTE_VALUE"))
	            secretKey = details.optString("ATTRIBUTE_VALUE", (String)null); 
	        } 
	        // A missing or non-numeric code throws NumberFormatException, which is reported as an
	        // invalid secret key.
	        Long code = new Long(confirmCode);
	        // If no secret is found, nothing is checked or audited, and IS_VALID stays false with
	        // no error message.
	        if (secretKey != null) {
	          Calendar cal = Calendar.getInstance();
	          cal.setTimeZone(TimeZone.getTimeZone(TimeUtil.getConfiguredTimeZone()));
	          long time = cal.getTimeInMillis();
	          JSONObject modeParams = RMPTwoFactorHandler.getTwoFactorAuthProperties("TFA_MS_AUTHENTICATOR");
	          long modeId = RMPTwoFactorHandler.getTwoFactorAuthModeID("TFA_MS_AUTHENTICATOR");
	          // The allowed variance defaults to 5 when the mode properties do not set it.
	          JSONObject checkTOTPValidity = ADSTwoFactorTOTPUtil.checkTOTPValidity(secretKey, code, time, modeParams.optInt("TOTP_TIME_VARIANCE", 5));
	          isValidCode = checkTOTPValidity.optBoolean("STATUS");
	          if (isValidCode.booleanValue()) {
	            // Guards against replay: a code already used within the window (variance with a 30
	            // step) is rejected even though it is valid.
	            if (!ADSTwoFactorTOTPUtil.isTOTPUsed(code.toString(), modeParams.optInt("TOTP_TIME_VARIANCE", 5), time, 30, modeId, loginName, domainName)) {
	              statusMessage = "ads.login.twofactor.success";
	              if (isSelfEnrollment) {
	            	  // A self-enrolling user who confirms a key loses all trusted browsers and
	            	  // the list of used codes.
	            	  RMPTwoFactorHandler.deleteAllTrustedBrowsers(loginName, domainName);
	                ADSTwoFactorTOTPUtil.clearUsedTOTPBuffer(loginName, domainName);
	              } 
	              session.setAttribute("TFA_SUCCESS", Boolean.valueOf(true));
	              if (isEnrollmentNeeded)
	            	  RMPTwoFactorHandler.enrollUserDetails(loginName, domainName, "TFA_MS_AUTHENTICATOR", true, secretKey); 
	              if (trustedBrowser.booleanValue())
	                  RMPTwoFactorAuthenticatorUtil.addCookie(request, response, loginName, domainName, "TFA_MS_AUTHENTICATOR"); 
	              // Records the code with its verified timestamp so the replay check above rejects
	              // it later.
	              ADSTwoFactorTOTPUtil.addUsedTOTPToBuffer(loginName, domainName, modeId, checkTOTPValidity.optLong("VERIFIED_TIMESTAMP"), code.toString());
	            } else {
	              isValidCode = Boolean.valueOf(false);
	              session.setAttribute("TFA_FAILURE_MSG", "ads.login.twofactor.alert_used_totp");
	              statusMessage = "ads.login.twofactor.alert_used_totp";
	              json.put("ERROR_MESSAGE", rbundle.getString("ads.login.twofactor.alert_used_totp"));
	            } 
	          } else {
	            statusMessage = "ads.login.twofactor.invalid_secret_key";
	            json.put("ERROR_MESSAGE", rbundle.getString("ads.login.twofactor.invalid_secret_key"));
	          } 
	          // The no-argument clear runs after every checked code, whether it was valid or not.
	          ADSTwoFactorTOTPUtil.clearUsedTOTPBuffer();
	          // Valid, reused and invalid codes are all audited, each with its own status key.
	          updateTwoFactorAudit(request, loginName, domainName, "TFA_MS_AUTHENTICATOR", isValidCode, statusMessage);
	        } 
	      } else {
	        throw new Exception("Invalid Authenticator");
	      } 
	    } catch (NumberFormatException e) {
	      json.put("ERROR_MESSAGE", rbundle.getString("ads.login.twofactor.invalid_secret_key"));
	    } catch (Exception e) {
	      logger.log(Level.INFO, "", e);
	      json.put("ERROR_MESSAGE", e.getMessage());
	    } 
	    json.put("IS_VALID", isValidCode);
	    return json;
	  }
  
  /**
   * Removes only the flow attributes; the IS_VALID_USER cache and TFA_SUCCESS are handled
   * elsewhere.
   */
  private void removeTFASessionAttributes(HttpSession session) {
      session.removeAttribute("MULTI_FACTOR_AUTH");
      session.removeAttribute("MULTI_FACTOR_LOGIN_NAME");
      session.removeAttribute("MULTI_FACTOR_DOMAIN_NAME");
		session.removeAttribute("TFA_LOGIN_NAME");
		session.removeAttribute("TFA_DOMAIN_NAME");
  }
  
}
