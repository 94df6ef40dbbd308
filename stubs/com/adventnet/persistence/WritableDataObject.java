/* Stand-in for the maker's persistence framework class com.adventnet.persistence.WritableDataObject: a DataObject the program fills with new rows to add. */
package com.adventnet.persistence;

public class WritableDataObject extends DataObject {
    public WritableDataObject() {
    }
}
