/*
 * Requests the OU tree of a domain set up by OUTestTree. The answer is a JSON array of nodes whose
 * first node is the root, named after the domain and holding both of its children.
 */
package com.calvodex.rmp.oumanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.settings.ADTestDomains;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class GetOUTest {

    @Test
    void rootOfTheTreeWithItsChildren() throws Exception {
        long id = ADTestDomains.add("ou.example.test");
        OUTestTree.add(id, ADTestDomains.name(id));
        // The guid "-1" is the value sent to get the tree from its root.
        JSONArray answer = new JSONArray(ADTestDomains.get("/GetOU", new JSONObject().put("domainId", id).put("guid", "-1")));
        JSONObject root = answer.getJSONObject(0);
        assertEquals(OUTestTree.ROOT, root.getString("id"));
        assertEquals(ADTestDomains.name(id), root.getString("text"));
        JSONArray children = root.getJSONArray("children");
        assertEquals(2, children.length());
        // Sales is expected first; it comes ahead of Staff both by name and in the order
        // OUTestTree inserts them.
        assertEquals(OUTestTree.SALES, children.getJSONObject(0).getString("id"));
    }
}
