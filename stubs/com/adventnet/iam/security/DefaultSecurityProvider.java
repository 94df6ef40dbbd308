/* Stand-in for the maker's request security class com.adventnet.iam.security.DefaultSecurityProvider: tells
 * SecurityFilter the rules of a request's dynamic parameters; by default there are none. */
package com.adventnet.iam.security;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class DefaultSecurityProvider {

	public List<ParameterRule> getDynamicParameterRules(HttpServletRequest request) {
		return null;
	}
}
