package com.calvodex.rmp.ad.gpo.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.settings.ADTestDomains;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class GpoPreferenceHandlerTest {

    /** The environment-variable preferences of a GPO as its backup kept them from its SYSVOL folder. */
    @Test
    void preferencesOfTheKeptGPO() throws Exception {
        long id = ADTestDomains.withDirectory("gpo.example.test", ObjectType.GroupPolicy.maskValue);
        long backup = ADTestDomains.backup(id, false);
        long gpo = ADTestDomains.kept(id, "{31B2F340-016D-11D2-945F-00C04FB984F9}");
        // backupId goes as text and the other ids as numbers.
        JSONObject req = new JSONObject().put("each", 1).put("domainId", id).put("objectId", gpo).put("backupId", String.valueOf(backup))
                .put("preferenceId", 5107);
        JSONObject answer = new JSONObject(ADTestDomains.get("/GpoPreferenceHandler", req));
        JSONArray preferences = answer.getJSONArray("backupData");
        // Exactly one preference must come back from the kept GPO's backup.
        assertEquals(1, preferences.length());
        assertEquals("PATH", preferences.getJSONObject(0).getString("name"));
        assertEquals("U", preferences.getJSONObject(0).getString("action"));
    }
}
