/* Stand-in for Aspose.Email's MAPI property collection (commercial library, not on Maven Central):
 * the MAPI properties of a store or item, by tag. */
package com.aspose.email;

import java.util.TreeMap;

public class MapiPropertyCollection extends TreeMap<Long, MapiProperty> {

    public MapiProperty get_Item(long tag) {
        return get(tag);
    }
}
