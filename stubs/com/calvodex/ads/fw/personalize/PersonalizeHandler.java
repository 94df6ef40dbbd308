/* Stand-in for the maker's product framework class com.calvodex.ads.fw.personalize.PersonalizeHandler: only the members the program calls. */
package com.calvodex.ads.fw.personalize;

public class PersonalizeHandler {
}
