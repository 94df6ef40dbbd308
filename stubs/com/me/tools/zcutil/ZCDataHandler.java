/* Stand-in for the maker's usage-tracking library interface com.me.tools.zcutil.ZCDataHandler (not
 * served by any registry): the product's collector that METrack runs on its schedule. The program's
 * metracker.METrackScheduler implements it. */
package com.me.tools.zcutil;

public interface ZCDataHandler {

    /** Gathers the product's figures and hands each record to METrack.updateRecord. */
    void uploadData();

    /** The same for one customer of an on-demand (hosted) install. */
    void uploadODData(long customerId);
}
