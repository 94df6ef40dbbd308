/* Stand-in for the maker's query framework class com.adventnet.ds.query.Range: 1-based start index and row count (-1 = all rows). */
package com.adventnet.ds.query;

public class Range {
    private final int startIndex;
    private final int numOfObjects;

    public Range(int startIndex, int numOfObjects) {
        this.startIndex = startIndex;
        this.numOfObjects = numOfObjects;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumberOfObjects() {
        return numOfObjects;
    }
}
