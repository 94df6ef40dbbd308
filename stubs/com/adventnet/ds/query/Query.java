/* Stand-in for the maker's query framework: common type of the queries that become one SELECT (SelectQuery, UnionQuery). */
package com.adventnet.ds.query;

public interface Query {
}
