/*
 * Exercises the /Rollback endpoint against test domains that have their own directory file. Each
 * test adds a domain through ADTestDomains, takes a baseline backup, edits the domain's LDIF file
 * on disk and backs up again, so the objects that differ become the rollback's candidates. A
 * "create" request builds a rollback from a filter naming that second backup and answers the new
 * operation's id as plain text. The "list", "review" and "start" requests then address it by the
 * domain id "d" and "requestId", and "review" answers one array per object, paged by "page" and
 * "pageSize".
 */
package com.calvodex.rmp.rollback;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.constants.ChangeType;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.StatusId;
import com.calvodex.rmp.settings.ADTestDomains;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RollbackTest {

    /**
     * A rollback to a backup counts, lists and reviews the objects changed since (of a full backup, which keeps every
     * object, only the one that changed); the free, expired licence refuses to start it.
     */
    @Test
    void aRollbackCountsTheChangedObjectsButIsNotStartedOnTheFreeEdition() throws Exception {
        // The mask is the object type given to the domain's directory, and the returned id is the
        // domain id sent as "d" in every later request.
        long id = ADTestDomains.withDirectory("rollback.example.test", ObjectType.User.maskValue);
        // This first backup is the baseline that the edit below is measured against.
        ADTestDomains.backup(id, false);
        Path directory = ADTestDomains.directory(id);
        // Renaming one given name changes exactly one object, which is why the list row counts 1
        // and the review has a single row.
        Files.writeString(directory, Files.readString(directory).replace("givenName: John", "givenName: Jon"));
        // Only this second backup's id goes into the filter, so the rollback looks at the objects
        // it recorded.
        long changed = ADTestDomains.backup(id, true);
        JSONObject filter = new JSONObject().put("objectMask", ObjectType.User.maskValue).put("backups", new JSONArray().put(changed)).put("page", 0).put("pageSize", 10);
        JSONObject create = new JSONObject().put("action", "create").put("d", id).put("filter", filter).put("rollbackTo", 1714557600000L);
        // The create answer is the bare operation id as text, so it is trimmed first:
        // Long.parseLong throws NumberFormatException on any surrounding whitespace.
        long operation = Long.parseLong(ADTestDomains.post("/Rollback", create).trim());

        // The domain is new and has one rollback, so the first row of the list is the operation
        // just created.
        JSONArray rollback = new JSONArray(ADTestDomains.get("/Rollback", new JSONObject().put("action", "list").put("d", id))).getJSONArray(0);
        // Row positions checked here and below: 1 is the operation id, 3 the rollbackTo time as an
        // ISO-8601 UTC instant, 5 the changed-object count, 8 the technician who created it and 9
        // its status id.
        assertEquals(operation, rollback.getLong(1));
        assertEquals("2024-05-01T10:00:00Z", rollback.getString(3));
        assertEquals(1, rollback.getInt(5));
        assertEquals("admin", rollback.getString(8));
        assertEquals(StatusId.ReadyToRollback.value, rollback.getLong(9));
        JSONObject rollbackOf = new JSONObject().put("d", id).put("requestId", operation);
        // JSONObject.put changes the object it is called on, so the review keys go on a copy, and
        // rollbackOf keeps only "d" and "requestId" for the start request below.
        JSONArray review = new JSONArray(ADTestDomains.get("/Rollback", new JSONObject(rollbackOf.toString()).put("action", "review").put("page", 0).put("pageSize", 10)));
        assertEquals(1, review.length());
        // Column 0 of a review row is the object's display name, here the edited John entry.
        assertEquals("John Doe", review.getJSONArray(0).getString(0));
        assertEquals(-1, new JSONObject(ADTestDomains.post("/Rollback", rollbackOf.put("action", "start"))).getInt("status"));
    }

    /**
     * An object deleted between two backups keeps its location in the search, the search of the second backup alone lists
     * its deletion, and its row of the rollback review holds its own version and no other object's, as the changed object's row does.
     */
    @Test
    void aDeletedObjectKeepsItsLocationAndItsOwnReviewRow() throws Exception {
        long id = ADTestDomains.withDirectory("rollbackdeleted.example.test", ObjectType.User.maskValue);
        long first = ADTestDomains.backup(id, false);
        Path directory = ADTestDomains.directory(id);
        // The expected location below is the domain name followed by "/Staff".
        String ldif = Files.readString(directory).replace("givenName: John", "givenName: Jon");
        // Cutting from Mary's entry up to the Sales entry removes her entry only if it sits
        // directly before Sales in the file; if either marker is missing, indexOf gives -1 and
        // substring throws.
        Files.writeString(directory, ldif.substring(0, ldif.indexOf("dn: CN=Mary")) + ldif.substring(ldif.indexOf("dn: CN=Sales")));
        long changed = ADTestDomains.backup(id, false);
        // Searching both backups by the name "Mary" finds her in the first backup even though she
        // is gone from the second.
        JSONObject search = new JSONObject().put("domain", id).put("backups", new JSONArray().put(first).put(changed)).put("objectMask", ObjectType.User.maskValue)
                .put("page", 0).put("pageSize", 10).put("isCountNeeded", true).put("attrFilter", new JSONArray()).put("isGuidSearch", false)
                .put("isFirstPage", true).put("name", "Mary").put("nso", 1);
        JSONArray mary = new JSONArray(ADTestDomains.get("/Search", new JSONObject().put("filter", search))).getJSONArray(0).getJSONArray(0);
        assertEquals(ADTestDomains.name(id) + "/Staff", mary.getString(1));
        // put replaces "backups" in the same filter object, so this search covers only the second
        // backup, where her row carries the Deleted change mask at index 4.
        mary = new JSONArray(ADTestDomains.get("/Search", new JSONObject().put("filter", search.put("backups", new JSONArray().put(changed))))).getJSONArray(0).getJSONArray(0);
        assertEquals(ChangeType.Deleted.maskValue, mary.getInt(4));

        JSONObject filter = new JSONObject().put("objectMask", ObjectType.User.maskValue).put("backups", new JSONArray().put(changed)).put("page", 0).put("pageSize", 10);
        JSONObject create = new JSONObject().put("action", "create").put("d", id).put("filter", filter).put("rollbackTo", 1714557600000L);
        long operation = Long.parseLong(ADTestDomains.post("/Rollback", create).trim());
        JSONArray review = new JSONArray(ADTestDomains.get("/Rollback", new JSONObject().put("d", id).put("requestId", operation).put("action", "review")
                .put("page", 0).put("pageSize", 10)));
        // Rows come back with the edited John first and the deleted Mary second, and each has
        // exactly one version in column 4.
        assertEquals("John Doe", review.getJSONArray(0).getString(0));
        assertEquals(1, review.getJSONArray(0).getJSONArray(4).length());
        assertEquals("Mary Major", review.getJSONArray(1).getString(0));
        assertEquals(1, review.getJSONArray(1).getJSONArray(4).length());
        // Every version's value at index 1 must equal its own row's value at index 3, so no row
        // carries a version of another object.
        for (Object row : review) {
            for (Object version : ((JSONArray) row).getJSONArray(4)) {
                assertEquals(((JSONArray) row).getString(3), ((JSONArray) version).getString(1));
            }
        }
    }

    /** The review of one rollback goes on to its next page after another rollback's review was paged meanwhile. */
    @Test
    void aReviewPagesOnAfterItsOwnObjectsWhileAnotherIsReviewed() throws Exception {
        // The other domain gets one changed object, so its review has one row.
        long other = ADTestDomains.withDirectory("rollbackpagedother.example.test", ObjectType.User.maskValue);
        ADTestDomains.backup(other, false);
        Path otherDirectory = ADTestDomains.directory(other);
        Files.writeString(otherDirectory, Files.readString(otherDirectory).replace("givenName: John", "givenName: Jon"));
        long otherChanged = ADTestDomains.backup(other, false);
        long id = ADTestDomains.withDirectory("rollbackpaged.example.test", ObjectType.User.maskValue);
        ADTestDomains.backup(id, false);
        Path directory = ADTestDomains.directory(id);
        // This domain gets two changed objects, both of which fit on page 0 with a page size of
        // 10.
        Files.writeString(directory, Files.readString(directory).replace("givenName: John", "givenName: Jon").replace("givenName: Mary", "givenName: Marie"));
        long changed = ADTestDomains.backup(id, false);
        long operation = create(id, changed);
        // The other rollback is created after this one, and its review below runs between this
        // one's first and second page.
        long otherOperation = create(other, otherChanged);

        assertEquals(2, review(id, operation, 0).length());
        assertEquals(1, review(other, otherOperation, 0).length());
        // Page 1 must be empty: with two objects and a page size of 10 nothing is left, so any row
        // here would have come from the other review paged in between.
        assertEquals(0, review(id, operation, 1).length());
    }

    /**
     * Builds the same create request as the tests above for one backup of the domain and returns
     * the operation id parsed from the plain-text answer.
     */
    private static long create(long id, long backup) throws Exception {
        JSONObject filter = new JSONObject().put("objectMask", ObjectType.User.maskValue).put("backups", new JSONArray().put(backup)).put("page", 0).put("pageSize", 10);
        return Long.parseLong(ADTestDomains.post("/Rollback", new JSONObject().put("action", "create").put("d", id).put("filter", filter).put("rollbackTo", 1714557600000L)).trim());
    }

    /**
     * Answers the given page of an operation's review, ten objects per page.
     */
    private static JSONArray review(long id, long operation, int page) throws Exception {
        return new JSONArray(ADTestDomains.get("/Rollback", new JSONObject().put("action", "review").put("d", id).put("requestId", operation).put("page", page).put("pageSize", 10)));
    }
}
