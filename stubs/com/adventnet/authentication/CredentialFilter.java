/* Part of the stand-in for the maker's authentication frame: a servlet filter that makes the logged-in user
 * of each request (the session's LOGIN_NAME and DOMAIN_NAME, set at login) the Credential that
 * AuthUtil.getUserCredential() returns on the request's thread, and clears it afterwards. */
package com.adventnet.authentication;

import com.adventnet.authentication.util.AuthUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class CredentialFilter implements Filter {

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpSession session = ((HttpServletRequest) request).getSession(false);
		Object loginName = (session == null) ? null : session.getAttribute("LOGIN_NAME");
		Object domainName = (session == null) ? null : session.getAttribute("DOMAIN_NAME");
		try {
			if (loginName != null && domainName != null) {
				Long[] ids = AuthUtil.getLoginIds(loginName.toString(), domainName.toString());
				if (ids != null) {
					AuthUtil.setUserCredential(new Credential(loginName.toString(), domainName.toString(), request.getRemoteAddr(), ids[0], ids[1]));
				}
			}
			chain.doFilter(request, response);
		} catch (IOException | ServletException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		} finally {
			AuthUtil.setUserCredential(null);
		}
	}
}
