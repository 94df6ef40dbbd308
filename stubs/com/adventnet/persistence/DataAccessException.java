/* Stand-in for the maker's persistence framework class com.adventnet.persistence.DataAccessException: a read or write of the database failed. */
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataAccessException(Throwable cause) {
        super(cause);
    }
}
