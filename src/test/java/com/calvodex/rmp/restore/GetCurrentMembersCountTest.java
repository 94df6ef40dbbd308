/*
 * Checks /GetCurrentMembersCount against links kept by real backups of the test directory file.
 * Each item of currentValueAsyncData names an attribute number and an object's CURRENTINFO_ID. The
 * answer gives a currentTotalMembers per item, in the same order. Editing the file and backing up
 * again shows that the count follows the latest backup.
 */
package com.calvodex.rmp.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.settings.ADTestDomains;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class GetCurrentMembersCountTest {

    /** Members of a group, and groups of a member, as the backup of the directory keeps their links. */
    @Test
    void membersAndGroupsCountedOnlyForRangedAttributes() throws Exception {
        long id = ADTestDomains.withDirectory("members.example.test", ObjectType.User.maskValue | ObjectType.Group.maskValue);
        ADTestDomains.backup(id, false);
        long sales = ADTestDomains.kept(id, "Sales");
        // Items are: attribute 74 on the group Sales, attribute 12 on the user Mary Major, and
        // attribute 5 on Sales again.
        JSONArray asked = new JSONArray().put(new JSONObject().put("attr", 74).put("cid", sales))
                .put(new JSONObject().put("attr", 12).put("cid", ADTestDomains.kept(id, "Mary Major")))
                .put(new JSONObject().put("attr", 5).put("cid", sales));
        JSONArray answer = new JSONArray(ADTestDomains.get("/GetCurrentMembersCount", new JSONObject().put("d", id).put("currentValueAsyncData", asked)));
        assertEquals(2, answer.getJSONObject(0).getLong("currentTotalMembers"));
        assertEquals(2, answer.getJSONObject(1).getLong("currentTotalMembers"));
        // Attribute 5 is not a ranged attribute, so it counts 0 even on the same group that gave
        // 2.
        assertEquals(0, answer.getJSONObject(2).getLong("currentTotalMembers"));

        // John Doe leaves Sales: the next backup drops the link
        Path directory = ADTestDomains.directory(id);
        // replaceFirst drops only the first member line for John Doe. The backup after it then
        // leaves Sales with one member, 2 - 1.
        Files.writeString(directory, Files.readString(directory).replaceFirst("member: CN=John Doe[^\n]*\n", ""));
        ADTestDomains.backup(id, false);
        answer = new JSONArray(ADTestDomains.get("/GetCurrentMembersCount", new JSONObject().put("d", id).put("currentValueAsyncData", asked)));
        assertEquals(1, answer.getJSONObject(0).getLong("currentTotalMembers"));
    }
}
