/* Stand-in for the maker's licence reader class com.adventnet.tools.prevalent.Wield. The licence is the file
 * that LUtil names; without the maker's key this stand-in can verify no licence, so it answers as an install
 * without a licence whether or not the file is there: the product is the install's own (product.name of
 * <server.home>/conf/product.conf), its evaluation ended 17 days ago like LicenseManager's licence (so the
 * expiry checks written as "< 0" refuse when the product runs integrated), and no licence file passes
 * doValidation. */
package com.adventnet.tools.prevalent;

import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Logger;

public class Wield {

	private static final Logger LOGGER = Logger.getLogger(Wield.class.getName());
	private static final Wield INSTANCE = new Wield();

	public static Wield getInstance() {
		return INSTANCE;
	}

	public String getProductName() {
		return CommonUtil.getProductName();
	}

	public String getEvaluationExpiryDate() {
		return "";
	}

	public long getEvaluationDays() {
		return -17;
	}

	/** Checks a licence file offered for this install; none passes. */
	public boolean doValidation(String homeDir, String user, String licenseFile, boolean showMessages, boolean upgrade) {
		LOGGER.info("Licence file " + licenseFile + " cannot be verified; it is not applied");
		return false;
	}

	public void validateInvoke(String productCode) {
		LOGGER.info("No valid licence for " + productCode + " (" + LUtil.getLicenseFile() + ")");
	}
}
