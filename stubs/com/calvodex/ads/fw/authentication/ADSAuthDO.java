/* Stand-in for the maker's framework class com.calvodex.ads.fw.authentication.ADSAuthDO: one authenticator (PAM
 * module) of a login factor, built from the AaaPamConf/AaaPamModule rows that RMPAuthenticatorUtil reads. */
package com.calvodex.ads.fw.authentication;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSAuthDO {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	private String name;

	public ADSAuthDO(DataObject pamObj) {
		try {
			Row module = pamObj.getRow("AaaPamModule");
			name = (module == null) ? null : (String) module.get("NAME");
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "ADSAuthDO: no AaaPamModule row", e);
		}
	}

	/** The name of the PAM module, which the login page sends as AUTHRULE_NAME. */
	public String getName() {
		return name;
	}
}
