package com.calvodex.rmp.licensing;

/**
 * Licence state of a domain controller (BMRDomainControllers.IS_LICENSED, LICENSE_TYPE), stored as
 * the ordinal; 0, a row's default, is unlicensed.
 */
public enum LicenseType
{
	/**
	 * The order is stored, so add new states only after NotRequired.
	 */
	Unlicensed, Licensed, NotRequired;
}
