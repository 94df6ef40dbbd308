/*
 * Requests a page that does not exist and checks that the 404 answer is the product's own error
 * page with no $ left in it, the sign of an unfilled placeholder.
 */
package com.calvodex.rmp.errors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.rmp.ProgramUnderTest;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class CustomErrorReportValveTest {

    @Test
    void aMissingPageGetsTheProductsErrorPageWithItsTextsFilledIn() throws Exception {
        HttpResponse<String> response = ProgramUnderTest.admin().get("/no/such/page.html");
        assertEquals(404, response.statusCode());
        assertTrue(response.body().contains("<h1>Page not available</h1>"), response.body());
        assertTrue(!response.body().contains("$"), response.body());
    }
}
