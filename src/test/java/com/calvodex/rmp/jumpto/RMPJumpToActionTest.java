/*
 * Checks that the jump-to action reports no integrated products: the status list from a GET and
 * the product details from a POST both come back as empty JSON arrays.
 */
package com.calvodex.rmp.jumpto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.ProgramUnderTest;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class RMPJumpToActionTest {

    @Test
    void noOtherProductIsIntegrated() throws Exception {
        assertEquals(0, new JSONArray(ProgramUnderTest.admin().get("/RMPJumpToAction.do?methodToCall=getIntegratedProductsStatus").body()).length());
        assertEquals(0, new JSONArray(ProgramUnderTest.admin().post("/RMPJumpToAction.do", "methodToCall", "getADSProductDetails", "req", "{}").body()).length());
    }
}
