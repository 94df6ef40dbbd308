/* Stand-in for the maker's product framework class com.calvodex.ads.fw.util.ADSObjectBuilder: only the members the program calls. */
package com.calvodex.ads.fw.util;

public class ADSObjectBuilder {
}
