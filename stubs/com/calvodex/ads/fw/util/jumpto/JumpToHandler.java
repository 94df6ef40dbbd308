/* Stand-in for the maker's product framework class com.calvodex.ads.fw.util.jumpto.JumpToHandler: only the members the program calls. */
package com.calvodex.ads.fw.util.jumpto;

public class JumpToHandler {
}
