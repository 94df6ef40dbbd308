/*
 * Runs the Duo two-factor step of a multi-factor login whose progress lives in the HTTP session,
 * and backs the page that enrolls or verifies a user with Duo. login reads the credentials through
 * callbacks, checks the user once per session, picks the pending factor from a factor map cached
 * in the session, calls authenticate, then either throws a control token naming the next step or
 * builds the principal. authenticate verifies either a Universal Prompt authorization code (SDK
 * version 4) or an older signed response (any other version). getEnrollmentDetails must run before
 * a version 4 check, because it stores the expected state and Duo user name in the
 * TFA_DUO_AUTHENTICATOR session JSON that authenticate and validate later read. validate handles
 * the page's submit and leaves a one-shot TFA_SUCCESS flag that the next authenticate call
 * consumes.
 */
package com.calvodex.rmp.admin.authentication;

import com.adventnet.authentication.PAM;
import com.adventnet.authentication.UserPrincipal;
import com.adventnet.authentication.callback.DomainCallback;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.Row;
import com.duosecurity.Client;
import com.duosecurity.duoweb.DuoWeb;
import com.duosecurity.duoweb.DuoWebException;
import com.duosecurity.exception.DuoException;
import com.duosecurity.model.Token;
import com.calvodex.ads.fw.authentication.ADSAuthDO;
import com.calvodex.ads.fw.authentication.ADSAuthInterface;
import com.calvodex.ads.fw.authentication.twofactor.impl.ADSDuoWebAuthenticator;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetHandler;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetUtil;
import com.calvodex.ads.fw.onpremise.util.ProxyUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;
import com.calvodex.ads.fw.util.StrUtil;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONObject;

/**
 * Works on inherited fields (callbackHandler, className, loginName, password, domainName, request,
 * session, accountDO, principal): login fills them and authenticate reads request and session from
 * them.
 */
public class RMPDuoWebAuthenticator extends ADSDuoWebAuthenticator {
    /**
     * login logs through this named logger, while the other methods log through the inherited
     * logger field.
     */
    private static Logger out = Logger.getLogger("ADSLogger");

    @Override
    public boolean login() throws LoginException {
        try {
            if (this.callbackHandler == null) {
                throw new LoginException("No callbackHandler specified");
            }
            // The reads below take the callbacks by fixed index (0 name, 1 password, 2 service, 3
            // servlet, 4 domain), so changing this array's order breaks the casts.
            Callback[] callbacks = new Callback[]{new NameCallback("Login name : ", "loginname"), new PasswordCallback("Password : ", false), new ServiceCallback(), new ServletCallback(), new DomainCallback()};
            try {
                this.callbackHandler.handle(callbacks);
                this.loginName = ((NameCallback)callbacks[0]).getName();
                // If no password was supplied, constructing the String fails, and the catch below
                // turns that into the generic callback LoginException.
                this.password = new String(((PasswordCallback)callbacks[1]).getPassword());
                this.serviceName = ((ServiceCallback)callbacks[2]).getServiceName();
                this.request = ((ServletCallback)callbacks[3]).getHttpServletRequest();
                this.domainName = ((DomainCallback)callbacks[4]).getDomainName();
                out.log(Level.FINE, "domainName :: [{0}]", this.domainName);
                // With no servlet request, both the server host and the client host fall back to
                // the local host name.
                this.serverHostName = this.request == null ? AuthUtil.getLocalHostName() : this.request.getServerName();
                this.hostName = this.request == null ? this.serverHostName : this.request.getRemoteHost();
                out.log(Level.FINEST, "loginName obtained via callbacks are : {0}", this.loginName);
            }
            catch (Exception ex) {
                out.log(Level.SEVERE, "Error occured while handling callbacks: ", ex);
                throw new LoginException("Error occured while handling callbacks");
            }
            this.session = this.request.getSession();
            // Once a multi-factor chain has started in this session, the submitted name and domain
            // must match the identity that started it, compared without case. On a mismatch the
            // fields revert to the stored identity, so the finally block reports that user, and
            // the session is invalidated to force a fresh start.
            if (this.session.getAttribute("MULTI_FACTOR_LOGIN_NAME") != null || this.session.getAttribute("MULTI_FACTOR_DOMAIN_NAME") != null) {
                String authLoginName = (String)this.session.getAttribute("MULTI_FACTOR_LOGIN_NAME");
                String authDomainName = (String)this.session.getAttribute("MULTI_FACTOR_DOMAIN_NAME");
                if (!this.loginName.equalsIgnoreCase(authLoginName) || !this.domainName.equalsIgnoreCase(authDomainName)) {
                    this.loginName = authLoginName;
                    this.domainName = authDomainName;
                    this.session.invalidate();
                    throw new LoginException("ads.login.session_attrib_differs_exception");
                }
            }
            this.authRule = this.request.getParameter("AUTHRULE_NAME");
            Class classToInvoke = Class.forName(this.className);
            ADSAuthInterface authInterface = (ADSAuthInterface)classToInvoke.newInstance();
            // The existence check is cached in the session. It runs only when the session holds no
            // valid-user flag for this same login and domain. For example, after "Bob"/"D1" was
            // validated, a later "bob"/"d1" skips the lookup.
            if (this.loginName != null && this.domainName != null && (this.session.getAttribute("IS_VALID_USER") == null || !((Boolean)this.session.getAttribute("IS_VALID_USER")).booleanValue()
                    || !this.loginName.equalsIgnoreCase((String)this.session.getAttribute("IS_VALID_USER_LOGIN_NAME"))
                    || !this.domainName.equalsIgnoreCase((String)this.session.getAttribute("IS_VALID_USER_DOMAIN_NAME")))) {
                // The domain is mapped to its AAA name before the lookup, while the session keeps
                // the unmapped domain for later comparisons.
                boolean isValidUser = authInterface.isValidUser(this.loginName, RMPAuthenticatorUtil.getAAAMappingDomainName(this.domainName));
                if (!isValidUser) {
                    throw new LoginException("ads.login.invalid_user_exception");
                }
                this.session.setAttribute("IS_VALID_USER", true);
                this.session.setAttribute("IS_VALID_USER_LOGIN_NAME", this.loginName);
                this.session.setAttribute("IS_VALID_USER_DOMAIN_NAME", this.domainName);
            }
            TreeMap<Long, JSONObject> multiFactorAuth = null;
            // The factor map is built once per session and reused, so factor completion statuses
            // set on earlier requests carry over to this one.
            if (this.session.getAttribute("MULTI_FACTOR_AUTH") == null) {
                multiFactorAuth = RMPAuthenticatorUtil.getMultiFactorConfig();
                this.session.setAttribute("MULTI_FACTOR_AUTH", multiFactorAuth);
            } else {
                multiFactorAuth = (TreeMap)this.session.getAttribute("MULTI_FACTOR_AUTH");
            }
            // A null current factor means nothing is pending, which the completion test below
            // relies on.
            Long currentAuthFactor = RMPAuthenticatorUtil.getCurrentAuthFactor(multiFactorAuth);
            ForcePasswordResetUtil.refreshDataSet();
            ADSObjectBuilder adsobject = ADSObjectBuilder.getInstance();
            // With two-factor disabled the factors count as complete; otherwise they are complete
            // only when no current factor remains.
            boolean multiFactorAuthCompleted = RMPTwoFactorHandler.isTwoFactorAuthEnabled() ? currentAuthFactor == null : true;
            boolean isApplicationDomainUser = ForcePasswordResetHandler.isDefaultAccount(this.loginName, this.domainName);
            boolean isForceLoginChangePasswordEnabled = ForcePasswordResetHandler.forceUsersToChangePassword();
            boolean changePasswordSuccess = this.session.getAttribute("CHANGE_PASSWORD_SUCCESS") != null ? (Boolean)this.session.getAttribute("CHANGE_PASSWORD_SUCCESS") : false;
            boolean forceLoginChangePassword = this.session.getAttribute("FORCE_LOGIN_CHANGE_PASSWORD") != null ? (Boolean)this.session.getAttribute("FORCE_LOGIN_CHANGE_PASSWORD") : false;
            boolean authResult = false;
            // The password-change branch is taken only for a default application account with
            // forced change enabled, all factors done, and a change flag in the session. Every
            // other login goes through the factor path in the else branch.
            if (isApplicationDomainUser && isForceLoginChangePasswordEnabled && multiFactorAuthCompleted && (changePasswordSuccess || forceLoginChangePassword)) {
                if (changePasswordSuccess) {
                    // After a successful password change, the submitted auth rule must equal the
                    // rule configured for the reset flow, or the login is refused.
                    if (!this.authRule.equals(ForcePasswordResetUtil.getResetPasswordParamValue("AUTHRULENAME"))) {
                        throw new LoginException("ads.login.page.invalid_auth_rule");
                    }
                    // This flag is set before re-authenticating the account that just changed its
                    // password.
                    this.session.setAttribute("EXCLUDE_CAPTCHA", "true");
                    authResult = this.authenticate();
                    this.domainName = RMPAuthenticatorUtil.getAAAMappingDomainName(this.domainName);
                    if (authResult) {
                        // The force-change markers are cleared only on success, so a failed
                        // attempt keeps the user inside the change-password flow.
                        this.session.removeAttribute("FORCE_CHANGE_LOGIN_NAME");
                        this.session.removeAttribute("FORCE_CHANGE_DOMAIN_NAME");
                        this.session.removeAttribute("CHANGE_PASSWORD_SUCCESS");
                    } else {
                        return false;
                    }
                } else if (forceLoginChangePassword) {
                    // The change is still pending and was not done, so the same token is raised
                    // again.
                    throw new LoginException("FORCE_LOGIN_CHANGE_PASSWORD");
                }
            } else {
                // The auth rule posted with the request must be one of the rules configured for
                // the current factor.
                List<ADSAuthDO> authDOs = (List<ADSAuthDO>)multiFactorAuth.get(currentAuthFactor).get("AUTHDO_LIST");
                if (!RMPAuthenticatorUtil.isValidAuthRule(authDOs, this.authRule)) {
                    throw new LoginException("ads.login.page.invalid_auth_rule");
                }
                if (adsobject.getProductDataProviderImpl().isAccessRestricted(this.loginName, this.domainName)) {
                    throw new LoginException("ads.login.page.complete_admin_security_actions");
                }
                // This verifies the Duo response for the current factor. A false result ends the
                // login without a principal.
                authResult = this.authenticate();
                if (!authResult) {
                    return false;
                }
                if (this.session.getAttribute("isO365User") != null && !((Boolean)this.session.getAttribute("isO365User")).booleanValue()) {
                    this.domainName = RMPAuthenticatorUtil.getAAAMappingDomainName(this.domainName);
                }
                // Factor bookkeeping is skipped only for the built-in ADS_AUTHENTICATION domain,
                // and only when forced two-factor is off.
                if (!ADS_AUTHENTICATION.equals(this.domainName) || RMPTwoFactorHandler.isForceTFAEnabled()) {
                    // The current factor is marked done first, so that getNextFactorAuth looks
                    // past it.
                    RMPAuthenticatorUtil.setCurrentAuthFactorStatus(multiFactorAuth, currentAuthFactor, Boolean.TRUE);
                    Long nextFactorId = RMPAuthenticatorUtil.getNextFactorAuth(multiFactorAuth, currentAuthFactor, this.loginName, this.domainName);
                    Boolean isCustomTwoFactorAuthenticated = this.session.getAttribute("CUSTOM_SSO_TWO_FACTOR_AUTHENTICATED") != null ? (Boolean)this.session.getAttribute("CUSTOM_SSO_TWO_FACTOR_AUTHENTICATED") : false;
                    Boolean skipTwoFactorAuthentication = this.session.getAttribute("SKIP_TWO_FACTOR_AUTHENTICATION") != null ? (Boolean)this.session.getAttribute("SKIP_TWO_FACTOR_AUTHENTICATION") : false;
                    // When the second factor was already satisfied by custom SSO, or is flagged to
                    // be skipped, it is marked done too and the next factor is recomputed. For
                    // example, if the next id is SECOND_FACTOR_AUTH and skip is true, the user
                    // moves on to whatever follows it, or to null.
                    if ((isCustomTwoFactorAuthenticated.booleanValue() || skipTwoFactorAuthentication.booleanValue()) && RMPAuthenticatorUtil.SECOND_FACTOR_AUTH.equals(nextFactorId)) {
                        RMPAuthenticatorUtil.setCurrentAuthFactorStatus(multiFactorAuth, nextFactorId, Boolean.TRUE);
                        nextFactorId = RMPAuthenticatorUtil.getNextFactorAuth(multiFactorAuth, currentAuthFactor, this.loginName, this.domainName);
                    }
                    // The updated map and identity are stored here. The identity is what the
                    // mismatch check near the top compares against on the next request. The TFA_
                    // names are read by getEnrollmentDetails and validate when no login id is in
                    // the session.
                    this.session.setAttribute("MULTI_FACTOR_AUTH", (Object)multiFactorAuth);
                    this.session.setAttribute("MULTI_FACTOR_LOGIN_NAME", (Object)this.loginName);
                    this.session.setAttribute("MULTI_FACTOR_DOMAIN_NAME", (Object)this.domainName);
                    this.session.setAttribute("TFA_LOGIN_NAME", (Object)this.loginName);
                    this.session.setAttribute("TFA_DOMAIN_NAME", (Object)this.domainName);
                    // The admin flag is set when the login is literally "admin" and resolves to
                    // the same user id as the built-in admin in ADS_AUTHENTICATION.
                    if (this.loginName.equalsIgnoreCase("admin") && AuthUtil.getUserId(this.loginName, this.domainName) == AuthUtil.getUserId("admin", ADS_AUTHENTICATION)) {
                        this.session.setAttribute("isAdmin", (Object)true);
                    }
                    ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
                    if (dataProvider.isAdminUser(this.loginName, this.domainName) && dataProvider.isApplicationDomain(this.domainName)) {
                        this.session.setAttribute("isAdmin", (Object)true);
                    }
                    // Another factor is pending, so a token carrying its id is thrown, for example
                    // "FACTOR_AUTH~2". No principal is created until the chain is finished.
                    if (nextFactorId != null) {
                        throw new LoginException("FACTOR_AUTH~" + nextFactorId);
                    }
                }
                // After the factors pass, a default account still on its default password gets the
                // force-change flags and the token. Its next submit then enters the
                // password-change branch above.
                if (isApplicationDomainUser && isForceLoginChangePasswordEnabled) {
                    JSONObject userObject = JSONUtil.getJSONObject(adsobject.getProductDataProviderImpl().getAllDefaultAccounts(), "USER_NAME", this.loginName);
                    if (userObject != null && userObject.optBoolean("FORCE_LOGIN_CHANGE_PASSWORD_ENABLED", false) && !ForcePasswordResetHandler.isDefaultPasswordChanged(userObject)) {
                        this.session.setAttribute("FORCE_LOGIN_CHANGE_PASSWORD", (Object)true);
                        this.session.setAttribute("FORCE_CHANGE_LOGIN_NAME", (Object)this.loginName);
                        this.session.setAttribute("FORCE_CHANGE_DOMAIN_NAME", (Object)this.domainName);
                        throw new LoginException("FORCE_LOGIN_CHANGE_PASSWORD");
                    }
                }
            }
            // The account and principal are created only after every check has passed. The
            // AaaLogin row supplies the login id.
            this.accountDO = authInterface.createUserPrincipal(this.request, this.loginName, this.serviceName, this.domainName);
            this.principal = new UserPrincipal(this.loginName);
            Row loginRow = this.accountDO.getRow("AaaLogin");
            Long loginId = (Long)loginRow.get("LOGIN_ID");
            // The stored login id marks a logged-in user, which getEnrollmentDetails and validate
            // treat as self-enrollment.
            this.session.setAttribute("ADS_SESSION_LOGIN_ID", (Object)loginId);
            // The chain's identity and factor map are cleared so that a later login in the same
            // session starts over.
            this.removeTFASessionAttributes(this.session);
        }
        catch (LoginException ex) {
            throw ex;
        }
        catch (Exception ex) {
            out.log(Level.INFO, "", ex);
            throw new LoginException("ads.login.twofactor.duoweb_unknown_error");
        }
        finally {
            // This runs even on failure, so the request always carries the name and domain in
            // effect at the end, including the reverted identity after a mismatch.
            this.request.setAttribute("LOGIN_NAME", (Object)this.loginName);
            this.request.setAttribute("DOMAIN_NAME", (Object)this.domainName);
        }
        return true;
    }

    @Override
    public boolean authenticate() throws LoginException {
        logger.log(Level.FINE, "ADSDuoWebAuthenticator authenticate invoked with loginName {0}, domainName {1}", new Object[] { this.loginName, this.domainName });
        boolean isValidCode = false;
        try {
            String reloadRequest = request.getParameter("RELOAD_DUO_REQUEST");
            // Boolean.valueOf accepts "true" in any case. The reload key is then rethrown as-is by
            // the catch below.
            if ((reloadRequest != null) && Boolean.valueOf(reloadRequest)) {
                throw new LoginException("ads.login.twofactor.duoweb.reload");
            }
            // validate sets this flag after its own check passes. Removing it here makes it good
            // for a single authenticate call only.
            boolean isTFASuccess = session.getAttribute("TFA_SUCCESS") != null ? (Boolean) session.getAttribute("TFA_SUCCESS") : false;
            if (isTFASuccess) {
                session.removeAttribute("TFA_SUCCESS");
                return true;
            }
            // The name and domain used for enrollment and the trusted-browser cookie come from the
            // posted parameters, not from the fields that login filled.
            HttpSession session = request.getSession();
            String loginName = request.getParameter("j_username");
            String domainName = request.getParameter(PAM.DOMAINNAME);
            request.setAttribute("loginName", loginName);
            request.setAttribute("domainName", domainName);
            // A missing enabledCookie parameter gives false.
            Boolean trustedBrowser = Boolean.valueOf(request.getParameter("enabledCookie"));
            // For version 4 this session JSON must already hold the state and Duo user name
            // written by getEnrollmentDetails.
            JSONObject duoProps = (JSONObject) session.getAttribute("TFA_DUO_AUTHENTICATOR");
            JSONObject tfaProp   = RMPTwoFactorHandler.getTwoFactorAuthProperties("TFA_DUO_AUTHENTICATOR");
            // WEB_SDK_VERSION defaults to "2", and any value other than 4 takes the
            // signed-response path. A non-numeric value throws, which the catch maps to the
            // invalid-secret-key key.
            Integer duoWebSDKVersion = Integer.parseInt(tfaProp.optString("WEB_SDK_VERSION", "2"));
            if (duoWebSDKVersion == 4) {
                isValidCode = verifyDuoV4Response(request, duoProps);
            } else {
                isValidCode = verifyDuoV2Response(request, tfaProp);
            }
            // The error key depends on the path: version 4 failures keep the v4 prefix so the
            // catch passes them through, while others become invalid_secret_key.
            if (!isValidCode) {
                String errorMsg = "ads.login.twofactor.duoweb.invalid_secret_key";
                if(duoWebSDKVersion == 4)
                    errorMsg = "ads.login.twofactor.duoweb.v4.duo_authentication_failed";
                throw new LoginException(errorMsg);
            } else {
                RMPTwoFactorHandler.enrollUserDetails(loginName, domainName, "TFA_DUO_AUTHENTICATOR", true, new String());
            }
            // The trusted-browser cookie is only built and parked in the session here, under
            // ADSTFACookie, rather than written to the response.
            if (trustedBrowser) {
                session.setAttribute("ADSTFACookie", RMPTwoFactorAuthenticatorUtil.createADSTFACookie(request, loginName, domainName, "TFA_DUO_AUTHENTICATOR"));
            }
            // For version 4 the Duo session state is dropped after success, so another
            // verification needs a fresh state from getEnrollmentDetails.
            if(duoWebSDKVersion == 4)
                session.removeAttribute("TFA_DUO_AUTHENTICATOR");
        } catch (LoginException e) {
            // Only v4-prefixed keys and the reload key survive unchanged. Every other
            // LoginException message is replaced with invalid_secret_key.
            if(e.getMessage().startsWith("ads.login.twofactor.duoweb.v4"))
                throw e;
            else if("ads.login.twofactor.duoweb.reload".equalsIgnoreCase(e.getMessage()))
                throw e;
            else
                throw new LoginException("ads.login.twofactor.duoweb.invalid_secret_key");
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
            throw new LoginException("ads.login.twofactor.duoweb.invalid_secret_key");
        }
        return isValidCode;
    }
    /**
     * Requires the stored state (DUO_SESSION_STATE) and the received state
     * (DUO_SESSION_STATE_RECEIVED) to be non-empty and equal. For example, "abc" against "abd"
     * gives session_mismatched. It then exchanges the code for a token and returns true only when
     * the token's auth result status is "ALLOW", ignoring case. Any DuoException becomes the v4
     * failure key.
     */
    private Boolean verifyDuoV4Response(HttpServletRequest request, JSONObject duoProps) throws Exception {
        try {
            String duoUserName = duoProps.optString("DUO_USER_NAME");
            String duoCode = duoProps.optString("DUO_CODE");

            String duoReceivedSessionState = duoProps.optString("DUO_SESSION_STATE_RECEIVED");
            String duoSessionState = duoProps.optString("DUO_SESSION_STATE");

            if (StrUtil.isEmpty(duoReceivedSessionState) || StrUtil.isEmpty(duoSessionState) || !duoReceivedSessionState.equals(duoSessionState)) {
                logger.log(Level.SEVERE, "Session Mismatched");
                throw new LoginException("ads.login.twofactor.duoweb.v4.session_mismatched");
            }
            Client duoClient = getDuoV4Client(request);
            // The exchange is bound to the Duo user name stored when the auth URL was created.
            Token token = duoClient.exchangeAuthorizationCodeFor2FAResult(duoCode, duoUserName);
            if (token != null && (token.getAuth_result() != null) && ("ALLOW".equalsIgnoreCase(token.getAuth_result().getStatus()))) {
                return true;
            } else {
                logger.log(Level.SEVERE, "Error in fetching Token details from Duo Security");
                return false;
            }
        } catch (DuoException e) {
            logger.log(Level.SEVERE, "Authentication Failed",e);
            throw new LoginException("ads.login.twofactor.duoweb.v4.duo_authentication_failed");
        }
    }
    /**
     * Builds the JSON the verification page needs and stores per-user Duo state in the session.
     * Every exception is logged and swallowed. Only the HTTPS-not-enabled key and the v4
     * invalid-config key are exposed, as DUOV4_ERROR, so callers can receive partial details.
     */
    public JSONObject getEnrollmentDetails(HttpServletRequest request) throws Exception {
        JSONObject details = new JSONObject();
        ADSResourceBundle rbundle = I18N.getInstance().getBundle(request);
        try {
            JSONObject tfaProp   = RMPTwoFactorHandler.getTwoFactorAuthProperties("TFA_DUO_AUTHENTICATOR");
            String clientId      = tfaProp.optString("I_KEY",null);
            String clientSecret  = tfaProp.optString("S_KEY",null);
            String apiHostName   = tfaProp.optString("API_HOST_NAME",null);
            String duoUserPattern = tfaProp.optString("DUO_USER_NAME",null);
            String duoAuthApiIkey = tfaProp.optString("AUTH_API_I_KEY", null);
            String duoAuthApiSKey = tfaProp.optString("AUTH_API_S_KEY", null);
            Integer duoWebSDKVersion = Integer.parseInt(tfaProp.optString("WEB_SDK_VERSION", "2"));
            boolean isDuoAuthApiEnrolled = false;
            HttpSession session = request.getSession();
            // An existing session JSON is reused so that keys written earlier, such as the
            // received state, stay alongside the new ones.
            JSONObject duoProps = session.getAttribute("TFA_DUO_AUTHENTICATOR") != null ? (JSONObject) session.getAttribute("TFA_DUO_AUTHENTICATOR"):new JSONObject();
            duoProps.put("WEBSDK_VERSION", duoWebSDKVersion);
            details.put("WEBSDK_VERSION", duoWebSDKVersion);
            boolean isSelfEnrollment = false;
            String loginName = null;
            String domainName = null;
            // A login id in the session marks a signed-in user enrolling themselves. Otherwise the
            // identity comes from the TFA_ attributes that login sets mid-chain.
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
            JSONObject userdetails = RMPTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
            boolean isEnrollmentNeeded = AbstractRMPTwoFactorAuthenticator.isEnrollmentNeeded(loginName, domainName, isSelfEnrollment);
            // When both Auth API keys are set, a preauth call runs. Enrollment then counts as
            // needed only if Duo already knows the user. The result is saved for validate to
            // reuse.
            if (!StrUtil.isEmpty(duoAuthApiIkey) && !StrUtil.isEmpty(duoAuthApiSKey)) {
                isDuoAuthApiEnrolled = isDuoAuthApiEnrolled(apiHostName, duoAuthApiIkey, duoAuthApiSKey,
                        RMPTwoFactorHandler.getUserNameFromPattern(loginName, domainName, duoUserPattern));
                isEnrollmentNeeded = isEnrollmentNeeded && isDuoAuthApiEnrolled;
                duoProps.put("IS_DUO_AUTH_API_ENROLLED", isDuoAuthApiEnrolled);
            }
            // The page proceeds when enrollment is needed or the user's module is already Duo.
            // Otherwise "Invalid Authenticator" is thrown and swallowed, which leaves details with
            // only WEBSDK_VERSION.
            if (isEnrollmentNeeded
                    || userdetails.optString("PAMMODULE_NAME").equalsIgnoreCase("TFA_DUO_AUTHENTICATOR")) {
                if(duoWebSDKVersion != null && duoWebSDKVersion == 4) {
                    Client duoClient = getDuoV4Client(request);
                    try {
                        // A failed health check is reported as the v4 invalid-config key, which
                        // the outer catch exposes as DUOV4_ERROR.
                        duoClient.healthCheck();
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Error while connecting to Duo Client", e.getMessage());
                        throw new Exception("ads.login.twofactor.duoweb.v4.invalid_config");
                    }
                    // The generated state is kept in the session so verifyDuoV4Response can
                    // compare it with the state Duo sends back. The auth URL is returned for the
                    // redirect.
                    String duoSessionState = duoClient.generateState();
                    String duoUserName = RMPTwoFactorHandler.getUserNameFromPattern(loginName, domainName, duoUserPattern);
                    String authUrl = duoClient.createAuthUrl(duoUserName,duoSessionState);
                    details.put("DUO_V4_REDIRECT_URI", authUrl);
                    duoProps.put("DUO_USER_NAME", duoUserName);
                    duoProps.put("DUO_SESSION_STATE", duoSessionState);
                } else {
                    // A fresh 40-character application key is generated, meeting the 40-character
                    // minimum that getDuoWebSignedRequest checks for. A still-valid stored key
                    // takes its place so that the response can be checked against the same key.
                    String key = generateUniqueCode(40, I18N.getInstance().getBundle(request));
                    String signRequest = "";
                    String signErr = "";

                    String oldValidKey = getExistingValidKey(loginName, domainName, "TFA_DUO_AUTHENTICATOR");
                    if (!oldValidKey.equalsIgnoreCase("")) {
                        key = oldValidKey;
                    }
                    try {
                        // The keys are checked against Duo before signing. Any failure leaves
                        // SIGN_REQUEST empty and puts the localized invalid-config text in
                        // SIGN_ERROR.
                        isValidDuoWebKey(clientId, clientSecret, apiHostName);
                        signRequest = getDuoWebSignedRequest(clientId, clientSecret, key, loginName, domainName);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "", e);
                        signErr = e.getMessage();
                        signErr = rbundle.getString("ads.login.twofactor.duoweb_invalid_config");
                    }
                    details.put("SIGN_REQUEST", signRequest);
                    details.put("SIGN_ERROR", signErr);
                    details.put("API_HOST_NAME",apiHostName);

                    // The application key is stored for this user so that later verification can
                    // look it up with getKey.
                    putKey(loginName, domainName, key, new String(), "TFA_DUO_AUTHENTICATOR");
                }
                // The updated JSON is written back so that authenticate and validate see the
                // version, state, user name and preauth result.
                session.setAttribute("TFA_DUO_AUTHENTICATOR", duoProps);
            } else {
                throw new Exception("Invalid Authenticator");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "", e);
            if(e.getMessage().equalsIgnoreCase("ads.admin.logon_settings.tfa_settings.duo.https_not_enabled_api_error_text") || e.getMessage().equalsIgnoreCase("ads.login.twofactor.duoweb.v4.invalid_config"))
                details.put("DUOV4_ERROR",e.getMessage());
        }
        return details;
    }

    /**
     * Posts the user name to the Auth API preauth endpoint. Only a 200 response whose body has
     * stat "OK" and a result other than "enroll" counts as enrolled. For example, result "auth"
     * gives true, while "enroll" or stat "FAIL" gives false. Every failure is logged here and
     * yields false.
     */
    private static boolean isDuoAuthApiEnrolled(String apiHostName, String ikey, String skey, String duoUserName) throws Exception {
        boolean isEnrolled = false;
        try {
            final String preAuthApiUri = "/auth/v2/preauth";
            // Builds the single username parameter with an anonymous HashMap subclass that
            // captures duoUserName.
            HashMap<String, String> authParams = new HashMap<String, String>() {{
                put("username", duoUserName);
            }};
            HashMap apiResponse = sendDuoAPIRequest(apiHostName, ikey, skey, preAuthApiUri, authParams, "POST");
            if (!apiResponse.containsKey("ERROR") && ((int) apiResponse.get("RESPONSE_CODE") == 200) && apiResponse.containsKey("RESPONSE_TEXT")) {
                JSONObject preAuthResponse = new JSONObject((String) apiResponse.get("RESPONSE_TEXT"));
                if ("OK".equals(preAuthResponse.optString("stat", null))) {
                    String preAuthResult = preAuthResponse.getJSONObject("response").optString("result", null);
                    isEnrolled = !"enroll".equals(preAuthResult);
                }
            }
            // A transport error reported by sendDuoAPIRequest is rethrown only so that the catch
            // below logs it.
            String errorMsg = (String) apiResponse.get("ERROR");
            if (errorMsg != null) {
                throw new Exception(errorMsg);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "DUOAuthenticator :: isDuoAuthApiEnrolled : Exception - ", e );
        }

        return isEnrolled;
    }

    /**
     * Builds a Universal Prompt client whose redirect URI is the app base URL plus "/DuoCallback".
     * Any failure, including a non-4 SDK version or a non-HTTPS URL, is rethrown as a
     * LoginException with the same message, so getEnrollmentDetails can recognize the key.
     */
    private Client getDuoV4Client(HttpServletRequest request) throws LoginException {
        try {
            JSONObject tfaProp   = RMPTwoFactorHandler.getTwoFactorAuthProperties("TFA_DUO_AUTHENTICATOR");
            String clientId      = tfaProp.optString("I_KEY",null);
            String clientSecret  = tfaProp.optString("S_KEY",null);
            String apiHostName   = tfaProp.optString("API_HOST_NAME",null);
            Integer duoWebSDKVersion = Integer.parseInt(tfaProp.optString("WEB_SDK_VERSION", "2"));
            if (duoWebSDKVersion != 4) {
                throw new LoginException("ads.login.twofactor.duoweb_unknown_error");
            }
            // ProxyUtil builds the request URL, and everything after the context path is then
            // removed. For example, a URL ending "/app/login/auth" with context "/app" removes
            // "/login/auth", leaving a base ending "/app" before "/DuoCallback" is added.
            String redirectUrl =  ProxyUtil.getRequestURL(request).toString();
            if(request.getContextPath()!=null){
                String noContextURI = request.getRequestURI().replaceFirst(request.getContextPath(),"");
                redirectUrl =  redirectUrl.replace(noContextURI,"");
            } else {
                 redirectUrl =  redirectUrl.replace(request.getRequestURI(),"");
            }
            redirectUrl =  redirectUrl + "/DuoCallback";
            // The callback URL must use https, otherwise the HTTPS-not-enabled key is raised.
            if (!redirectUrl.startsWith("https"))
            {
                throw new LoginException("ads.admin.logon_settings.tfa_settings.duo.https_not_enabled_api_error_text");
            }
            Client duoClient = new Client.Builder(clientId, clientSecret, apiHostName, redirectUrl).build();
            return duoClient;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in Creating Duo Client", e.getMessage());
            throw new LoginException(e.getMessage());
        }
    }

    /**
     * Handles the verification or enrollment submit and returns IS_VALID, STATUS_MSG and, on
     * failure, ERROR_MESSAGE. Success sets TFA_SUCCESS so that the next authenticate in the login
     * chain returns true without calling Duo again. Exceptions are caught and reported only
     * through ERROR_MESSAGE with IS_VALID false.
     */
    public JSONObject validate(HttpServletRequest request, HttpServletResponse response, JSONObject modeDetails) throws Exception {
        HttpSession session = request.getSession();
        JSONObject json = new JSONObject();
        Boolean isValidCode = Boolean.FALSE;
        Boolean isAdmin = Boolean.FALSE;

        String statusMessage = null;
        I18N.getInstance().getBundle(request);
        JSONObject duoProps = (JSONObject) session.getAttribute("TFA_DUO_AUTHENTICATOR");
        try {
            String loginName = null;
            String domainName = null;
            Boolean isHttpEnabledForDuoV4 = false;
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
            JSONObject userdetails = RMPTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
            boolean isEnrollmentNeeded = AbstractRMPTwoFactorAuthenticator.isEnrollmentNeeded(loginName, domainName, isSelfEnrollment);
            // If getEnrollmentDetails recorded a preauth result, enrollment counts as needed only
            // when that result was true.
            isEnrollmentNeeded = duoProps.has("IS_DUO_AUTH_API_ENROLLED") ? isEnrollmentNeeded && duoProps.optBoolean("IS_DUO_AUTH_API_ENROLLED") : isEnrollmentNeeded;
            if (isEnrollmentNeeded
                    || userdetails.optString("PAMMODULE_NAME").equalsIgnoreCase("TFA_DUO_AUTHENTICATOR")) {
                if (request.getSession().getAttribute("isAdmin") != null && (Boolean) request.getSession().getAttribute("isAdmin")) {
                    isAdmin = Boolean.TRUE;
                }
                // The HTTP bypass applies only to admins. The flag is removed on every call, so it
                // works once at most.
                isHttpEnabledForDuoV4 = (isAdmin && session.getAttribute("IS_HTTP_ENABLED_FOR_DUOV4") != null) ? true : false;
                session.removeAttribute("IS_HTTP_ENABLED_FOR_DUOV4");
                // A skip decision or the admin HTTP bypass sets TFA_SUCCESS and returns valid
                // without contacting Duo or writing an audit entry.
                if (isSkipped(loginName, domainName, modeDetails,isAdmin) || isHttpEnabledForDuoV4) {
                    session.setAttribute("TFA_SUCCESS", true);
                    json.put("IS_VALID", Boolean.TRUE);
                    return json;
                }  
                Boolean trustedBrowser = Boolean.valueOf(request.getParameter("enabledCookie"));
                request.setAttribute("loginName",loginName);
                request.setAttribute("domainName",domainName);
                JSONObject tfaProp = RMPTwoFactorHandler.getTwoFactorAuthProperties("TFA_DUO_AUTHENTICATOR");
                Integer duoWebSDKVersion = Integer.parseInt(tfaProp.optString("WEB_SDK_VERSION", "2"));
                if (duoWebSDKVersion == 4) {
                    isValidCode = verifyDuoV4Response(request, duoProps);
                } else {
                    isValidCode = verifyDuoV2Response(request, tfaProp);
                }
                if (isValidCode) {
                    statusMessage = "ads.login.twofactor.two_factor_enrollment_success";
                    if (isSelfEnrollment) {
                        // Self-enrollment clears the user's trusted browsers before the new Duo
                        // binding takes effect.
                        RMPTwoFactorHandler.deleteAllTrustedBrowsers(loginName, domainName);
                    }
                    session.setAttribute("TFA_SUCCESS", true);
                    if (isEnrollmentNeeded) {
                        // Enrollment is recorded only when it was needed. An already-enrolled Duo
                        // user is just verified.
                        RMPTwoFactorHandler.enrollUserDetails(loginName, domainName, "TFA_DUO_AUTHENTICATOR", true, new String());
                    }
                    if (trustedBrowser) {
                        // Unlike authenticate, which only parks the cookie in the session, this
                        // writes the trusted-browser cookie directly to the response.
                        RMPTwoFactorAuthenticatorUtil.addCookie(request, response, loginName, domainName,"TFA_DUO_AUTHENTICATOR");
                    }
                } else {
                    statusMessage = "ads.login.twofactor.duoweb.invalid_secret_key";
                    json.put("ERROR_MESSAGE", "ads.login.twofactor.duoweb.invalid_secret_key");
                }
                // The audit receives both outcomes with the same status key that is returned to
                // the page.
                this.updateTwoFactorAudit(request, loginName, domainName, "TFA_DUO_AUTHENTICATOR", isValidCode, statusMessage);
            } else {
                throw new Exception("Invalid Authenticator");
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
            json.put("ERROR_MESSAGE", (Object)ex.getMessage());
        }
        json.put("STATUS_MSG", (Object)statusMessage);
        json.put("IS_VALID", (Object)isValidCode);
        return json;
    }

    /**
     * Signs a test request with a random 40-character application key and a placeholder user, so
     * malformed keys fail early with a mapped key. It then GETs /auth/v2/check: a 200 without
     * ERROR returns true, a reported ERROR is thrown, and anything else returns false.
     */
    public static boolean isValidDuoWebKey(String ikey, String skey, String apiHostName) throws Exception {
        String akey = StrUtil.generateUniqueCode(40);
        getDuoWebSignedRequest(ikey, skey, akey, "abcd", "abcd");
        try {
            String apiKeyCheckUri = "/auth/v2/check";
            HashMap apiResponse = sendDuoAPIRequest(apiHostName, ikey, skey,apiKeyCheckUri, null, "GET");
            if(!apiResponse.containsKey("ERROR") && ((int)apiResponse.get("RESPONSE_CODE")==200)) {
                return true;
            } else {
                String errorMsg = (String)apiResponse.get("ERROR");
                if(errorMsg!=null) {
                    throw new Exception(errorMsg);
                }
            }
            return false;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Signs a request for the Duo user name built from the configured pattern. DuoWeb reports
     * problems as "ERR|..." return values rather than exceptions, so each known text is mapped to
     * a resource key and thrown. Unrecognized text is returned as if it were a signature.
     */
    public static String getDuoWebSignedRequest(String ikey, String skey, String akey, String loginName, String domainName) throws Exception   {
        String signErr = "";
        JSONObject tfaProp   = RMPTwoFactorHandler.getTwoFactorAuthProperties("TFA_DUO_AUTHENTICATOR");
        String duoUserPattern = tfaProp.optString("DUO_USER_NAME",null);
        String duoUserName =  RMPTwoFactorHandler.getUserNameFromPattern(loginName, domainName, duoUserPattern);
        String signRequest = DuoWeb.signRequest(ikey, skey, akey, duoUserName);
        
        if ("ERR|The username passed to sign_request() is invalid.".equals(signRequest)) {
            signErr = "ads.login.twofactor.duoweb_not_configured";
        }
        else if ("ERR|The Duo integration key passed to sign_request() is invalid.".equals(signRequest)) {
            signErr = "ads.login.twofactor.duoweb_ikey_error";
        }
        else if ("ERR|The Duo secret key passed to sign_request() is invalid.".equals(signRequest)) {
            signErr = "ads.login.twofactor.duoweb_skey_error";
        }
        else if ("ERR|The application secret key passed to sign_request() must be at least 40 characters.".equals(signRequest)) {
            signErr = "ads.login.twofactor.duoweb_akey_error";
        }
        else if ("ERR|An unknown error has occurred.".equals(signRequest)) {
            signErr = "ads.login.twofactor.duoweb_unknown_error";
        }
        if (!"".equals(signErr)) {
            throw new Exception(signErr);
        }
        return signRequest;
    }

    /**
     * Verifies a signed response using the configured keys and the application key stored for the
     * user. It returns false without calling Duo when isValidKey rejects that key. Any failure,
     * including missing I_KEY or S_KEY, becomes a LoginException carrying the cause's message.
     */
    public static Boolean verifyDuoConfirmationCode(String loginName, String domainName, String sigReponse) throws LoginException{
        Boolean isValidCode = Boolean.FALSE;
        try {
            JSONObject duoAuthProp = RMPTwoFactorHandler.getTwoFactorAuthProperties("TFA_DUO_AUTHENTICATOR");
            String iKey = (String) duoAuthProp.get("I_KEY");
            String sKey = (String) duoAuthProp.get("S_KEY");

            JSONObject aKeyJSON = getKey(loginName, domainName);
            String aKey = (String) aKeyJSON.get("KEY");

            if (isValidKey(loginName, domainName, aKey)) {
                try {
                    // verifyResponse throws on an invalid signature, so reaching the next line
                    // means the response checked out.
                    DuoWeb.verifyResponse(iKey, sKey, aKey, sigReponse);
                    isValidCode = Boolean.TRUE;
                }
                catch (DuoWebException dwe) {
                    throw new LoginException(dwe.getMessage());
                } catch (NoSuchAlgorithmException nsae) {
                    throw new LoginException(nsae.getMessage());
                } catch (InvalidKeyException ike) {
                    throw new LoginException(ike.getMessage());
                } catch (IOException ioe) {
                    throw new LoginException(ioe.getMessage());
                }
            }
        } catch (Exception le) {
            logger.log(Level.INFO, "", le);
            throw new LoginException(le.getMessage());
        }
        return isValidCode;
    }

    /**
     * Clears the chain identity and factor map that login's mismatch check, getEnrollmentDetails
     * and validate read.
     */
    private void removeTFASessionAttributes(HttpSession session) {
        session.removeAttribute("MULTI_FACTOR_AUTH");
        session.removeAttribute("MULTI_FACTOR_LOGIN_NAME");
        session.removeAttribute("MULTI_FACTOR_DOMAIN_NAME");
        session.removeAttribute("TFA_LOGIN_NAME");
        session.removeAttribute("TFA_DOMAIN_NAME");
    }


    /**
     * Returns the HMAC-SHA1 of the message as lowercase hex, always 40 characters because the
     * digest is 20 bytes.
     */
    private static String getHmacSHA1Hash(String message, String secretKey) throws Exception {
        Mac sha1HMAC;
        try {
            sha1HMAC = Mac.getInstance("HmacSHA1");
        } catch (NoSuchAlgorithmException na) {
            sha1HMAC = Mac.getInstance("HMAC-SHA-1");
        }
        // falls back to the alternate algorithm name when "HmacSHA1" is unavailable

        SecretKeySpec sKeySpec = new SecretKeySpec(secretKey.getBytes(), "RAW");

        // The key bytes and message bytes both use the platform default charset, so non-ASCII
        // input can hash differently across hosts.
        sha1HMAC.init(sKeySpec);
        return Hex.encodeHexString(sha1HMAC.doFinal(message.getBytes()));
    }
}
