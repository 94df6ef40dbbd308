package com.calvodex.rmp.ad.gpo.constants;

/**
 * Group policy settings whose value is a list rather than a single value, by POLICY_NAME of
 * GPOSettingDetails. A policy that is none of these has the type None, id 0.
 */
public enum GpoMultiValue {
	None(0), PrivilegeRight(1), RestrictedGroup(2), RegistryValueList(3);

	public int id;

	GpoMultiValue(int id) {
		this.id = id;
	}

	/**
	 * User rights assignments (Se...Right / Se...Privilege) hold a list of SIDs, restricted groups
	 * a list of members, and registry multi-string values a list of strings.
	 */
	public static GpoMultiValue getType(String policyName) {
		if (policyName == null) {
			return None;
		}
		String name = policyName.trim();
		// This check runs first and is case-sensitive, so a privilege name that also mentions a
		// restricted group is PrivilegeRight.
		if (name.startsWith("Se") && (name.endsWith("Right") || name.endsWith("Privilege"))) {
			return PrivilegeRight;
		}
		String lower = name.toLowerCase();
		// Case-insensitive. For example, "Administrators__Members" is RestrictedGroup.
		if (lower.contains("restrictedgroup") || lower.contains("restricted group") || lower.endsWith("__members") || lower.endsWith("__memberof")) {
			return RestrictedGroup;
		}
		if (lower.contains("reg_multi_sz")) {
			return RegistryValueList;
		}
		return None;
	}
}
