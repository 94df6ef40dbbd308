package com.calvodex.rmp.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.ad.backup.BackupInitiator;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

/** AD test domains, added the way domain discovery adds one (RMPDomainHandler.addDetails), and SQL on the test database. */
public final class ADTestDomains {

    /**
     * Only static helpers; no instances.
     */
    private ADTestDomains() {
    }

    /**
     * The id of a new domain, added with the details that a successful native lookup (RMPDomainNativeImpl.getDomainDetails)
     * gives: its naming contexts, one answering DC and stored credentials. It is named as given, or with a number after
     * its first label when that name is taken (by an earlier run on the same database): see name(id). Returns once the
     * initial OU sync and object count that the addition starts have ended.
     */
    public static synchronized long add(String given) throws Exception {
        ProgramUnderTest.base();
        String name = given;
        // Tries the given name first, then puts a number after the first label only. For example,
        // "rollback.example.test" becomes "rollback2.example.test", then "rollback3.example.test".
        for (int i = 2; ADSDomainHandler.getDomainId(name) != null; i++) {
            name = given.replaceFirst("\\.", i + ".");
        }
        // "a.example.test" gives "DC=a,DC=example,DC=test".
        String namingContext = "DC=" + name.replace(".", ",DC=");
        Properties prop = new Properties();
        prop.put("DOMAIN_NAME", name);
        prop.put("DOMAIN_DNS_NAME", name);
        // The first label upper-cased: "a.example.test" gives "A".
        prop.put("DOMAIN_FLAT_NAME", name.split("\\.")[0].toUpperCase());
        prop.put("DEFAULT_NAMING_CONTEXT", namingContext);
        prop.put("CONFIGURATION_NAMING_CONTEXT", "CN=Configuration," + namingContext);
        prop.put("SCHEMA_NAMING_CONTEXT", "CN=Schema,CN=Configuration," + namingContext);
        prop.put("DOMAIN_DNS_ZONES", "DC=DomainDnsZones," + namingContext);
        prop.put("FOREST_DNS_ZONES", "DC=ForestDnsZones," + namingContext);
        prop.put("FOREST_NAME", name);
        prop.put("DOMAIN_FUNCTIONAL_LEVEL", "7");
        prop.put("IS_AUTHENTICATION_REQUIRED", "true");
        prop.put("USER_NAME", name + "\\administrator");
        prop.put("PASSWORD", "secret");
        prop.put("STATUS_MESSAGE", "admp.domain_settings.common.statmsg.success");
        Properties dc = new Properties();
        dc.put("DOMAIN_CONTROLLER_NAME", "dc1." + name);
        dc.put("PRIORITY_ID", 1L);
        dc.put("MESSAGE", "success");
        prop.put("DOMAIN_CONTROLLER_LIST", new ArrayList<>(List.of(dc)));
        new RMPDomainHandler().addDetails(prop);
        long id = ADSDomainHandler.getDomainId(name);
        // Waits at most about 10 s (100 × 100 ms) while any operation of the domain has a non-zero
        // status.
        for (int i = 0; i < 100 && ((Long) value("SELECT count(*) FROM rmpcommonoperationinfo WHERE domain_id = ? AND operation_status <> 0", id)) > 0; i++) {
            Thread.sleep(100);
        }
        return id;
    }

    /** The folder of the test domains' directory files: the setting ad.directory.dir of the AD native stand-in. */
    private static Path directories;

    /**
     * A new domain, as add makes one, whose domain controller answers from the test directory file
     * (directory/example.test.ldif, its DNs made the domain's) and whose backups take the given object types (ObjectType
     * mask values), as saving the backup settings records them.
     */
    public static synchronized long withDirectory(String given, long objectTypes) throws Exception {
        if (directories == null) {
            directories = Files.createTempDirectory("directory");
            System.setProperty("ad.directory.dir", directories.toString());
        }
        long id = add(given);
        String name = name(id);
        String ldif = new String(ADTestDomains.class.getResourceAsStream("/directory/example.test.ldif").readAllBytes(), StandardCharsets.UTF_8);
        // The file's DNs are moved to this domain's naming context. For "rollback2.example.test"
        // that is "DC=rollback2,DC=example,DC=test".
        Files.writeString(directory(id), ldif.replace("DC=example,DC=test", "DC=" + name.replace(".", ",DC=")));
        sql("UPDATE rmpbackupsettings SET object_types = ? WHERE domain_id = ?", objectTypes, id);
        // indices that earlier runs on the shared Elasticsearch left under this domain id, and a version template of an
        // older build there, brought up to this one's as an upgrade does (DataMigration)
        ESIndexer.deleteIndex("versioninfo_" + id + "_*", "rangedattr_" + id + "_*", "gplinkattr_" + id + "_*");
        ESIndexer.updateTemplate("versioninfo");
        return id;
    }

    /** The directory file of a domain made by withDirectory, which a test may change as the directory changes. */
    public static Path directory(long id) throws Exception {
        // Needs withDirectory to have run at least once, or the folder is still null.
        return directories.resolve(name(id) + ".ldif");
    }

    /** A backup of the domain by the engine, as the scheduled and on-demand backups start it; its id, once it completed. */
    public static long backup(long id, boolean full) throws Exception {
        long backupId = BackupInitiator.doBackup(id, "admin", full).operationId;
        // Polls for at most 60 s while the domain is still in backupStatus.
        for (int i = 0; i < 600 && BackupInitiator.backupStatus.containsKey(id); i++) {
            Thread.sleep(100);
        }
        // The stored status is compared with the enum's ordinal.
        assertEquals(OperationStatus.Completed.ordinal(), value("SELECT status FROM rmpoperationinfo WHERE operation_id = ?", backupId));
        // what it indexed made searchable now, as Elasticsearch does within a second
        ESIndexer.refreshIndex("versioninfo_" + id + "_*,rangedattr_" + id + "_*,gplinkattr_" + id + "_*");
        return backupId;
    }

    /** The CURRENTINFO_ID under which the domain's backup keeps the object of this name. */
    public static long kept(long id, String name) throws Exception {
        // One table per domain, named by its id. No matching object fails on unboxing null.
        return (Long) value("SELECT currentinfo_id FROM rmpobjcurrentinfo_" + id + " WHERE object_name = ?", name);
    }

    /** The name of the domain. */
    public static String name(long id) throws Exception {
        return (String) value("SELECT domain_name FROM adsdomainconfiguration WHERE domain_id = ?", id);
    }

    /** GET path?req=json in the admin's session. */
    public static String get(String path, JSONObject req) throws Exception {
        // The JSON is URL-encoded as UTF-8 into the single req parameter.
        return ProgramUnderTest.admin().get(path + "?req=" + URLEncoder.encode(req.toString(), StandardCharsets.UTF_8)).body();
    }

    /** POST path with req=json in the admin's session. */
    public static String post(String path, JSONObject req) throws Exception {
        return ProgramUnderTest.admin().post(path, "req", req.toString()).body();
    }

    /**
     * A finished backup of the domain with one object kept in its current-info table (by SQL: no backup can read an
     * unreachable domain), the table made as the backup makes it. Returns the object's CURRENTINFO_ID.
     */
    public static long keptObject(long domainId, String guid, String name, String dn, long type, int syncStatus, String preferenceData) throws Exception {
        // The suffix "_" + domainId gives the rmpobjcurrentinfo_<id> table used by the queries
        // below.
        DBUtil.createTableCopy("RMPObjCurrentInfo", "_" + domainId);
        sql("INSERT INTO rmpoperationinfo (domain_id, operation_type, status, start_time) VALUES (?, 0, 3, now())", domainId);
        // The newest operation of the domain is taken as the one just inserted.
        long backupId = (Long) value("SELECT max(operation_id) FROM rmpoperationinfo WHERE domain_id = ?", domainId);
        sql("INSERT INTO rmpobjcurrentinfo_" + domainId + " (backup_id, object_guid, object_name, object_dn, object_type, sync_status, change_type,"
                + " preference_data) VALUES (?, ?, ?, ?, ?, ?, 0, ?)", backupId, guid, name, dn, type, syncStatus, preferenceData);
        return (Long) value("SELECT currentinfo_id FROM rmpobjcurrentinfo_" + domainId + " WHERE object_guid = ?", guid);
    }

    /** Runs an update with the parameters given. */
    public static int sql(String sql, Object... params) throws Exception {
        return ProgramUnderTest.update(sql, params);
    }

    /** The first column of the first row of a query, or null. */
    public static Object value(String sql, Object... params) throws Exception {
        return ProgramUnderTest.value(sql, params);
    }
}
