/* Stand-in for the maker's product framework interface com.calvodex.ads.fw.integration.IntegrationChangeListener: only the members the program calls. */
package com.calvodex.ads.fw.integration;

public interface IntegrationChangeListener {
}
