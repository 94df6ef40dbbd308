/* Stand-in for the maker's persistence framework class com.adventnet.db.persistence.metadata.MetaDataException: a table's definition could not be read. */
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception {
    public MetaDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
