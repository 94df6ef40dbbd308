/* Stand-in for the maker's framework interface com.calvodex.ads.fw.authentication.ADSAuthInterface: what the
 * product supplies to the login modules (named by the MULTI_FACTOR_AUTH_IMPL_CLASS parameter). Only the members the
 * program calls. */
package com.calvodex.ads.fw.authentication;

import com.adventnet.persistence.DataObject;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface ADSAuthInterface {

	boolean isValidUser(String loginName, String domainName) throws Exception;

	/** The account (AaaLogin and the rows with it) of a user who has passed every factor. */
	DataObject createUserPrincipal(HttpServletRequest request, String loginName, String serviceName, String domainName) throws Exception;

	/** The authenticators of the given factor that apply to this user. */
	List<ADSAuthDO> getAuthenticatorsList(Long factorId, List<ADSAuthDO> authDOs, String loginName, String domainName) throws Exception;
}
