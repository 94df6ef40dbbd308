/*
 * Checks that the notification centre shows the default admin a change-password banner while the
 * IS_DEFAULT_PASSWORD system parameter is true, and shows nothing once it is false.
 */
package com.calvodex.rmp.admin.productnotifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;
import com.calvodex.rmp.ProgramUnderTest.Session;
import com.calvodex.rmp.admin.authentication.LocalLogins;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The product's notifications, as the framework's notification centre gathers them from the notifiers for the signed-in user. */
class ProductNotifiersTest {

    /**
     * The endpoint answers with a JSON array of notification objects.
     */
    private static JSONArray notifications(Session session) throws Exception {
        return new JSONArray(session.get("/NotificationCenter/getNotifications").body());
    }

    @Test
    void theDefaultAdminIsToldToChangeTheDefaultPasswordUntilItIsChanged() throws Exception {
        Session admin = ProgramUnderTest.admin();
        admin.get("/application/getUserInfo");
        LocalLogins.setSystemParam("IS_DEFAULT_PASSWORD", "true");
        // The banner must be the first notification, and its message is a resource key rather than
        // display text.
        JSONObject banner = notifications(admin).getJSONObject(0);
        assertEquals("CHANGE_DEFAULT_PASSWORD_NOTIFIER", banner.getString("NOTIFICATION_NAME"));
        assertEquals("ads.notification_center.change_default_password", banner.getString("MESSAGE"));
        LocalLogins.setSystemParam("IS_DEFAULT_PASSWORD", "false");
        // The second call only supplies the failure message.
        assertTrue(notifications(admin).isEmpty(), notifications(admin).toString());
    }
}
