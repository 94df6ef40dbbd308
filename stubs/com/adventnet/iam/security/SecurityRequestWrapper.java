/* Stand-in for the maker's request security class com.adventnet.iam.security.SecurityRequestWrapper: the
 * checked view of a request, which gives its dynamic parameters (those whose names match the pattern
 * SecurityFilter was given) and its uploaded files. Uploads are read through the Servlet 3 part API, so the
 * servlet (or the context, with allowCasualMultipartParsing) takes multipart requests. */
package com.adventnet.iam.security;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

	private static final String ATTRIBUTE = SecurityRequestWrapper.class.getName();
	private final Pattern dynamicParamPattern;

	SecurityRequestWrapper(HttpServletRequest request, Pattern dynamicParamPattern) {
		super(request);
		this.dynamicParamPattern = dynamicParamPattern;
		request.setAttribute(ATTRIBUTE, this);
	}

	/** The wrapper SecurityFilter made for the request, or a new one without dynamic parameters. */
	public static SecurityRequestWrapper getInstance(HttpServletRequest request) {
		if (request instanceof SecurityRequestWrapper) {
			return (SecurityRequestWrapper) request;
		}
		Object wrapper = request.getAttribute(ATTRIBUTE);
		return (wrapper instanceof SecurityRequestWrapper) ? (SecurityRequestWrapper) wrapper : new SecurityRequestWrapper(request, null);
	}

	/** Names of the request's dynamic parameters, or null when it has none. */
	public List<String> getDynamicParamNames() {
		if (dynamicParamPattern == null) {
			return null;
		}
		List<String> names = new ArrayList<String>();
		for (String name : Collections.list(getParameterNames())) {
			if (dynamicParamPattern.matcher(name).matches()) {
				names.add(name);
			}
		}
		return names.isEmpty() ? null : names;
	}

	/** The file uploaded under the parameter, saved to a temporary file, or null when there is none. */
	public UploadedFileItem getMultipartParameter(String paramName) throws Exception {
		Part part = getPart(paramName);
		if (part == null || part.getSubmittedFileName() == null) {
			return null;
		}
		String fileName = new File(part.getSubmittedFileName()).getName();
		File file = File.createTempFile("upload", "_" + fileName);
		file.deleteOnExit();
		try (InputStream in = part.getInputStream()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return new UploadedFileItem(fileName, file);
	}
}
