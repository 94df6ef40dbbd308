/* Stand-in for the maker's product framework interface com.calvodex.ads.fw.util.ProductDataProvider: what a
 * product tells the framework about its own users. Only the members the program calls. */
package com.calvodex.ads.fw.util;

import org.json.JSONArray;

public interface ProductDataProvider {

	boolean isAccessRestricted(String loginName, String domainName);

	boolean isAdminUser(String loginName, String domainName);

	boolean isApplicationDomain(String domainName);

	/** The product's default accounts, each with USER_NAME. */
	JSONArray getAllDefaultAccounts();
}
