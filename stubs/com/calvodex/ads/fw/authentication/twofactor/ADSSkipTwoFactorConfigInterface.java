/* Stand-in for the maker's framework interface com.calvodex.ads.fw.authentication.twofactor.ADSSkipTwoFactorConfigInterface:
 * saves the "skip two-factor authentication" settings. Only the member the program calls. */
package com.calvodex.ads.fw.authentication.twofactor;

import org.json.JSONObject;

public interface ADSSkipTwoFactorConfigInterface {

	void saveSkipTFAConfig(JSONObject config) throws Exception;
}
