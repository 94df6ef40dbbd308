/*
 * Tests the /GpoPreferenceHandler endpoint, which returns a group policy object's preference items
 * as a "backupData" array. Each test sets up a domain and a kept GPO through ADTestDomains and
 * then asks for one preference id of that object. Preferences come either from a backup taken of
 * the domain or, with backupId "0", from the preference JSON stored on the kept object. The checks
 * cover item names and actions, number-coded properties shown through the status text tables, and
 * the path given to registry items in sibling collections.
 */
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
        // The domain's mask includes the group-policy object type, so the backup taken on the next
        // line has GPOs in it to read.
        long id = ADTestDomains.withDirectory("gpo.example.test", ObjectType.GroupPolicy.maskValue);
        long backup = ADTestDomains.backup(id, false);
        // The GUID picks the GPO that the test domain keeps, and the backup and the GPO id
        // together locate its SYSVOL preferences.
        long gpo = ADTestDomains.kept(id, "{31B2F340-016D-11D2-945F-00C04FB984F9}");
        // The endpoint expects backupId as a string, so the long is converted here. preferenceId
        // 5107 is the same id that appears as the "b5107" key in the next test, which holds
        // EnvironmentVariables XML.
        JSONObject req = new JSONObject().put("each", 1).put("domainId", id).put("objectId", gpo).put("backupId", String.valueOf(backup))
                .put("preferenceId", 5107);
        JSONObject answer = new JSONObject(ADTestDomains.get("/GpoPreferenceHandler", req));
        JSONArray preferences = answer.getJSONArray("backupData");
        assertEquals(1, preferences.length());
        assertEquals("PATH", preferences.getJSONObject(0).getString("name"));
        assertEquals("U", preferences.getJSONObject(0).getString("action"));
    }

    /** A property whose XML value is a number is shown by its status text, as a text value is. */
    @Test
    void aNumericPropertyIsShownByItsStatusText() throws Exception {
        long id = ADTestDomains.add("gpp.example.test");
        String xml = "<EnvironmentVariables><EnvironmentVariable name=\"TEMP\"><Properties action=\"C\" name=\"TEMP\" user=\"1\"/></EnvironmentVariable></EnvironmentVariables>";
        // Preferences are keyed by "b" plus the preference id, so id 5107 is stored under "b5107".
        // The inner object is stored through toString, which makes the value a JSON string and not
        // a nested object.
        String preferences = new JSONObject().put("b5107", new JSONObject().put("xmlData", xml).put("gpoAddRem", "Add").toString()).toString();
        long gpo = ADTestDomains.keptObject(id, "{6AC1786C-0000-4000-8000-000000000001}", "Env Policy", "CN=Env Policy,DC=gpp,DC=example,DC=test",
                ObjectType.GroupPolicy.maskValue, 1, preferences);
        // Maps the XML attribute "user" of EnvironmentVariables to the display name "User
        // variable", which becomes the key in "properties".
        ADTestDomains.sql("INSERT INTO RMPGPOPreferenceDetails (DISPLAY_NAME, SETTING_TYPE, XML_ATTRIBUTE) VALUES ('User variable', 'EnvironmentVariables', 'user')");
        // Maps status id "1" of that attribute to "Yes", so user="1" in the XML is shown as "Yes"
        // and not as the bare number.
        ADTestDomains.sql("INSERT INTO RMPGPOPreferenceData (SETTING_TYPE, STATUS_ID, STATUS_VALUE, XML_ATTRIBUTE) VALUES ('EnvironmentVariables', '1', 'Yes', 'user')");
        // backupId "0" makes the handler read the preferences stored on the kept object rather
        // than a backup.
        JSONObject req = new JSONObject().put("each", 1).put("domainId", id).put("objectId", gpo).put("backupId", "0").put("preferenceId", 5107);
        JSONObject properties = new JSONObject(ADTestDomains.get("/GpoPreferenceHandler", req)).getJSONArray("backupData").getJSONObject(0).getJSONObject("properties");
        assertEquals("Yes", properties.getString("User variable"));
    }

    /** Registry items in two sibling collections both show the path of their own collection. */
    @Test
    void siblingCollectionsKeepTheirOwnPath() throws Exception {
        long id = ADTestDomains.add("gpp.example.test");
        // Two sibling Collection elements, A and B, each hold one Registry item.
        String xml = "<RegistrySettings><Collection name=\"A\"><Registry name=\"R1\"><Properties action=\"U\" key=\"SOFTWARE\\A\"/></Registry></Collection>"
                + "<Collection name=\"B\"><Registry name=\"R2\"><Properties action=\"U\" key=\"SOFTWARE\\B\"/></Registry></Collection></RegistrySettings>";
        String preferences = new JSONObject().put("b5111", new JSONObject().put("xmlData", xml).put("gpoAddRem", "Add").toString()).toString();
        long gpo = ADTestDomains.keptObject(id, "{6AC1786C-0000-4000-8000-000000000002}", "Reg Policy", "CN=Reg Policy,DC=gpp,DC=example,DC=test",
                ObjectType.GroupPolicy.maskValue, 1, preferences);
        JSONObject req = new JSONObject().put("each", 1).put("domainId", id).put("objectId", gpo).put("backupId", "0").put("preferenceId", 5111);
        JSONArray items = new JSONObject(ADTestDomains.get("/GpoPreferenceHandler", req)).getJSONArray("backupData");
        assertEquals(2, items.length());
        // Both items read just "Collection", so the second item's path does not build on the first
        // collection's.
        assertEquals("Collection", items.getJSONObject(0).getString("path"));
        assertEquals("Collection", items.getJSONObject(1).getString("path"));
    }
}
