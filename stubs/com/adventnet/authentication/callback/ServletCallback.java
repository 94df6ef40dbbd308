/* Stand-in for the maker's authentication class com.adventnet.authentication.callback.ServletCallback: a JAAS
 * callback through which a login module asks the login's callback handler for the HTTP request of a login. */
package com.adventnet.authentication.callback;

import javax.security.auth.callback.Callback;
import javax.servlet.http.HttpServletRequest;

public class ServletCallback implements Callback {

	private HttpServletRequest value;

	public HttpServletRequest getHttpServletRequest() {
		return value;
	}

	public void setHttpServletRequest(HttpServletRequest value) {
		this.value = value;
	}
}
