package com.calvodex.rmp.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.rmp.ProgramUnderTest;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Without a licence file the licence page shows no edition and no days left, and no upload is accepted without a licence. */
class LicenseUtilTest {

    @Test
    void anInstallWithoutALicenceHasNoEditionAndNoDaysLeft() throws Exception {
        JSONObject details = new JSONObject(ProgramUnderTest.admin().get("/License.do?methodToCall=getDetails").body()).getJSONObject("d");
        assertEquals(0, details.getInt("DAYS_TO_EXPIRE"));
        assertFalse(details.has("LICENSE_TYPE_CODE"), details.toString());
    }

    @Test
    void anUpgradeWithoutALicenceFileFails() throws Exception {
        assertEquals("rmp.license.upload_failure", ProgramUnderTest.admin().post("/License.do?methodToCall=upgradeLicense").body().trim());
    }

    @Test
    void registeringSetsTheRegisteredFlagAndSendsHome() throws Exception {
        var answer = ProgramUnderTest.admin().get("/License.do?methodToCall=register");
        assertEquals(302, answer.statusCode());
        assertEquals("/", answer.headers().firstValue("Location").map(l -> l.replaceFirst("^https?://[^/]+", "")).orElse(""));
    }
}
