/* Stand-in for the maker's product framework interface com.calvodex.ads.fw.integration.IntegrationChangeListener:
 * what a product does before and after its integration with the suite is updated or removed. */
package com.calvodex.ads.fw.integration;

public interface IntegrationChangeListener {

	boolean preRemove();

	void postRemove();

	boolean preUpdate();

	void postUpdate();
}
