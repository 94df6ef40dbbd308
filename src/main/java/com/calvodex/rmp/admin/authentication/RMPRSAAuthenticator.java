/*
 * Performs a multi-step login in which the first factor is checked and then an RSA passcode step
 * can follow. login() gathers credentials through callbacks and checks that they match any
 * identity already pinned in the HTTP session. It then tracks factor progress in a session-cached
 * configuration and either throws a LoginException naming the next pending factor or builds the
 * user principal. The names login() leaves in the session (TFA_LOGIN_NAME/TFA_DOMAIN_NAME or
 * ADS_SESSION_LOGIN_ID) are the identity rsaAuthenticate verifies. rsaAuthenticate keeps its step
 * state in the session under TFA_RSA_AUTHENTICATOR, and getRSAConnector chooses the SDK or API
 * connector for it.
 */
package com.calvodex.rmp.admin.authentication;

import com.adventnet.authentication.UserPrincipal;
import com.adventnet.authentication.callback.DomainCallback;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSAuthDO;
import com.calvodex.ads.fw.authentication.ADSAuthInterface;
import com.calvodex.ads.fw.authentication.twofactor.impl.ADSRSAAuthenticator;
import com.calvodex.ads.fw.authentication.twofactor.impl.rsa.RSAAPIConnector;
import com.calvodex.ads.fw.authentication.twofactor.impl.rsa.RSAConnector;
import com.calvodex.ads.fw.authentication.twofactor.impl.rsa.RSASDKConnector;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.util.CommonUtil;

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

public class RMPRSAAuthenticator extends ADSRSAAuthenticator{
	/**
	 * login() logs through this field, while the cleanup in rsaAuthenticate logs through a
	 * separate inherited field named logger.
	 */
	private static Logger out = Logger.getLogger("ADSLogger");

	/**
	 * Returns false only when authenticate() fails. Every other rejection is thrown as a
	 * LoginException whose message is a key or a "FACTOR_AUTH~<id>" marker, and true is returned
	 * once the principal exists.
	 */
	public boolean login() throws LoginException {
		try {
			// Callbacks obtain the name and password
			if (callbackHandler == null) {
				throw new LoginException("No callbackHandler specified");
			}
			// The handler fills these five callbacks by type, and the reads below depend on this
			// exact index order.
			Callback[] callbacks = new Callback[5];
			callbacks[0] = new NameCallback("Login name : ", "loginname");
			callbacks[1] = new PasswordCallback("Password : ", false);
			callbacks[2] = new ServiceCallback();
			callbacks[3] = new ServletCallback();
			callbacks[4] = new DomainCallback();

			try {
				callbackHandler.handle(callbacks);
				loginName = ((NameCallback) callbacks[0]).getName();
				// A null password array makes this constructor throw, and the catch below turns
				// that into the generic callback LoginException.
				password = new String(((PasswordCallback) callbacks[1]).getPassword());
				serviceName = ((ServiceCallback) callbacks[2]).getServiceName();
				request = ((ServletCallback) callbacks[3]).getHttpServletRequest();
				domainName = ((DomainCallback) callbacks[4]).getDomainName();

				out.log(Level.FINE, "domainName :: [{0}]", domainName);
				// Without a servlet request, the server name falls back to the local host name and
				// the remote host is set to that same value.
				serverHostName = (request == null) ? AuthUtil.getLocalHostName() : request.getServerName();
				hostName = (request == null) ? serverHostName : request.getRemoteHost();

				out.log(Level.FINEST, "loginName obtained via callbacks are : {0}", loginName);
			} catch (Exception e) {
				out.log(Level.SEVERE, "Error occured while handling callbacks: ", e);
				throw new LoginException("Error occured while handling callbacks");
			}

			session = request.getSession();

			// Once an earlier factor has pinned a user, a request for a different name or domain
			// ends the session. The pinned names are restored first so that the finally block
			// reports the original identity.
			if (session.getAttribute("MULTI_FACTOR_LOGIN_NAME")!=null || session.getAttribute("MULTI_FACTOR_DOMAIN_NAME")!=null) {
				String authLoginName=(String) session.getAttribute("MULTI_FACTOR_LOGIN_NAME");
				String authDomainName=(String) session.getAttribute("MULTI_FACTOR_DOMAIN_NAME");
				if(!loginName.equalsIgnoreCase(authLoginName) || !domainName.equalsIgnoreCase(authDomainName)){
					loginName = authLoginName;
					domainName = authDomainName;
					session.invalidate();
					throw new LoginException("ads.login.session_attrib_differs_exception");
				}
			}

			authRule = request.getParameter("AUTHRULE_NAME");

			// className is inherited, and the class must have an accessible no-argument
			// constructor for newInstance to work.
			Class<?> classToInvoke = Class.forName(className);
			ADSAuthInterface authInterface = (ADSAuthInterface) classToInvoke.newInstance();

			// User validity is checked once per user in a session; a stored true for the same name
			// and domain skips the lookup on later factors.
			if (loginName != null && domainName != null && (session.getAttribute("IS_VALID_USER")== null || !((Boolean)session.getAttribute("IS_VALID_USER")).booleanValue()
					|| !loginName.equalsIgnoreCase((String) session.getAttribute("IS_VALID_USER_LOGIN_NAME"))
					|| !domainName.equalsIgnoreCase((String) session.getAttribute("IS_VALID_USER_DOMAIN_NAME"))) ) {
				boolean isValidUser = authInterface.isValidUser(loginName, RMPAuthenticatorUtil.getAAAMappingDomainName(domainName));
				if(!isValidUser) {
					throw new LoginException("ads.login.invalid_user_exception");
				}
				else {
					session.setAttribute("IS_VALID_USER", true);
					session.setAttribute("IS_VALID_USER_LOGIN_NAME", loginName);
					session.setAttribute("IS_VALID_USER_DOMAIN_NAME", domainName);
				}
			}


			// The factor configuration lives in the session so that progress survives between
			// requests, and only the first request loads it.
			TreeMap<Long, JSONObject> multiFactorAuth = null;
			if (session.getAttribute("MULTI_FACTOR_AUTH")== null) {
				multiFactorAuth = RMPAuthenticatorUtil.getMultiFactorConfig();
				session.setAttribute("MULTI_FACTOR_AUTH", multiFactorAuth);
			}
			else{
				multiFactorAuth = (TreeMap<Long, JSONObject>) session.getAttribute("MULTI_FACTOR_AUTH");
			}

			Long currentAuthFactor = RMPAuthenticatorUtil.getCurrentAuthFactor(multiFactorAuth);

			// Each factor's JSON entry carries the list of authentication objects allowed for that
			// step, and AUTHRULE_NAME must match one of them.
			List<ADSAuthDO> authDOs = (List<ADSAuthDO>) multiFactorAuth.get(currentAuthFactor).get("AUTHDO_LIST");

			if(!RMPAuthenticatorUtil.isValidAuthRule(authDOs, authRule))
			{
				throw new LoginException("ads.login.page.invalid_auth_rule");
			}

			boolean authResult = authenticate();

			if(!authResult){
				// Failure of the current factor is reported as a plain false, not as an exception.
				boolean loginFailed = Boolean.valueOf(false);
				return loginFailed;
			}

			// The domain is mapped only when the flag is present and false, so an absent flag
			// leaves domainName unchanged.
			if(session.getAttribute("isO365User") != null && ! ((Boolean)session.getAttribute("isO365User")).booleanValue())
			{
				domainName = RMPAuthenticatorUtil.getAAAMappingDomainName(domainName);
			}

			// Factor bookkeeping runs for any domain other than ADS_AUTHENTICATION, and for that
			// domain only when forced TFA is on. Otherwise control goes straight to principal
			// creation.
			if(! ADS_AUTHENTICATION.equals(domainName) || RMPTwoFactorHandler.isForceTFAEnabled())
			{
				// The current factor is marked complete before the next one is asked for, so the
				// lookup can take this factor's completion into account.
				RMPAuthenticatorUtil.setCurrentAuthFactorStatus(multiFactorAuth,currentAuthFactor, Boolean.TRUE);
				Long nextFactorId = RMPAuthenticatorUtil.getNextFactorAuth(multiFactorAuth, currentAuthFactor, loginName, domainName);

				boolean isCustomTwoFactorAuthenticated = session.getAttribute("CUSTOM_SSO_TWO_FACTOR_AUTHENTICATED") != null ? ((Boolean) session.getAttribute("CUSTOM_SSO_TWO_FACTOR_AUTHENTICATED")).booleanValue() : false;
				boolean skipTwoFactorAuthentication = session.getAttribute("SKIP_TWO_FACTOR_AUTHENTICATION") != null ? ((Boolean) session.getAttribute("SKIP_TWO_FACTOR_AUTHENTICATION")).booleanValue() : false;

				// If SSO already did two-factor authentication or it is to be skipped, and the
				// second factor is next, that factor is marked complete and the next factor is
				// looked up again.
				if((isCustomTwoFactorAuthenticated || skipTwoFactorAuthentication) && RMPAuthenticatorUtil.SECOND_FACTOR_AUTH.equals(nextFactorId)) {
					RMPAuthenticatorUtil.setCurrentAuthFactorStatus(multiFactorAuth, nextFactorId, Boolean.TRUE);
					nextFactorId = RMPAuthenticatorUtil.getNextFactorAuth(multiFactorAuth, currentAuthFactor, loginName, domainName);
				}

				// The updated progress and pinned identity are written back before a possible
				// throw, so the next request resumes from them.
				session.setAttribute("MULTI_FACTOR_AUTH", multiFactorAuth);
				session.setAttribute("MULTI_FACTOR_LOGIN_NAME", loginName);
				session.setAttribute("MULTI_FACTOR_DOMAIN_NAME", domainName);
				session.setAttribute("TFA_LOGIN_NAME", loginName);
				session.setAttribute("TFA_DOMAIN_NAME", domainName);


				// isAdmin is set only when the name is "admin" and its user id equals that of the
				// admin account in ADS_AUTHENTICATION.
				if (loginName.equalsIgnoreCase("admin") && AuthUtil.getUserId(loginName, domainName) == AuthUtil.getUserId("admin", ADS_AUTHENTICATION)) {
					session.setAttribute("isAdmin", true);
				}

				// A pending factor is signalled through the exception message. For example, next
				// factor 2 gives "FACTOR_AUTH~2", which the caller has to parse.
				if(nextFactorId != null) {
					throw new LoginException("FACTOR_AUTH~" +nextFactorId);
				}
			}

			// This point is reached once every factor is complete or the factor flow was skipped.
			// The stored LOGIN_ID is what rsaAuthenticate later prefers over the TFA names.
			accountDO = authInterface.createUserPrincipal(request, loginName, serviceName, domainName);
			principal = new UserPrincipal(loginName);
			Row loginRow = accountDO.getRow("AaaLogin");
			Long loginId = (Long)loginRow.get("LOGIN_ID");
			session.setAttribute("ADS_SESSION_LOGIN_ID", loginId);

			// Clearing the progress makes the next login start again from the first factor, while
			// the IS_VALID_USER attributes are kept.
			removeTFASessionAttributes(session);
		} catch (LoginException loginException) {
			// LoginExceptions pass through unchanged so their message keys reach the caller, and
			// anything else is wrapped with its cause.
			throw loginException;
		} catch (Exception e) {
			out.log(Level.INFO,"",e);
			LoginException loginException = new LoginException("Error occured during authentication");
			loginException.initCause(e);
			throw loginException;
		}finally {
			// The names are recorded on the request on every outcome, including the names restored
			// after an identity mismatch.
			request.setAttribute("LOGIN_NAME", loginName);
			request.setAttribute("DOMAIN_NAME", domainName);
		}
		return true;

	}



	private void removeTFASessionAttributes(HttpSession session) {
		session.removeAttribute("MULTI_FACTOR_AUTH");
		session.removeAttribute("MULTI_FACTOR_LOGIN_NAME");
		session.removeAttribute("MULTI_FACTOR_DOMAIN_NAME");


		session.removeAttribute("TFA_LOGIN_NAME");
		session.removeAttribute("TFA_DOMAIN_NAME");
	}

/**
 * Verifies one RSA passcode as a single step of a multi-request exchange. It returns true only on
 * ACCESS_OK without onDemandAccess, and every other path throws with a message key.
 */
private boolean rsaAuthenticate(HttpServletRequest request, HttpServletResponse response, JSONObject modeDetails) throws Exception {
		final String passCode = "PASS_CODE";
		HttpSession session = request.getSession();
		String loginName=null;
		String domainName=null;
		// After a completed login the identity comes from the stored login id, and before that it
		// comes from the TFA names set by login().
		if (session.getAttribute("ADS_SESSION_LOGIN_ID") != null) {
			Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
			Properties prop = CommonUtil.getUserDetails(loginId);
			loginName = prop.getProperty("NAME");
			domainName = prop.getProperty("DOMAINNAME");
		} else {
			loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
			domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
		}
		Boolean closeSession = false;
		RSAConnector rsaConnector = null;
		try {
			RSAConnector.RSAAuthnStatus status = RSAConnector.RSAAuthnStatus.ACCESS_DENIED;
			// RESET discards any stored step state, so the exchange restarts as a plain passcode
			// check.
			JSONObject rsaStatus = (session.getAttribute("TFA_RSA_AUTHENTICATOR") != null) ? (JSONObject) session.getAttribute("TFA_RSA_AUTHENTICATOR") : new JSONObject();
			if(modeDetails.has("RESET") && modeDetails.getBoolean("RESET")) {
				rsaStatus = new JSONObject();
			}
			// The policy is cleared on every call, and the state is stored before the connector
			// adds INTEG_TYPE to it.
			rsaStatus.put("PASS_CODE_POLICY", new JSONObject());
			session.setAttribute("TFA_RSA_AUTHENTICATOR", rsaStatus);

			// This copy is taken before getRSAConnector changes rsaStatus, so STATUS reflects the
			// previous request.
			JSONObject tfaProviderProps=new JSONObject(rsaStatus.toString());
			String passCodeStr = modeDetails.optString(passCode);
			if(passCodeStr.isEmpty()){
				throw new LoginException("ads.admin.logon_settings.tfa_settings.rsa_authenticator.api.invalid_input");
			}
			rsaConnector = getRSAConnector(rsaStatus, loginName);
			if (tfaProviderProps.has("STATUS")) {
				// With no stored STATUS the value stays ACCESS_DENIED, so neither special branch
				// is taken and the plain passcode check runs.
				status = tfaProviderProps.getEnum(RSAConnector.RSAAuthnStatus.class, "STATUS");
			}
			// In the new-PIN state the submitted code is treated as the new PIN, and this branch
			// always ends in an exception. An accepted PIN sets ERROR_STATUS to true and a
			// rejected one sets it to false.
			if (RSAConnector.RSAAuthnStatus.NEW_PIN_REQUIRED.equals(status)) {
				status = rsaConnector.setPin(passCodeStr);
				closeSession = true;
				tfaProviderProps.put("STATUS", status);
				if (RSAConnector.RSAAuthnStatus.PIN_ACCEPTED.equals(status)) {
					if(request.getParameter("onDemandAccess") != null) {
						rsaStatus.put("ERROR_STATUS", true);
						throw new LoginException("ads_login_twofactor_rsa_new_oda_pin_accepted");
					}
					rsaStatus.put("ERROR_STATUS", true);
					throw new LoginException("ads_login_twofactor_rsa_new_pin_accepted");
				} else {
					rsaStatus.put("ERROR_STATUS", false);
					throw new LoginException("ads_login_twofactor_rsa_new_pin_not_accepted");
				}
			}
			// In the next-code state the submitted code is checked as the follow-up tokencode.
			if (RSAConnector.RSAAuthnStatus.NEXT_CODE_REQUIRED.equals(status)) {
				status = rsaConnector.verifyNextPasscode(passCodeStr);
				tfaProviderProps.put("STATUS", status);
				closeSession = true;
			} else {
				status = rsaConnector.verifyPasscode(passCodeStr);
			}
			if (RSAConnector.RSAAuthnStatus.ACCESS_OK.equals(status)) {
				// With onDemandAccess present, success is turned into NEXT_CODE_REQUIRED, so the
				// caller gets the next-code exception instead of true.
				if(request.getParameter("onDemandAccess") == null) {
					closeSession = true;
					session.setAttribute("TFA_SUCCESS", true);
					session.removeAttribute("TFA_RSA_AUTHENTICATOR");
					return true;
				}
				else {
					status = RSAConnector.RSAAuthnStatus.NEXT_CODE_REQUIRED;
				}
			} else if (RSAConnector.RSAAuthnStatus.NEW_PIN_REQUIRED.equals(status)) {
				// The status is still NEW_PIN_REQUIRED after this call, so control reaches the
				// final "FAILED" exception.
				rsaConnector.handlePinChange(session, rsaStatus);
			} else if (RSAConnector.RSAAuthnStatus.ACCESS_DENIED.equals(status) || RSAConnector.RSAAuthnStatus.NEXT_CODE_BAD.equals(status)) {
				closeSession = true;
				rsaStatus.put("ERROR_STATUS", false);
				throw new LoginException("ads_login_twofactor_rsa_invalid_passcode");
			}

			// Saving NEXT_CODE_REQUIRED makes the next call take the verifyNextPasscode branch.
			if (RSAConnector.RSAAuthnStatus.NEXT_CODE_REQUIRED.equals(status)) {
				JSONObject rsaPinData = new JSONObject();
				rsaStatus.put("ERROR_STATUS", true);
				rsaStatus.put("PASS_CODE_POLICY",rsaPinData);
				rsaStatus.put("STATUS",RSAConnector.RSAAuthnStatus.NEXT_CODE_REQUIRED);
				session.setAttribute("TFA_RSA_AUTHENTICATOR",rsaStatus);
				throw new LoginException("ads_login_twofactor_rsa_next_code_required");
			} else {
				throw new LoginException("FAILED");
			}
		} finally {
			// closeSession is only set after the connector exists, so an empty passcode never
			// reaches this call. Cleanup errors are logged so they do not replace the thrown
			// outcome.
			if (closeSession) {
				try {
					rsaConnector.clearAuthnSession();
				} catch (Exception e) {
					logger.log(Level.INFO, "", e);
				}
			}
		}
	}

	/**
	 * The integration type is cached in rsaStatus, the same object stored in the session. It is
	 * read once from the ADSTFAModeParams row named INTEGRATION_TYPE and defaults to "SDK", and
	 * any value other than "SDK" selects the API connector.
	 */
	private RSAConnector getRSAConnector(JSONObject rsaStatus, String rsaUserName) throws Exception {
		JSONObject tfaProviderProps = new JSONObject(rsaStatus.toString());
		String integType = null;
		if (tfaProviderProps.has("INTEG_TYPE")) {
			integType = tfaProviderProps.getString("INTEG_TYPE");
		} else {
			Criteria criteria = new Criteria(new Column("ADSTFAModeParams", "PARAM_NAME"), "INTEGRATION_TYPE", QueryConstants.EQUAL);
			Row paramRow = DBUtil.getFirstRow("ADSTFAModeParams", criteria);
			if (paramRow != null) {
				integType = (String) paramRow.get("PARAM_VALUE");
			} else {
				integType = "SDK";
			}
			rsaStatus.put("INTEG_TYPE", integType);
		}
		RSAConnector connector = "SDK".equals(integType) ? new RSASDKConnector(rsaStatus, rsaUserName) : new RSAAPIConnector(rsaStatus, rsaUserName);
		return connector;
	}
}
