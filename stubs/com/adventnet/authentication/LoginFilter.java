/* Part of the stand-in for the maker's authentication frame: the form login, and the guard that answers 401 to a
 * request of a session that has not logged in (the login itself and LoginAction, which the login page calls, stay
 * open, and so do the login steps of the two-factor API to a session that has passed the first factor and not yet
 * the second). A POST to /j_security_check with j_username, j_password and domainName (PAM.DOMAINNAME; without it, the
 * product's own logins, CommonUtil.getApplicationDomainName()) checks the first factor: for the product's own
 * logins the password stored for the login's "System" account (AaaPassword, through AuthUtil), for a directory
 * login the product's authenticator. It then runs the product's multi-factor chain (RMPAuthenticatorUtil) as the
 * product's login modules do: when another factor is due, the answer names it (FACTOR_AUTH) and its modes
 * (AUTH_RULES), and after the mode's code has been verified a POST naming the mode (AUTHRULE_NAME) hands the login
 * to that mode's login module, which completes it or names the next factor; a secondary mode (ADSTFAProviderModes)
 * goes to the login module of the factor's first mode. When the product's smart-card setting is
 * on (SmartCardHandler) and the request carries a client certificate that the HTTPS connector verified, the login is
 * the smart-card login module's (SmartCardAuthenticator): the card stands for the password and the other factors, and
 * a refused card ends the session. A completed login puts the login in the
 * session (LOGIN_ID, LOGIN_NAME, DOMAIN_NAME, isDomainUser, isO365User, ADS_SESSION_LOGIN_ID) with its roles
 * (RMPADAuthentication.setRoles). Answers JSON: sSTATUS "success", or eSTATUS with the message key (status 401). */
package com.adventnet.authentication;

import com.adventnet.authentication.callback.DomainCallback;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSAuthDO;
import com.calvodex.ads.fw.authentication.smartcard.SmartCardHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.admin.authentication.RMPADAuthentication;
import com.calvodex.rmp.admin.authentication.RMPAuthHandler;
import com.calvodex.rmp.admin.authentication.RMPAuthenticatorUtil;
import com.calvodex.rmp.admin.authentication.RMPProductAuthenticator;
import com.calvodex.rmp.admin.authentication.RMPTwoFactorHandler;
import com.calvodex.rmp.admin.authentication.SmartCardAuthenticator;
import com.calvodex.rmp.util.SessionListener;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginFilter implements Filter {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");
	private static final String LOGIN_PATH = "/j_security_check";
	private static final String SERVICE = "System";
	private static final String TFA_API_PATH = "/RMPTwoFactorAPI/";
	/** The request attribute of the client certificates that the HTTPS connector verified. */
	private static final String CLIENT_CERTIFICATES = "javax.servlet.request.X509Certificate";
	/** The two-factor API's steps of a login, which check the half-done login themselves. */
	private static final List<String> TFA_LOGIN_METHODS = List.of("getEnrollmentDetails", "sendSecretCode", "verifySecretCode", "sessionInvalidate",
			"checkDuoV4Status", "clearDuoV4State");

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		String path = request.getRequestURI().substring(request.getContextPath().length());
		if (LOGIN_PATH.equals(path) && "POST".equalsIgnoreCase(request.getMethod())) {
			login(request, response);
			return;
		}
		HttpSession session = request.getSession(false);
		boolean secondFactor = session != null && session.getAttribute("TFA_LOGIN_NAME") != null && path.startsWith(TFA_API_PATH)
				&& TFA_LOGIN_METHODS.contains(param(request, "mTCall", param(request, "methodToCall", path.substring(TFA_API_PATH.length()))));
		if ((session != null && session.getAttribute("LOGIN_ID") != null) || secondFactor || path.startsWith("/LoginAction")) {
			chain.doFilter(request, response);
			return;
		}
		reply(response, HttpServletResponse.SC_UNAUTHORIZED, new JSONObject().put("eSTATUS", "REDIRECT_TO_LOGIN_PAGE"));
	}

	private static void login(HttpServletRequest request, HttpServletResponse response) throws IOException {
		HttpSession session = request.getSession();
		String authRule = request.getParameter("AUTHRULE_NAME");
		boolean laterFactor = authRule != null && session.getAttribute("MULTI_FACTOR_LOGIN_NAME") != null;
		String loginName = param(request, "j_username", laterFactor ? (String) session.getAttribute("MULTI_FACTOR_LOGIN_NAME") : null);
		String password = request.getParameter("j_password");
		String domainName = param(request, PAM.DOMAINNAME, laterFactor ? (String) session.getAttribute("MULTI_FACTOR_DOMAIN_NAME") : CommonUtil.getApplicationDomainName());
		try {
			if (laterFactor) {
				String moduleRule = !RMPAuthenticatorUtil.isValidSecondaryAuthRule(authRule) ? authRule
						: authRules(session, RMPAuthenticatorUtil.getCurrentAuthFactor((TreeMap<Long, JSONObject>) session.getAttribute("MULTI_FACTOR_AUTH"))).optString(0);
				LoginModule module = (LoginModule) CommonUtil.createClassInstance(RMPTwoFactorHandler.getTwoFactorAuthClassName(moduleRule));
				runModule(module, loginName, password, domainName, request, "ads.login.twofactor.invalid_secret_key");
				loginName = (String) request.getAttribute("LOGIN_NAME");
				domainName = (String) request.getAttribute("DOMAIN_NAME");
			} else if (SmartCardHandler.isSmartCardEnabled() && request.getAttribute(CLIENT_CERTIFICATES) != null) {
				session.invalidate();
				try {
					runModule(new SmartCardAuthenticator(), null, null, null, request,
							"ads.login.smartcard_authentication_error.unable_to_login_using_smart_card");
				} catch (Exception e) {
					request.getSession().invalidate();
					throw e;
				}
				loginName = (String) request.getSession().getAttribute("LOGIN_NAME");
				domainName = (String) request.getSession().getAttribute("DOMAIN_NAME");
			} else {
				session.invalidate();
				session = request.getSession(true);
				domainName = checkFirstFactor(request, loginName, password, domainName);
				startNextFactor(session, loginName, domainName);
			}
			completeLogin(request, request.getSession(), loginName, domainName);
			reply(response, HttpServletResponse.SC_OK, new JSONObject().put("sSTATUS", "success"));
		} catch (LoginException e) {
			String message = String.valueOf(e.getMessage());
			Long factor = message.startsWith("FACTOR_AUTH~") ? RMPAuthenticatorUtil.getCurrentAuthFactor(message) : null;
			if (factor != null) {
				reply(response, HttpServletResponse.SC_OK, new JSONObject().put("FACTOR_AUTH", factor).put("AUTH_RULES", authRules(request.getSession(), factor)));
			} else {
				reply(response, HttpServletResponse.SC_UNAUTHORIZED, new JSONObject().put("eSTATUS", message));
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Login of " + loginName + " in " + domainName + " failed", e);
			reply(response, HttpServletResponse.SC_UNAUTHORIZED, new JSONObject().put("eSTATUS", "ads.login.invalid_user_exception"));
		}
	}

	/** Runs a login module of the chain with the login request's callbacks; a module that lets the login through commits it. */
	private static void runModule(LoginModule module, String loginName, String password, String domainName, HttpServletRequest request, String refusal)
			throws LoginException {
		module.initialize(new Subject(), callbacks(loginName, password, domainName, request), new HashMap<String, Object>(), new HashMap<String, Object>());
		if (!module.login() || !module.commit()) {
			throw new LoginException(refusal);
		}
	}

	/** Checks the login name and password; the result is the login's domain as AaaLogin names it. */
	private static String checkFirstFactor(HttpServletRequest request, String loginName, String password, String domainName) throws Exception {
		if (loginName == null || password == null) {
			throw new LoginException("ads.login.invalid_user_exception");
		}
		if (RMPAuthenticatorUtil.isUserBlocked(loginName, domainName)) {
			throw new LoginException("ads.login.authentication_error_user_acc_is_locked");
		}
		String aaaDomainName = RMPAuthenticatorUtil.getAAAMappingDomainName(domainName);
		boolean valid = false;
		if (CommonUtil.getApplicationDomainName().equalsIgnoreCase(domainName)) {
			try (Connection connection = RelationalAPI.getInstance().getConnection();
					PreparedStatement select = connection.prepareStatement("SELECT p.PASSWORD, p.ALGORITHM FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID"
							+ " JOIN AaaService s ON s.SERVICE_ID = a.SERVICE_ID JOIN AaaPassword p ON p.ACCOUNT_ID = a.ACCOUNT_ID"
							+ " WHERE LOWER(l.NAME) = LOWER(?) AND LOWER(l.DOMAINNAME) = LOWER(?) AND s.NAME = ?")) {
				select.setString(1, loginName);
				select.setString(2, domainName);
				select.setString(3, SERVICE);
				try (ResultSet rs = select.executeQuery()) {
					valid = rs.next() && AuthUtil.isPasswordMatching(password, rs.getString(1), rs.getString(2));
				}
			}
		} else if (aaaDomainName != null && AuthUtil.getLoginIds(loginName, aaaDomainName) != null) {
			try {
				valid = new RMPProductAuthenticator().authenticateADUser(loginName, password, domainName);
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Directory login of " + loginName + " in " + domainName + " refused: " + e.getMessage());
			}
		}
		RMPAuthenticatorUtil.updateLoginStatus(loginName, domainName, request, valid ? "success" : "failure");
		if (!valid) {
			throw new LoginException("ads.login.invalid_user_exception");
		}
		return aaaDomainName;
	}

	/**
	 * The first factor is done; as in the product's login modules, the further factors apply to directory logins,
	 * and to the product's own logins when two-factor sign-in is forced. Throws FACTOR_AUTH~id when one is due.
	 */
	private static void startNextFactor(HttpSession session, String loginName, String domainName) throws LoginException {
		if (CommonUtil.getApplicationDomainName().equalsIgnoreCase(domainName) && !RMPTwoFactorHandler.isForceTFAEnabled()) {
			return;
		}
		TreeMap<Long, JSONObject> factors = RMPAuthenticatorUtil.getMultiFactorConfig();
		RMPAuthenticatorUtil.setCurrentAuthFactorStatus(factors, RMPAuthenticatorUtil.FIRST_FACTOR_AUTH, Boolean.TRUE);
		Long next = RMPAuthenticatorUtil.getNextFactorAuth(factors, RMPAuthenticatorUtil.FIRST_FACTOR_AUTH, loginName, domainName);
		if (next != null) {
			session.setAttribute("MULTI_FACTOR_AUTH", factors);
			session.setAttribute("MULTI_FACTOR_LOGIN_NAME", loginName);
			session.setAttribute("MULTI_FACTOR_DOMAIN_NAME", domainName);
			session.setAttribute("TFA_LOGIN_NAME", loginName);
			session.setAttribute("TFA_DOMAIN_NAME", domainName);
			session.setAttribute("IS_VALID_USER", true);
			throw new LoginException("FACTOR_AUTH~" + next);
		}
	}

	private static void completeLogin(HttpServletRequest request, HttpSession session, String loginName, String domainName) throws Exception {
		DataObject account = RMPAuthHandler.getAccountDO(loginName, SERVICE, domainName);
		Row loginRow = account.getRow("AaaLogin");
		if (loginRow == null) {
			throw new LoginException("ads.login.invalid_user_exception");
		}
		Row userStatus = account.getRow("AaaUserStatus");
		if (userStatus != null && "DISABLED".equalsIgnoreCase((String) userStatus.get("STATUS"))) {
			throw new LoginException("ads.login.authentication_error_user_is_disabled");
		}
		Long loginId = (Long) loginRow.get("LOGIN_ID");
		String aaaDomainName = (String) loginRow.get("DOMAINNAME");
		session.setAttribute("LOGIN_NAME", loginRow.get("NAME"));
		session.setAttribute("DOMAIN_NAME", aaaDomainName);
		session.setAttribute("isDomainUser", !CommonUtil.getApplicationDomainName().equalsIgnoreCase(aaaDomainName));
		session.setAttribute("isO365User", false);
		session.setAttribute("ADS_SESSION_LOGIN_ID", loginId);
		new RMPADAuthentication().setRoles(session, aaaDomainName, loginId);
		SessionListener.updateLoginIdMapping(loginId, session);
		SessionListener.updateSessionMetadata(session.getId(), request, (String) loginRow.get("NAME"));
	}

	private static String param(HttpServletRequest request, String name, String otherwise) {
		String value = request.getParameter(name);
		return (value == null || value.isEmpty()) ? otherwise : value;
	}

	/** The names of the modes of a factor, for the login page to offer. */
	private static JSONArray authRules(HttpSession session, Long factor) {
		JSONArray names = new JSONArray();
		Object factors = session.getAttribute("MULTI_FACTOR_AUTH");
		if (factors instanceof TreeMap && ((TreeMap<?, ?>) factors).get(factor) instanceof JSONObject) {
			Object authDOs = ((JSONObject) ((TreeMap<?, ?>) factors).get(factor)).opt(RMPAuthenticatorUtil.AUTHDO_LIST);
			if (authDOs instanceof List) {
				for (Object authDO : (List<?>) authDOs) {
					names.put(((ADSAuthDO) authDO).getName());
				}
			}
		}
		return names;
	}

	/** Answers a login module's callbacks from the login request. */
	private static CallbackHandler callbacks(String loginName, String password, String domainName, HttpServletRequest request) {
		return (Callback[] callbacks) -> {
			for (Callback callback : callbacks) {
				if (callback instanceof NameCallback) {
					((NameCallback) callback).setName(loginName);
				} else if (callback instanceof PasswordCallback) {
					((PasswordCallback) callback).setPassword(password == null ? new char[0] : password.toCharArray());
				} else if (callback instanceof ServiceCallback) {
					((ServiceCallback) callback).setServiceName(SERVICE);
				} else if (callback instanceof ServletCallback) {
					((ServletCallback) callback).setHttpServletRequest(request);
				} else if (callback instanceof DomainCallback) {
					((DomainCallback) callback).setDomainName(domainName);
				}
			}
		};
	}

	private static void reply(HttpServletResponse response, int status, JSONObject body) throws IOException {
		response.setStatus(status);
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().print(body);
	}
}
