package com.calvodex.rmp.ad.gpo.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.settings.ADTestDomains;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class GpoPreferenceHandlerTest {

    /** The environment-variable preferences of a GPO as its last backup kept them. */
    @Test
    void preferencesOfTheKeptGPO() throws Exception {
        long id = ADTestDomains.add("gpo.example.test");
        String xml = "<EnvironmentVariables><EnvironmentVariable name=\"PATH\"><Properties action=\"U\" name=\"PATH\" value=\"C:\\\\bin\"/>"
                + "</EnvironmentVariable></EnvironmentVariables>";
        String preference = new JSONObject().put("b5107", new JSONObject().put("xmlData", xml).put("gpoAddRem", new JSONObject()).toString()).toString();
        long gpo = ADTestDomains.keptObject(id, "gpo-1", "Default Domain Policy", "CN={31B2F340},CN=Policies,CN=System,DC=gpo,DC=example,DC=test",
                128, 0, preference);
        JSONObject req = new JSONObject().put("each", 1).put("domainId", id).put("objectId", gpo).put("backupId", "0").put("preferenceId", 5107);
        JSONObject answer = new JSONObject(ADTestDomains.get("/GpoPreferenceHandler", req));
        JSONArray preferences = answer.getJSONArray("backupData");
        assertEquals(1, preferences.length());
        assertEquals("PATH", preferences.getJSONObject(0).getString("name"));
        assertEquals("U", preferences.getJSONObject(0).getString("action"));
    }
}
