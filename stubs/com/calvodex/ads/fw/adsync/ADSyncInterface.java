/* Stand-in for the maker's framework interface com.calvodex.ads.fw.adsync.ADSyncInterface: what a product hands to
 * the framework's directory sync to receive its rows. Only the members ADSyncHandler calls. */
package com.calvodex.ads.fw.adsync;

import java.util.Properties;

public interface ADSyncInterface {

	boolean lockCheck();

	void lockRelease();

	boolean handleError(Properties errorProperty);
}
