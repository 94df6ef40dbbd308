/* Stand-in for the maker's product framework interface com.calvodex.ads.fw.common.layout.ComponentDataProvider:
 * what a dashboard widget's data provider (ADSLayoutModules.DATA_PROVIDER_CLASS) answers. */
package com.calvodex.ads.fw.common.layout;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public interface ComponentDataProvider {

	boolean isDataAvailable();

	JSONObject getDataModel(HttpServletRequest request, JSONObject params);
}
