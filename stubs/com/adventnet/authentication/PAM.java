/* Stand-in for the maker's authentication class com.adventnet.authentication.PAM: names of the login
 * request's parameters. */
package com.adventnet.authentication;

public class PAM {

	/** The login form's parameter that holds the domain (or the product's own authentication) to log in to. */
	public static final String DOMAINNAME = "domainName";
}
