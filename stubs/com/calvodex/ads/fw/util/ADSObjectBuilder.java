/* Stand-in for the maker's product framework class com.calvodex.ads.fw.util.ADSObjectBuilder: hands out the
 * product's implementations of framework interfaces. A product names its class in a product parameter
 * (CommonUtil.getProductParamValue); the framework's own class serves where it names none. Only the members
 * the program calls. */
package com.calvodex.ads.fw.util;

import com.calvodex.ads.fw.authentication.twofactor.ADSSkipTwoFactorConfigInterface;
import com.calvodex.ads.fw.authorization.ModuleAuthProvider;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSObjectBuilder {
	private static final ADSObjectBuilder INSTANCE = new ADSObjectBuilder();

	public static ADSObjectBuilder getInstance() {
		return INSTANCE;
	}

	private static Object create(String paramName, String defaultClassName) {
		String className = CommonUtil.getProductParamValue(paramName);
		if (className == null) {
			className = defaultClassName;
		}
		if (className == null) {
			throw new IllegalStateException("No class is configured in product parameter " + paramName);
		}
		return CommonUtil.createClassInstance(className);
	}

	public ModuleAuthProvider getModuleAuthProviderImpl() {
		return (ModuleAuthProvider) create("MODULE_AUTH_PROVIDER_IMPL_CLASS", ModuleAuthProvider.class.getName());
	}

	public ADSSkipTwoFactorConfigInterface getSkipTFAImpl() {
		return (ADSSkipTwoFactorConfigInterface) create("SKIP_TFA_CONFIG_IMPL_CLASS", null);
	}

	public ProductDataProvider getProductDataProviderImpl() {
		String className = CommonUtil.getProductParamValue("PRODUCT_DATA_PROVIDER_IMPL_CLASS");
		return className != null ? (ProductDataProvider) CommonUtil.createClassInstance(className) : new DefaultProductDataProvider();
	}

	/** The framework's own answers: the application domain's "admin" is the one default and admin account, and
	 * no access is restricted. */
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
