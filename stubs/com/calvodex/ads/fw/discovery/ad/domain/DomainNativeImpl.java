/* Stand-in for the maker's framework class com.calvodex.ads.fw.discovery.ad.domain.DomainNativeImpl: the native
 * (Windows) lookup of a domain's details. The program's RMPDomainNativeImpl supplies the lookup itself, through
 * ADSNativeHandler; nothing else of this class is called. */
package com.calvodex.ads.fw.discovery.ad.domain;

public class DomainNativeImpl {
}
