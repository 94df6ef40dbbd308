package com.calvodex.rmp.virtual;

/**
 * Helpers shared by the virtual machine backup screens.
 */
public class VirtualMachineUtil {

	/**
	 * A backup name may hold letters, digits, spaces, dots, hyphens and underscores only; escape
	 * sequences and other special characters are refused.
	 */
	public static boolean checkName(String name) {
		// Names made only of spaces are refused, and matches needs the whole name to fit. "Daily
		// VM-1" passes and "a/b" fails.
		return name != null && !name.trim().isEmpty() && name.matches("[A-Za-z0-9 ._-]+");
	}

	/**
	 * The name of a VIRTUAL_ENVIRONMENT value: 1 VMware, 2 Hyper-V.
	 */
	public static String convertVirtualConstantToName(int virtualEnvironment) {
		switch (virtualEnvironment) {
			case 1:
				return "VMware";
			case 2:
				return "Hyper-V";
			default:
				// Any other value, including 0, gives "Unknown".
				return "Unknown";
		}
	}
}
