/* Stand-in for the maker's request security class com.adventnet.iam.security.SecurityUtil: the names of the
 * CSRF token's request parameter and cookie, and an XML parser that reads no external entities. */
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class SecurityUtil {

	public static final String CSRF_PARAM_NAME = "csrfToken";
	public static final String CSRF_COOKIE_NAME = "csrfCookie";

	public static String getCSRFParamName(HttpServletRequest request) {
		return CSRF_PARAM_NAME;
	}

	public static String getCSRFCookieName(HttpServletRequest request) {
		return CSRF_COOKIE_NAME;
	}

	public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}
}
