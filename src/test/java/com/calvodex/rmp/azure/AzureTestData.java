package com.calvodex.rmp.azure;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.tenants.TenantConfigUtil;
import com.calvodex.rmp.tenants.TenantConstants;

import java.sql.Connection;

import org.json.JSONObject;

/** Azure AD tenants put in place through the program's own code (the ADMP import path), and reads of the test database. */
public final class AzureTestData {

    /**
     * Static helpers only; no instances.
     */
    private AzureTestData() {
    }

    /**
     * Adds a Microsoft 365 tenant with its Azure AD module as the ADMP import does, then stores its module errors as a
     * refresh does (the import's placeholder text is not the JSON the tenant listing reads); returns TENANT_NAME,
     * O365_ACCOUNT_ID and TENANT_ID. The tenant's name is the given one with "-aad" (and a number if that is taken) after
     * its first label: the import finds a tenant by its name, so no other test's tenant, nor one of an earlier run on
     * the same database, is taken for it.
     */
    public static synchronized JSONObject addTenant(String name) throws Exception {
        ProgramUnderTest.base();
        // The name needs a dot, since "-aad" goes in before its first one:
        // "azlist.onmicrosoft.com" gives "azlist-aad.onmicrosoft.com", then
        // "azlist-aad2.onmicrosoft.com", and so on. The method is synchronized, so two threads
        // cannot pick the same free name before it is added.
        String tenant = name.replaceFirst("\\.", "-aad.");
        for (int i = 2; (Long) value("select count(*) from rmpo365accountconfiguration where o365_account = ?", tenant) > 0; i++) {
            tenant = name.replaceFirst("\\.", "-aad" + i + ".");
        }
        TenantConfigUtil.addO365FromADMP(tenant, "admin@" + tenant, "secret", "client-" + tenant, "client-secret", 0);
        long o365Id = TenantConfigUtil.getO365id(tenant);
        // Replaces the import's module errors with "{}", so the tenant listing can parse them.
        TenantConfigUtil.updateDBEntry(o365Id, 5, "{}", TenantConstants.ConfigurationStatus.SUCCESS);
        return new JSONObject().put("TENANT_NAME", tenant).put("O365_ACCOUNT_ID", o365Id).put("TENANT_ID", TenantConfigUtil.getTenantId(o365Id));
    }

    /**
     * An enabled user in the tenant's current data, as a backup of the tenant keeps it (by SQL: no backup reaches
     * Microsoft Graph here). The licence's count of Azure AD objects, of every tenant, counts it.
     */
    public static void addTrackedUser(long tenantId, String name) throws Exception {
        // The tenant's own copy of the table, e.g. azureobjcurrentdata_12 for tenant 12.
        DBUtil.createTableCopy("AzureObjCurrentData", "_" + tenantId);
        update("insert into azureobjcurrentdata_" + tenantId + " (object_guid, object_name, object_type, is_enabled) values (?, ?, ?, true)",
                "guid-" + name, name, AzureConstants.AzureObjectType.USER.ordinal());
    }

    /** The storage repository of the product's local Elasticsearch node. */
    public static long localRepositoryId() throws Exception {
        // The result is unboxed to long, so this throws if there is no RMP-NODE1 row.
        return (Long) value("select repository_id from rmpesnodesdetails where node_name = 'RMP-NODE1'");
    }

    public static Connection db() throws Exception {
        return ProgramUnderTest.db();
    }

    /** The first column of the first row of a query with the given parameters, or null. */
    public static Object value(String sql, Object... params) throws Exception {
        return ProgramUnderTest.value(sql, params);
    }

    public static int update(String sql, Object... params) throws Exception {
        return ProgramUnderTest.update(sql, params);
    }
}
