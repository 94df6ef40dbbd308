/* Stand-in for the maker's authentication class com.adventnet.authentication.callback.DomainCallback: a JAAS
 * callback through which a login module asks the login's callback handler for the domain (or the product's own
 * authentication) a login is for. */
package com.adventnet.authentication.callback;

import javax.security.auth.callback.Callback;

public class DomainCallback implements Callback {

	private String value;

	public String getDomainName() {
		return value;
	}

	public void setDomainName(String value) {
		this.value = value;
	}
}
