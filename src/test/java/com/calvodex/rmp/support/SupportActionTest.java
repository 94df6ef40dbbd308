/*
 * Posts a support request naming a feed other than the forum and expects an empty body with status
 * 200, meaning nothing is fetched.
 */
package com.calvodex.rmp.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.ProgramUnderTest;

import org.junit.jupiter.api.Test;

class SupportActionTest {

    @Test
    void aFeedOtherThanTheForumIsNotFetched() throws Exception {
        var answer = ProgramUnderTest.admin().post("/SupportAction", "req", "{\"URL\":\"https://example.com/feed\"}");
        assertEquals(200, answer.statusCode());
        assertEquals("", answer.body());
    }
}
