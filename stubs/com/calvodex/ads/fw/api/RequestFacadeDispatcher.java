/* Stand-in for the maker's framework's dispatch of its request-facade APIs: singletons (static getInstance()) whose
 * methods take (HttpServletRequest, HttpServletResponse) and write their own answer, as the product's
 * RMPTwoFactorAPI is. The init parameter "facade" names the class; the method is named by the mTCall parameter (as
 * the product's error page knows the framework's API calls: /RestAPI/WC/Export?mTCall=downLoadFile), or methodToCall,
 * or the rest of the path (/RMPTwoFactorAPI/verifySecretCode), and is "unspecified" without one. While a method runs,
 * currentRequest() gives its request to the framework's parts that the method calls without it. */
package com.calvodex.ads.fw.api;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestFacadeDispatcher extends HttpServlet {

	private static final ThreadLocal<HttpServletRequest> CURRENT = new ThreadLocal<HttpServletRequest>();
	private Object facade;

	/** The request whose facade method runs on this thread; null outside one. */
	public static HttpServletRequest currentRequest() {
		return CURRENT.get();
	}

	@Override
	public void init() throws ServletException {
		try {
			facade = Class.forName(getInitParameter("facade")).getMethod("getInstance").invoke(null);
		} catch (Exception e) {
			throw new ServletException("No request facade " + getInitParameter("facade"), e);
		}
	}

	/** The method a request names, or null. */
	private static String methodName(HttpServletRequest request) {
		String name = request.getParameter("mTCall");
		if (name == null) {
			name = request.getParameter("methodToCall");
		}
		if (name == null && request.getPathInfo() != null && request.getPathInfo().length() > 1) {
			name = request.getPathInfo().substring(1);
		}
		return name;
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String name = methodName(request);
		Method method;
		try {
			method = facade.getClass().getMethod(name == null ? "unspecified" : name, HttpServletRequest.class, HttpServletResponse.class);
		} catch (NoSuchMethodException e) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		try {
			CURRENT.set(request);
			method.invoke(facade, request, response);
		} catch (InvocationTargetException e) {
			throw new ServletException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new ServletException(e);
		} finally {
			CURRENT.remove();
		}
	}
}
