/* Stand-in for the maker's product framework class com.calvodex.ads.fw.license.LicenseManager: the product's
 * licence. A licence is the maker's signed file (<server.dir>/AdventNetLicense.xml), which only the maker's
 * keys can verify; this stand-in has none, so it answers as an install without a licence does, whatever file
 * lies there: the free edition (licence type code F), expired 17 days ago, with the free edition's components.
 * 17 days: LicenseUtil adds the 15 days of a registered install's extended trial and counts one day more, so
 * its days to expire stay below 0 (-16, or -1 once registered) and both its "< 0" and "<= 0" checks refuse.
 * The components are what LicenseUtil, AzureBackupUtil and the dashboard read (each a JSON text, as in the
 * file): no AD objects and no Azure AD objects, so their count checks refuse as soon as one is tracked.
 * It makes no key and passes no check. */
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

	/** No verified licence: the free edition, expired, with its components. */
	public static JSONObject getLicenseDetails() {
		return new JSONObject().put("LICENSE_TYPE_CODE", "F").put("DAYS_TO_EXPIRE", -17).put("COMPONENT_DETAILS", getComponentDetails());
	}

	/** The free edition's components: no AD objects, no Azure AD objects. */
	public static JSONObject getComponentDetails() {
		String none = new JSONObject().put("NumberOfObjects", "0").toString();
		return new JSONObject().put("Objects", none).put("AZURE", none);
	}

	/** The product's licence written to a file of its own, for the product's licence upgrade to read. */
	public String getLicenseFileLocation() throws Exception {
		File file = File.createTempFile(productName.replaceAll("\\W+", "_") + "_License", ".xml");
		Files.write(file.toPath(), componentLicense.getBytes(StandardCharsets.UTF_8));
		return file.getAbsolutePath();
	}
}
