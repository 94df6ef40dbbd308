/* Stand-in for the maker's product framework class com.calvodex.ads.fw.common.util.ServletRequestHandler: reads
 * the parameters of a (multipart) request. Only the members the program calls. */
package com.calvodex.ads.fw.common.util;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.json.JSONObject;

public class ServletRequestHandler {

	/** REQUEST_PARAMS, each text field under its name, and for a multipart/form-data request REQUEST_ITEMS, the
	 * list of all its parts (javax.servlet.http.Part), files included. */
	public static JSONObject getMultipartRequestParamters(HttpServletRequest request) throws Exception {
		JSONObject result = new JSONObject();
		JSONObject params = new JSONObject();
		result.put("REQUEST_PARAMS", params);
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			params.put(name, request.getParameter(name));
		}
		String contentType = request.getContentType();
		if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
			List<Part> items = new ArrayList<>(request.getParts());
			for (Part part : items) {
				if (part.getSubmittedFileName() == null && !params.has(part.getName())) {
					try (InputStream in = part.getInputStream()) {
						params.put(part.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
					}
				}
			}
			result.put("REQUEST_ITEMS", (Object) items);
		}
		return result;
	}
}
