/* Part of the stand-in for the maker's request security frame: the servlet filter that checks each request.
 * It gives the request a CSRF cookie (SecurityUtil's name, a random token) when it has none; rejects a POST
 * of a logged-in session (session attribute LOGIN_NAME) whose CSRF parameter differs from that cookie
 * (INVALID_CSRF_TOKEN); and rejects a request whose dynamic parameters break the rules of the security
 * provider (MORE_THAN_MAX_LENGTH, PATTERN_NOT_MATCHED). Init parameters: "security-provider", the provider's class (default
 * DefaultSecurityProvider), and "dynamic-param-pattern", the regex of dynamic parameter names (default: none).
 * A rejected request gets status 400 with its IAMSecurityException in the request attribute named by that
 * class's name, which the error page reads. */
package com.adventnet.iam.security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SecurityFilter implements Filter {

	private static final SecureRandom RANDOM = new SecureRandom();
	private DefaultSecurityProvider provider = new DefaultSecurityProvider();
	private Pattern dynamicParamPattern;

	@Override
	public void init(FilterConfig config) throws ServletException {
		try {
			String providerClass = config.getInitParameter("security-provider");
			if (providerClass != null) {
				provider = (DefaultSecurityProvider) Class.forName(providerClass).getDeclaredConstructor().newInstance();
			}
		} catch (ReflectiveOperationException e) {
			throw new ServletException(e);
		}
		String pattern = config.getInitParameter("dynamic-param-pattern");
		dynamicParamPattern = (pattern == null) ? null : Pattern.compile(pattern);
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		SecurityRequestWrapper wrapper = new SecurityRequestWrapper(request, dynamicParamPattern);

		String csrfCookie = null;
		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				if (SecurityUtil.CSRF_COOKIE_NAME.equals(cookie.getName())) {
					csrfCookie = cookie.getValue();
				}
			}
		}
		if (csrfCookie == null) {
			byte[] token = new byte[24];
			RANDOM.nextBytes(token);
			Cookie cookie = new Cookie(SecurityUtil.CSRF_COOKIE_NAME, HexFormat.of().formatHex(token));
			cookie.setPath("/");
			cookie.setSecure(request.isSecure());
			response.addCookie(cookie);
		}

		HttpSession session = request.getSession(false);
		if ("POST".equalsIgnoreCase(request.getMethod()) && session != null && session.getAttribute("LOGIN_NAME") != null) {
			String token = wrapper.getParameter(SecurityUtil.CSRF_PARAM_NAME);
			if (csrfCookie == null || token == null
					|| !MessageDigest.isEqual(csrfCookie.getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8))) {
				reject(request, response, new IAMSecurityException("INVALID_CSRF_TOKEN"));
				return;
			}
		}
		List<ParameterRule> rules = provider.getDynamicParameterRules(wrapper);
		if (rules != null) {
			for (ParameterRule rule : rules) {
				String errorCode = rule.check(wrapper.getParameterValues(rule.getName()));
				if (errorCode != null) {
					reject(request, response, new IAMSecurityException(errorCode, rule));
					return;
				}
			}
		}
		chain.doFilter(wrapper, response);
	}

	private static void reject(HttpServletRequest request, HttpServletResponse response, IAMSecurityException exception) throws IOException {
		request.setAttribute(IAMSecurityException.class.getName(), exception);
		response.sendError(HttpServletResponse.SC_BAD_REQUEST);
	}
}
