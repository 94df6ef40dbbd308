package com.calvodex.rmp.common;

/**
 * State of the running application shared by the login page and the licence reader.
 */
public class AppData
{
	/**
	 * "true" while the default admin still has the default password, as
	 * LoginAction.checkIsDefaultPassword reports it; "false" once it is changed.
	 */
	public static String isDefaultPassword = "false";
}
