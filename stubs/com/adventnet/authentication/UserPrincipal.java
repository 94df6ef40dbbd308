/* Stand-in for the maker's authentication class com.adventnet.authentication.UserPrincipal: the principal of
 * a user who has logged in, by login name. */
package com.adventnet.authentication;

import java.security.Principal;

public class UserPrincipal implements Principal {

	private final String name;

	public UserPrincipal(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof UserPrincipal && name.equals(((UserPrincipal) other).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
