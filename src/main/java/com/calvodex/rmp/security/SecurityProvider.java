/*
 * Supplies ParameterRule objects for request parameters whose names the request's
 * SecurityRequestWrapper reports as dynamic, building one rule per name, all with the same fixed
 * arguments and the type "String".
 */
package com.calvodex.rmp.security;

import com.adventnet.iam.security.DefaultSecurityProvider;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.iam.security.SecurityRequestWrapper;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class SecurityProvider extends DefaultSecurityProvider {
	
	@Override
	public List<ParameterRule> getDynamicParameterRules(HttpServletRequest request) {
		SecurityRequestWrapper securedRequest=SecurityRequestWrapper.getInstance(request);
		List<String> dynamicParams = securedRequest.getDynamicParamNames();
		// With a null or empty name list the method returns null, not an empty list.
		if(dynamicParams==null || dynamicParams.size() == 0){
		return null;
		}
		List<ParameterRule> retValue = new ArrayList<ParameterRule>(dynamicParams.size());
		for (String dynamicParamName : dynamicParams) {
			ParameterRule parameterRule = new ParameterRule(dynamicParamName, null, 0, -1, 0, 50, "String", "");
		retValue.add(parameterRule);
		}
		return retValue;
	}
}
