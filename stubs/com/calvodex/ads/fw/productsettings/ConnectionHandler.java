/* Stand-in for the maker's product framework class com.calvodex.ads.fw.productsettings.ConnectionHandler: only the members the program calls. */
package com.calvodex.ads.fw.productsettings;

public class ConnectionHandler {
}
