package com.calvodex.rmp.admin.authentication;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.json.JSONArray;
import org.json.JSONObject;

/** Test data of the login tests: local technicians and flags. */
public final class LocalLogins {

    private LocalLogins() {
    }

    public static Connection db() throws Exception {
        return ProgramUnderTest.db();
    }

    /** A local technician (role Auditor) made by the admin through the technicians page; its user id. */
    public static long create(String name, String password) throws Exception {
        // Role 2 is Auditor.
        return create(name, password, 2);
    }

    /** A local technician of the role (1 Admin, 2 Auditor) made by the admin through the technicians page; its user id. */
    public static long create(String name, String password, long roleId) throws Exception {
        String req = new JSONObject().put("isDomainUser", false).put("isO365User", false).put("roleId", roleId).put("delegatedTenants", new JSONArray())
                .put("loginName", name).put("password", password).put("authType", "LOCAL").toString();
        // The answer is an array with one entry per technician made. Only the first entry is read.
        JSONObject created = new JSONArray(ProgramUnderTest.admin().post("/RMPTechnicianAction.do", "methodToCall", "createTechnicians", "req", req).body()).getJSONObject(0);
        assertTrue(created.getBoolean("isSuccess"), created.toString());
        return created.getLong("userId");
    }

    /** Sets a row of SystemParams, as the program keeps its flags. */
    public static void setSystemParam(String name, String value) throws Exception {
        // Deleting before inserting makes this work whether or not the row exists. The last value
        // set always wins.
        try (Connection db = db(); PreparedStatement delete = db.prepareStatement("DELETE FROM SystemParams WHERE PARAM_NAME = ?");
                PreparedStatement insert = db.prepareStatement("INSERT INTO SystemParams (PARAM_NAME, PARAM_VALUE) VALUES (?, ?)")) {
            delete.setString(1, name);
            // The delete runs before the insert, so a second call for the same name leaves a
            // single row.
            delete.execute();
            insert.setString(1, name);
            insert.setString(2, value);
            insert.execute();
        }
    }
}
