/* Stand-in for the maker's framework class com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetUtil: the
 * settings of "force the default accounts to change their password", kept as product parameters named
 * FORCE_PASSWORD_RESET_<name> (IS_ENABLED, AUTHRULENAME ...) and cached until refreshDataSet(). */
package com.calvodex.ads.fw.onpremise.resetpassword;

import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class ForcePasswordResetUtil {

	private static final Map<String, Optional<String>> DATA_SET = new ConcurrentHashMap<>();

	/** Drops the cached settings so that the next reads see the stored ones. */
	public static void refreshDataSet() {
		DATA_SET.clear();
	}

	/** The setting, or null when it is not set. */
	public static String getResetPasswordParamValue(String name) {
		return DATA_SET.computeIfAbsent(name, n -> Optional.ofNullable(CommonUtil.getProductParamValue("FORCE_PASSWORD_RESET_" + n))).orElse(null);
	}
}
