/* Stand-in for the maker's product framework class com.calvodex.ads.fw.license.LicenseManager: the product's
 * licence. A licence is the maker's signed file (<server.dir>/AdventNetLicense.xml), which only the maker's
 * keys can verify; this stand-in has none, so it answers as an install without a licence does, whatever file
 * lies there: the free edition (licence type code F), already expired (LicenseUtil counts -2 days as one day
 * past its end, so both its "< 0" and "<= 0" expiry checks refuse), with no licensed components. It makes no key and passes no check. */
package com.calvodex.ads.fw.license;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public class LicenseManager {
	private final String productName;
	private final String componentLicense;

	/** A product's licence taken out of a suite's licence (LicenseXMLParser.getComponentLicense). */
	public LicenseManager(String productName, String componentLicense) {
		this.productName = productName;
		this.componentLicense = componentLicense;
	}

	/** No verified licence: the free edition, expired. */
	public static JSONObject getLicenseDetails() {
		return new JSONObject().put("LICENSE_TYPE_CODE", "F").put("DAYS_TO_EXPIRE", -2);
	}

	/** No verified licence: no licensed components. */
	public static JSONObject getComponentDetails() {
		return new JSONObject();
	}

	/** The product's licence written to a file of its own, for the product's licence upgrade to read. */
	public String getLicenseFileLocation() throws Exception {
		File file = File.createTempFile(productName.replaceAll("\\W+", "_") + "_License", ".xml");
		Files.write(file.toPath(), componentLicense.getBytes(StandardCharsets.UTF_8));
		return file.getAbsolutePath();
	}
}
