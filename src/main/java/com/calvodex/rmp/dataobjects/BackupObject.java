/*
 * Holds one directory object's backup record: identity (GUID and SID), placement (parent GUID,
 * parent DN, canonical parent name), backup bookkeeping, JSON holders for attribute, link and
 * preference data, and a BitSet of changed properties. The main constructor fills these fields
 * from a Properties map of directory attributes and removes objectGUID and objectSid from that
 * map, so the caller's map is changed. Any exception inside that constructor is logged and
 * swallowed, so the caller may get a partly filled object.
 */
package com.calvodex.rmp.dataobjects;

import com.calvodex.rmp.ad.backup.BackupImpl;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.ad.gpo.manager.GpoUtil;
import com.calvodex.rmp.ad.rangedattributes.LinkedAttributesUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.BackupType;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.oumanager.OUManager;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.LdapUtil;

import java.util.BitSet;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONObject;

public class BackupObject implements Cloneable{

    /**
     * Placement is resolved in three ways: bitlocker objects use their own parent rules, an object
     * with lastKnownParent takes that DN as parentDN, and any other object takes the parent of its
     * own DN.
     */
    public BackupObject(ObjectType objectType, String orgObjectType, Long domainid, Long backupId, BackupType backupType, Integer changeId, Properties prop, boolean isDcChanged,
            BackupImpl bckpImpl) {
        try {
            // init must run first so the JSON holders and counters exist before any later step can
            // fail.
            init();
            // objTyp has to be set before the no-argument initChangeMask, which reads it to size
            // the mask.
            this.objTyp = objectType;
            initChangeMask();
            this.domainId = domainid;
            this.backupId = backupId;
            this.backupType = backupType;
            this.changeId = changeId;
            this.isDcChanged = isDcChanged;
            objNam = BackupUtil.getString(prop, "name");
            distinguishedName = BackupUtil.getString(prop, "distinguishedName");
            this.objId = getObjectGuid(objectType, distinguishedName, prop);
            this.objectSid = BackupUtil.getString(prop, "objectSid");
            if (prop.containsKey("parentGUID")) {
                this.ouId = BackupUtil.getGuid(prop, "parentGUID");
            }
            if (prop.containsKey("lastKnownParent")) {
                this.lastKnownParent = BackupUtil.getString(prop, "lastKnownParent");
            }
            // Both values are removed only after objId and objectSid have been read from the map.
            prop.remove("objectGUID");
            prop.remove("objectSid");
            // A missing SID is stored as an empty string, so later code sees a non-null value.
            if (objectSid == null) {
                objectSid = "";
            }
            ouNam = LdapUtil.getParentCanonical(distinguishedName);
            if (prop.containsKey("lastKnownParent")) {
                parentDN = BackupUtil.getString(prop, "lastKnownParent");
                lastKnownParent = BackupUtil.getString(prop, "lastKnownParent");
            }
            // For a bitlocker entry, ouId and ouNam describe its container, and parentDN then
            // moves one level above that container.
            if (objectType == ObjectType.Other && "bitlocker".equalsIgnoreCase(orgObjectType)) {
                if (lastKnownParent != null) {
                    // A deleted bitlocker entry resolves its parent GUID from lastKnownParent. A
                    // live one derives it from its own DN and records that parent as
                    // lastKnownParent.
                    ouId = LinkedAttributesUtil.getGuidForDN(lastKnownParent, domainid, bckpImpl);
                }
                else {
                    parentDN = LdapUtil.getParentDNFromDN(distinguishedName);
                    ouId = GeneralUtil.getParentGuid(prop, parentDN, domainid, bckpImpl);
                    lastKnownParent = parentDN;
                }
                ouNam = LdapUtil.getParentCanonical(parentDN);
                parentDN = LdapUtil.getParentDNFromDN(parentDN);
            }
            else if (!prop.containsKey("lastKnownParent")) {
                parentDN = LdapUtil.getParentDNFromDN(distinguishedName);
            }
            if (ObjectType.isSchemaAtrribute(objectType)) {
                // Schema attributes without a parent GUID fall back to the domain root node.
                if (ouId == null) {
                    String tempGuid = OUManager.getRootNodeGuid(domainid);
                    // substring drops the first and last character of the root GUID string, so a
                    // braced value "{x}" becomes "x" before parsing.
                    ouId = UUID.fromString(tempGuid.substring(1, tempGuid.length() - 1));
                }
            }
            hasHistory = true;
            hasChange = true;
            // The null check comes before the unboxing in the last test, so a key with no boolean
            // value does not throw and leaves isDeleted false.
            if (prop.containsKey("isDeleted") && BackupUtil.getBoolean(prop, "isDeleted") != null && BackupUtil.getBoolean(prop, "isDeleted")) {
                isDeleted = true;
            }
        }
        catch (Exception e) {
            // The DN is logged because it is one of the first fields set, so it is usually
            // available for the failing object.
            LogWriter.backup.severe(String.format("BackupObject.1 %s %s", distinguishedName, e));
            e.printStackTrace();
        }
    }

    public BackupObject() {
        init();
        changeMask = new BitSet(32);
        objId = null;
    }

    public BackupObject(ObjectType objectType) {
        init();
        initChangeMask(objectType);
        objId = null;
    }

    private void init() {
        data = new JSONObject();
        linksData = new JSONObject();
        preferenceData = new JSONObject();
        changeTyp = 0;
        schemaVersion = 1;
        trackingData = 0;
        isChanged = false;
        toCommitLater = false;
    }

    /**
     * If initChangeMask throws, the mask still falls back to a 32-bit set, so changeMask is
     * non-null afterwards.
     */
    public void initChangeMask() {
        try {
            initChangeMask(objTyp);
        }
        catch (Exception e) {
            changeMask = new BitSet(32);
        }
    }

    /**
     * Group policies get a 700-bit initial size and every other type gets 32. A BitSet still grows
     * if a higher bit is set.
     */
    public void initChangeMask(ObjectType objectType) {
        if (objectType != ObjectType.GroupPolicy) {
            changeMask = new BitSet(32);
        }
        else {
            changeMask = new BitSet(700);
        }
    }

    /**
     * Group policies take their GUID from the DN through GpoUtil, and every other type reads
     * objectGUID from the map. Any failure is logged and returns null.
     */
    public static UUID getObjectGuid(ObjectType objectType, String distinguishedName, Properties prop) {
        UUID objectGUID;
        try {
            if (objectType != ObjectType.GroupPolicy) {
                objectGUID = BackupUtil.getGuid(prop, "objectGUID");
            }
            else {
                objectGUID = UUID.fromString(GpoUtil.getGpoId(distinguishedName));
            }
        }
        catch (Exception e) {
            LogWriter.backup.severe(String.format("BackupObject.getObjectGuid not available %s ", distinguishedName));
            objectGUID = null;
        }
        return objectGUID;
    }

    public Long domainId;
    public UUID objId;
    public String objectSid;
    public Long linkId;
    public UUID ouId;
    public ObjectType objTyp;
    public Integer changeTyp;
    public String ouNam;
    public String objNam;
    public Integer cnt;
    public JSONObject data;
    public JSONObject linksData;
    public JSONObject preferenceData;
    /**
     * One bit per tracked property, used to mark which properties changed.
     */
    public BitSet changeMask;

    public long backupId;
    public BackupType backupType;
    public int changeId;
    public int schemaVersion;
    public String distinguishedName;
    public String oldDn;
    public String parentDN;
    public boolean isDeleted;
    public boolean isBackupSet;
    public boolean isObjNewlySelected;
    public String lastKnownParent;
    public int trackingData;
    public int nontrackingData;
    public UUID parentId;
    public boolean hasHistory;
    public boolean hasChange;
    public boolean isDisabled;
    public boolean isDcChanged;
    public boolean isNotPresentInDC;

    public Integer propertyChangeCount;
    public Boolean isChanged;
    public Boolean toCommitLater;

}
