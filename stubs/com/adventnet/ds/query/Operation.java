/* Stand-in for the maker's query framework class com.adventnet.ds.query.Operation: arithmetic between two operands of a Column. */
package com.adventnet.ds.query;

public class Operation {
    public enum operationType {
        ADD("+"), SUBTRACT("-"), MULTIPLY("*"), DIVIDE("/");

        final String sql;

        operationType(String sql) {
            this.sql = sql;
        }
    }
}
