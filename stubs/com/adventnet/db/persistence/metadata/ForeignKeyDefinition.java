/* Stand-in for the maker's persistence framework class com.adventnet.db.persistence.metadata.ForeignKeyDefinition: the slave table's columns reference the master table's. */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition implements Cloneable {
    private String name;
    private String masterTableName;
    private String slaveTableName;
    private List<String> slaveColumns = new ArrayList<String>();
    private List<String> masterColumns = new ArrayList<String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMasterTableName() {
        return masterTableName;
    }

    public void setMasterTableName(String masterTableName) {
        this.masterTableName = masterTableName;
    }

    public String getSlaveTableName() {
        return slaveTableName;
    }

    public void setSlaveTableName(String slaveTableName) {
        this.slaveTableName = slaveTableName;
    }

    public void addColumns(String slaveColumn, String masterColumn) {
        slaveColumns.add(slaveColumn);
        masterColumns.add(masterColumn);
    }

    public String toSQL() {
        return "CONSTRAINT " + name + " FOREIGN KEY (" + String.join(", ", slaveColumns) + ") REFERENCES "
                + masterTableName + " (" + String.join(", ", masterColumns) + ")";
    }

    @Override
    public Object clone() {
        try {
            ForeignKeyDefinition f = (ForeignKeyDefinition) super.clone();
            f.slaveColumns = new ArrayList<String>(slaveColumns);
            f.masterColumns = new ArrayList<String>(masterColumns);
            return f;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
