/* Stand-in for the maker's product framework class com.calvodex.ads.fw.proxy.ProxyHandler: only the members the program calls. */
package com.calvodex.ads.fw.proxy;

public class ProxyHandler {
}
