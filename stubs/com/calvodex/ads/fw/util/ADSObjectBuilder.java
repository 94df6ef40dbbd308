/* Stand-in for the maker's product framework class com.calvodex.ads.fw.util.ADSObjectBuilder: hands out the
 * implementations of the framework's interfaces that serve the product (the framework's own, but for the
 * skip-two-factor settings, which the program keeps). Only the members the program calls. */
package com.calvodex.ads.fw.util;

import com.calvodex.ads.fw.authentication.twofactor.ADSSkipTwoFactorConfigInterface;
import com.calvodex.ads.fw.authorization.ModuleAuthProvider;
import com.calvodex.rmp.admin.authentication.RMPTwoFactorHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSObjectBuilder {
	private static final ADSObjectBuilder INSTANCE = new ADSObjectBuilder();

	public static ADSObjectBuilder getInstance() {
		return INSTANCE;
	}

	public ModuleAuthProvider getModuleAuthProviderImpl() {
		return new ModuleAuthProvider();
	}

	/** The product's keeper of the advanced two-factor settings that are saved beside the trust period. */
	public ADSSkipTwoFactorConfigInterface getSkipTFAImpl() {
		return new RMPTwoFactorHandler();
	}

	public ProductDataProvider getProductDataProviderImpl() {
		return new DefaultProductDataProvider();
	}

	/** The framework's own answers: the application domain's "admin" is the one default and admin account, and
	 * no access is restricted: the product holds no such restriction (a default password is only a notice, see
	 * ChangePasswordNotifier), so RMPDuoWebAuthenticator's check never refuses a login. */
	private static class DefaultProductDataProvider implements ProductDataProvider {

		public boolean isAccessRestricted(String loginName, String domainName) {
			return false;
		}

		public boolean isAdminUser(String loginName, String domainName) {
			return "admin".equalsIgnoreCase(loginName) && isApplicationDomain(domainName);
		}

		public boolean isApplicationDomain(String domainName) {
			return CommonUtil.getApplicationDomainName().equalsIgnoreCase(domainName);
		}

		public JSONArray getAllDefaultAccounts() {
			return new JSONArray().put(new JSONObject().put("USER_NAME", "admin").put("DOMAIN_NAME", CommonUtil.getApplicationDomainName()));
		}
	}
}
