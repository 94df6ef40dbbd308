package com.calvodex.rmp.respository.cloud.azure;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;

/**
 * Messages (i18n keys) of the Azure storage repository error codes: the codes the storage
 * validation gives (0 is success) and those of the repository checks.
 */
public class AzStorageConstants {

	/**
	 * The position of each key is its error code, so a new code goes at the end; moving a key
	 * changes the message every later code shows.
	 */
	private static final String[] ERROR_MESSAGES = {
		"rmp.admin.repo.connected",                    // 0
		"rmp.admin.repo.azure.invalid_account_name",   // 1
		"rmp.admin.repo.azure.invalid_account_key",    // 2
		"rmp.admin.repo.azure.root_folder_not_found",  // 3
		"rmp.admin.repo.azure.connection_failed",      // 4
		"rmp.admin.repo.azure.access_denied",          // 5
		"rmp.admin.repo.azure.storage_already_exists", // 6 the account and root folder are already a repository
		"rmp.admin.repo.azure.name_already_exists",    // 7 a repository has the name
		"rmp.admin.repo.azure.repository_in_use",      // 8 a module still uses the repository
	};

	private static final String UNKNOWN_ERROR = "rmp.admin.repo.azure.unknown_error";

	/** The message key of the code; the unknown error's for any code without one (-1). */
	public static String getErrorMessage(int errorCode) {
		// With nine keys, codes 0 to 8 have a message; 9 or -1 give the unknown error key.
		return (errorCode >= 0 && errorCode < ERROR_MESSAGES.length) ? ERROR_MESSAGES[errorCode] : UNKNOWN_ERROR;
	}

	/** The text of a message key in the default locale; a text that is no key stays as it is. */
	public static String getI18NString(String key) {
		try {
			return ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale()).getString(key);
		} catch (Exception e) {
			// Any failure of the lookup, not only a missing key, ends here, so the caller never
			// gets an exception from this method.
			return key;
		}
	}
}
