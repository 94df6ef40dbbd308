/* Stand-in for the maker's product framework class com.calvodex.ads.fw.ssl.SSLImpl: only the members the program calls. */
package com.calvodex.ads.fw.ssl;

public class SSLImpl {
}
