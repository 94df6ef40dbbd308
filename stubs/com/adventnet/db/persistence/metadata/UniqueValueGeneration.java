/* Stand-in for the maker's persistence framework class com.adventnet.db.persistence.metadata.UniqueValueGeneration: a column whose values a sequence generates. */
package com.adventnet.db.persistence.metadata;

public class UniqueValueGeneration {
    private String generatorName;
    private String nameColumn;

    public String getGeneratorName() {
        return generatorName;
    }

    public void setGeneratorName(String generatorName) {
        this.generatorName = generatorName;
    }

    public void setNameColumn(String nameColumn) {
        this.nameColumn = nameColumn;
    }
}
