/* Stand-in for the maker's query framework class com.adventnet.ds.query.QueryConstructionException: a query that cannot be turned into SQL. */
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {
    public QueryConstructionException(String message) {
        super(message);
    }

    public QueryConstructionException(String message, Throwable cause) {
        super(message, cause);
    }
}
