/*
 * Maps directory attribute names to the integer ids stored in ldapAttributeId. Other carries -1,
 * and customAttributeStart marks where custom attribute ids begin.
 */
package com.calvodex.rmp.dataobjects;

public enum LdapAttribute {
    manager(44), managedBy(61), member(74), memberOf(12), managedObjects(13), directReports(14), distinguishedName(52), RangedAttrs(82), Other(-1), dnsRecord(84), Gpo(93), BitLocker(70), Co(21), CountryCode(
        94), LogonHours(26), UserAccountControl(24), Name(11), samAccountName(23), userPrincipalName(22), ServicePrincipalName(91), PwdLastSet(
            93), nTSecurityDescriptor(47), homeMTA(141), homeMDB(140), customAttributeStart(225),gpBackLinks(100),gpLink(77), msExchModeratedByLink(
            162), msExchModeratedObjectsBL(163), reportToOriginator(192), reportToOwner(193), msExchPoliciesExcluded(127), msExchPoliciesIncluded(164), proxyAddresses(130), primaryGroup(49);

    public Integer ldapAttributeId;

    LdapAttribute(Integer ldapAttributeId) {
        this.ldapAttributeId = ldapAttributeId;
    }
}
