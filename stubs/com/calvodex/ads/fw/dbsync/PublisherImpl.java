/* Stand-in for the maker's product framework class com.calvodex.ads.fw.dbsync.PublisherImpl: only the members the program calls. */
package com.calvodex.ads.fw.dbsync;

public class PublisherImpl {
}
