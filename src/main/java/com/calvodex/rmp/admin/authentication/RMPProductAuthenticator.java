/*
 * Provides product-specific login checks: a password check against a domain controller, and a
 * super-admin test over a user's delegated domain roles. Failures come back as exceptions, either
 * with numeric message codes or rethrown as they were raised.
 */
package com.calvodex.rmp.admin.authentication;

import com.calvodex.ads.fw.authentication.ADSProductAuthenticator;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.onpremise.delegation.TechnicianHandler;
import com.calvodex.rmp.delegation.HDTRoleHandler;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RMPProductAuthenticator extends ADSProductAuthenticator{
    
    /**
     * Asks only the first domain controller listed. "success" gives true, a
     * servers-not-operational status throws "00005000", and any other status throws "00003000".
     */
    public boolean authenticateADUser(String loginName, String password, String domainName) throws Exception {
        List dcList = (ADSDomainHandler.getDCList(domainName));
        String serverName = dcList.get(0).toString();
        String status = RMPAuthHandler.authenticateUser(serverName, domainName, loginName, password);
        if(status.equalsIgnoreCase("success")){
            return true;
        } else if(status.equalsIgnoreCase("ads.domain_confg.native.failure.given_servers_not_opertional")){
            throw new Exception("00005000");
        }
        throw new Exception("00003000");
    }

    @Override
    public Boolean isSuperAdmin(String loginName, String password, String domainName, boolean skipPasswordCheck) throws Exception {
        try {
           // Any domain other than the product's own authentication domain is replaced by
           // DOMAIN_NAME from its details, or kept when that is missing.
           if (!"RecoveryManager Plus Authentication".equals(domainName)) {
                    JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainName);
                    domainName = domainDetails.optString("DOMAIN_NAME", domainName);
            } 
            if (isValidUser(loginName, password, domainName, skipPasswordCheck)) {
                Long userId = RMPAuthHandler.getUserId(loginName, domainName);
                JSONArray delegatedDomainRoles = TechnicianHandler.getDelegatedDomainRoles(userId);
                // Returns true at the first delegated role that is a super-admin role. An invalid
                // user, or no matching role, gives false.
                for (int i = 0; i < delegatedDomainRoles.length(); i++) {
                    JSONObject domainRole = delegatedDomainRoles.getJSONObject(i);
                    if (HDTRoleHandler.isSuperAdminRole(domainRole.optLong("ROLE_ID"))) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            throw (ex);
        }
        return false; 
    }
    
}
