/*
 * Holds one BitLocker recovery entry read from a Properties map of directory attributes. The
 * two-argument constructor builds a live entry with its recovery password, recovery GUID, volume
 * GUID and key package. The three-argument one builds a deleted entry that carries only the GUID,
 * DN and last known parent. arraySerialize flattens the stored values into a fixed order.
 */
package com.calvodex.rmp.dataobjects;

import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.ArrayList;
import java.util.Properties;

public class BitLockerObject {

    public String objectGuid;
    public String distinguishedName;
    public String recoveryPassword;
    public String recoveryGuid;
    public String volumeGuid;
    public String keyPackage;
    public Boolean isDeleted;
    public String lastKnownParent;

    public BitLockerObject(String objectGuid, Properties prop) {
        this.objectGuid = objectGuid;
        this.distinguishedName = GeneralUtil.getADProperty(prop, "distinguishedName");
        this.recoveryPassword = GeneralUtil.getADProperty(prop, "msFVE-RecoveryPassword");
        // The three binary attributes are converted to strings through BackupUtil.
        this.recoveryGuid = BackupUtil.converByteArrtoNumString(prop, "msFVE-RecoveryGuid");
        this.volumeGuid = BackupUtil.converByteArrtoNumString(prop, "msFVE-VolumeGuid");
        this.keyPackage = BackupUtil.converByteArrtoNumString(prop, "msFVE-KeyPackage");
        this.isDeleted = false;
    }

    public BitLockerObject(String objectGuid, String lastKnownParent, Properties prop) {
        this.objectGuid = objectGuid;
        this.distinguishedName = GeneralUtil.getADProperty(prop, "distinguishedName");
        // A deleted entry leaves the recovery fields null.
        this.isDeleted = true;
        this.lastKnownParent = lastKnownParent;
    }

    /**
     * The order is fixed: DN, recovery password, recovery GUID, volume GUID, key package. A
     * deleted entry therefore yields its DN followed by four nulls.
     */
    public ArrayList<String> arraySerialize() {
        ArrayList<String> temp = new ArrayList<>();
        temp.add(this.distinguishedName);
        temp.add(this.recoveryPassword);
        temp.add(this.recoveryGuid);
        temp.add(this.volumeGuid);
        temp.add(this.keyPackage);
        return temp;
    }
}
