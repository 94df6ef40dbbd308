/* Stand-in for the maker's authentication class com.adventnet.authentication.callback.ServiceCallback: a JAAS
 * callback through which a login module asks the login's callback handler for
 * the authentication service (e.g. "System") a login is for. */
package com.adventnet.authentication.callback;

import javax.security.auth.callback.Callback;

public class ServiceCallback implements Callback {

	private String value;

	public String getServiceName() {
		return value;
	}

	public void setServiceName(String value) {
		this.value = value;
	}
}
