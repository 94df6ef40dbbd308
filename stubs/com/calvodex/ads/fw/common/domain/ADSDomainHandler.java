/* Stand-in for the maker's product framework class com.calvodex.ads.fw.common.domain.ADSDomainHandler: only the members the program calls. */
package com.calvodex.ads.fw.common.domain;

public class ADSDomainHandler {
}
