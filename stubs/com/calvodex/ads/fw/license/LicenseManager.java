/* Stand-in for the maker's product framework class com.calvodex.ads.fw.license.LicenseManager: only the members the program calls. */
package com.calvodex.ads.fw.license;

public class LicenseManager {
}
