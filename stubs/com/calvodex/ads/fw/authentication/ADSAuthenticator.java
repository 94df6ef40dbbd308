/* Stand-in for the maker's framework class com.calvodex.ads.fw.authentication.ADSAuthenticator: the JAAS login
 * module that the product's authenticators extend. It keeps the login state the subclasses read and write
 * (callbackHandler, loginName, domainName, request, session, accountDO, principal ...), reads the callbacks, and
 * adds the principal to the subject on commit. The first-factor password check belongs to the framework's own
 * login modules, so authenticate() here lets no one through; SmartCardAuthenticator overrides it. */
package com.calvodex.ads.fw.authentication;

import com.adventnet.authentication.UserPrincipal;
import com.adventnet.authentication.callback.DomainCallback;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ADSAuthenticator implements LoginModule {

	protected static Logger logger = Logger.getLogger("ADSLogger");

	/** The domain name of the product's own (non-directory) logins. */
	protected static final String ADS_AUTHENTICATION = CommonUtil.getApplicationDomainName();

	protected Subject subject;
	protected CallbackHandler callbackHandler;
	protected Map<String, ?> sharedState;
	protected Map<String, ?> options;

	/** The ADSAuthInterface implementation: the module option "className", else the MULTI_FACTOR_AUTH_IMPL_CLASS parameter. */
	protected String className;

	protected String loginName;
	protected String password;
	protected String serviceName;
	protected String domainName;
	protected String serverHostName;
	protected String hostName;
	protected String authRule;
	protected HttpServletRequest request;
	protected HttpSession session;
	protected DataObject accountDO;
	protected UserPrincipal principal;

	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
		this.subject = subject;
		this.callbackHandler = callbackHandler;
		this.sharedState = sharedState;
		this.options = options;
		Object option = (options == null) ? null : options.get("className");
		this.className = (option != null) ? option.toString() : CommonUtil.getProductParamValue("MULTI_FACTOR_AUTH_IMPL_CLASS");
	}

	@Override
	public boolean login() throws LoginException {
		if (callbackHandler == null) {
			throw new LoginException("No callbackHandler specified");
		}
		Callback[] callbacks = new Callback[] { new NameCallback("Login name : ", "loginname"), new PasswordCallback("Password : ", false),
				new ServiceCallback(), new ServletCallback(), new DomainCallback() };
		try {
			callbackHandler.handle(callbacks);
			loginName = ((NameCallback) callbacks[0]).getName();
			char[] pwd = ((PasswordCallback) callbacks[1]).getPassword();
			password = (pwd == null) ? null : new String(pwd);
			serviceName = ((ServiceCallback) callbacks[2]).getServiceName();
			request = ((ServletCallback) callbacks[3]).getHttpServletRequest();
			domainName = ((DomainCallback) callbacks[4]).getDomainName();
			if (request != null) {
				serverHostName = request.getServerName();
				hostName = request.getRemoteHost();
				session = request.getSession();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error occured while handling callbacks: ", e);
			throw new LoginException("Error occured while handling callbacks");
		}
		if (!authenticate()) {
			return false;
		}
		principal = new UserPrincipal(loginName);
		return true;
	}

	/** The check of this module's factor. No password store is reachable from here, so nobody passes. */
	public boolean authenticate() throws LoginException {
		return false;
	}

	@Override
	public boolean commit() throws LoginException {
		if (principal == null) {
			return false;
		}
		if (subject != null) {
			subject.getPrincipals().add(principal);
		}
		return true;
	}

	@Override
	public boolean abort() throws LoginException {
		principal = null;
		accountDO = null;
		return true;
	}

	@Override
	public boolean logout() throws LoginException {
		if (subject != null && principal != null) {
			subject.getPrincipals().remove(principal);
		}
		principal = null;
		return true;
	}
}
