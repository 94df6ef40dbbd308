/* Stand-in for the maker's framework class com.calvodex.ads.fw.onpremise.util.ProxyUtil: the URL the browser used
 * for a request, also when it came through a reverse proxy (X-Forwarded-Proto, X-Forwarded-Host and
 * X-Forwarded-Port headers). */
package com.calvodex.ads.fw.onpremise.util;

import javax.servlet.http.HttpServletRequest;

public class ProxyUtil {

	public static StringBuffer getRequestURL(HttpServletRequest request) {
		String forwardedHost = request.getHeader("X-Forwarded-Host");
		if (forwardedHost == null || forwardedHost.isEmpty()) {
			return request.getRequestURL();
		}
		String scheme = request.getHeader("X-Forwarded-Proto");
		if (scheme == null || scheme.isEmpty()) {
			scheme = request.getScheme();
		}
		String host = forwardedHost.split(",")[0].trim();
		String port = request.getHeader("X-Forwarded-Port");
		StringBuffer url = new StringBuffer(scheme).append("://").append(host);
		if (port != null && !host.contains(":") && !("https".equals(scheme) && "443".equals(port)) && !("http".equals(scheme) && "80".equals(port))) {
			url.append(':').append(port.trim());
		}
		return url.append(request.getRequestURI());
	}
}
