package com.calvodex.rmp.oumanager;

import com.calvodex.rmp.settings.ADTestDomains;

/** An OU tree in RMPOUInfo as the initial OU sync stores it (no job writes it here: the domain can't be reached, so by SQL). */
final class OUTestTree {

    static final String ROOT = "00000000-0000-0000-0000-0000000000a1";
    static final String SALES = "00000000-0000-0000-0000-0000000000a2";
    static final String STAFF = "00000000-0000-0000-0000-0000000000a3";

    private OUTestTree() {
    }

    static void add(long domainId, String name) throws Exception {
        // Turns the domain name into its DC path: "ou.example.test" gives
        // "DC=ou,DC=example,DC=test".
        String dc = "DC=" + name.replace(".", ",DC=");
        // Only the root has has_children set; the two OUs hang under it by parent guid.
        insert(domainId, ROOT, "00000000-0000-0000-0000-000000000000", name, dc, true);
        insert(domainId, SALES, ROOT, "Sales", "OU=Sales," + dc, false);
        insert(domainId, STAFF, ROOT, "Staff", "OU=Staff," + dc, false);
    }

    private static void insert(long domainId, String guid, String parent, String name, String dn, boolean hasChildren) throws Exception {
        // The canonical name gets the DN too; every row is stored as not deleted and marked for
        // backup.
        ADTestDomains.sql("INSERT INTO rmpouinfo (domain_id, object_guid, parent_guid, object_name, distinguished_name, canonical_name,"
                + " has_children, is_deleted, selection_type, to_backup) VALUES (?, ?, ?, ?, ?, ?, ?, false, '0', true)",
                domainId, guid, parent, name, dn, dn, hasChildren);
    }
}
