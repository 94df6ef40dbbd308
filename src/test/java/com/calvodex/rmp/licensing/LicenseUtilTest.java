package com.calvodex.rmp.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.admin.authentication.LocalLogins;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Without a licence the install is the free edition, already expired; no licence file is accepted without a licence. */
class LicenseUtilTest {

    @Test
    void theLicencePageShowsAnExpiredFreeEditionAndRegisteringIsRecorded() throws Exception {
        JSONObject details = new JSONObject(ProgramUnderTest.admin().get("/License.do?methodToCall=getDetails").body()).getJSONObject("d");
        assertEquals("0", details.getString("LICENSE_TYPE_CODE"), details.toString());
        assertEquals(-1, details.getInt("DAYS_TO_EXPIRE"));

        HttpResponse<String> registered = ProgramUnderTest.admin().get("/License.do?methodToCall=register");
        try (Connection db = LocalLogins.db()) {
            assertEquals(302, registered.statusCode());
            ResultSet rs = db.createStatement().executeQuery("SELECT PARAM_VALUE FROM SystemParams WHERE PARAM_NAME = 'IS_REGISTERED'");
            rs.next();
            assertEquals("true", rs.getString(1));
        } finally {
            // a registered free edition is an extended trial: the other tests see the unregistered install
            ProductSubscriptionInfo.isRegistered = false;
            try (Connection db = LocalLogins.db()) {
                db.createStatement().executeUpdate("UPDATE SystemParams SET PARAM_VALUE = 'false' WHERE PARAM_NAME = 'IS_REGISTERED'");
            }
        }
    }

    @Test
    void anUpgradeWithoutALicenceFileFails() throws Exception {
        assertEquals("rmp.license.upload_failure", ProgramUnderTest.admin().post("/License.do?methodToCall=upgradeLicense").body().trim());
    }
}
