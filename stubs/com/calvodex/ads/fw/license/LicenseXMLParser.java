/* Stand-in for the maker's product framework class com.calvodex.ads.fw.license.LicenseXMLParser: only the members the program calls. */
package com.calvodex.ads.fw.license;

public class LicenseXMLParser {
}
