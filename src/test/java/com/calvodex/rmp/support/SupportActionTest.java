package com.calvodex.rmp.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.rmp.ProgramUnderTest;

import org.junit.jupiter.api.Test;

class SupportActionTest {

    @Test
    void onlyTheForumFeedIsFetchedAndItsFailureGivesNoFeeds() throws Exception {
        assertEquals("", ProgramUnderTest.admin().post("/SupportAction", "req", "{\"URL\":\"https://example.com/feed\"}").body());
        String forum = "https://zohodiscussions.com/api/json/gettopiclist?portalurl=calvodex&forumurl=recoverymanager-plus";
        var answer = ProgramUnderTest.admin().post("/SupportAction", "req", "{\"URL\":\"" + forum + "\"}");
        assertEquals(200, answer.statusCode());
        assertEquals("", answer.body());
    }
}
