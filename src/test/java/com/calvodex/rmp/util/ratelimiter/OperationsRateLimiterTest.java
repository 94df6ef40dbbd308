/*
 * Times OperationsRateLimiter.pause at 20 per second. Four pauses in a row must take at least 190
 * ms. After 300 ms of idling, two back-to-back pauses must still be at least 40 ms apart, so idle
 * time does not buy a burst.
 */
package com.calvodex.rmp.util.ratelimiter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OperationsRateLimiterTest {

    @Test
    void pauseSpacesOperationsAtTheRateAndSavesNoBurst() throws Exception {
        OperationsRateLimiter limiter = new OperationsRateLimiter(20); // one operation every 50 ms
        long start = System.nanoTime();
        for (int i = 0; i < 4; i++) {
            limiter.pause();
        }
        long spacedMs = (System.nanoTime() - start) / 1_000_000;
        assertTrue(spacedMs >= 190, "4 operations at 20/s took " + spacedMs + " ms");

        Thread.sleep(300); // idle time is not saved up as free operations
        start = System.nanoTime();
        limiter.pause();
        limiter.pause();
        long afterIdleMs = (System.nanoTime() - start) / 1_000_000;
        assertTrue(afterIdleMs >= 40, "the second operation after an idle spell waited " + afterIdleMs + " ms");
    }
}
