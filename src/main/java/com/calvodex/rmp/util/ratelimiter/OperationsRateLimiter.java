/*
 * Spaces calls out to a set rate by keeping one timeline of reserved slots in lastNS. Each pause
 * reserves its slot under the object lock and then sleeps outside the lock, so concurrent callers
 * get successive slots without blocking one another while they sleep. A caller that is already
 * late restarts the timeline at the current time instead of building up debt.
 */
package com.calvodex.rmp.util.ratelimiter;

public class OperationsRateLimiter {

    private double pauseNSPerOperation; //Nanoseconds
    /**
     * End of the latest reserved slot; starting it at construction time means the first pause
     * waits one full spacing.
     */
    private long lastNS; //Nanoseconds

    private static final long MAX_SLEEP_TIME_NS = Integer.MAX_VALUE * 100000L; //~2.5 days
    private static final long ONE_MILLION = 1000000;

    public OperationsRateLimiter(double operationsPerSecond) {
        pauseNSPerOperation = 1000000000.0 / operationsPerSecond;
        lastNS = System.nanoTime();
    }

    public void updateOperationsRateLimiter(double operationsPerSecond) {
        synchronized (this) {
            pauseNSPerOperation = 1000000000.0 / operationsPerSecond;
            lastNS = System.nanoTime();
        }
    }

    public void pause() {
        long targetNS;
        long pauseNS = 0, startNS = System.nanoTime();

        synchronized (this) {
            // Example: spacing 250,000,000 ns (4 per second) and lastNS 100 ms in the past gives a
            // target 150 ms ahead, which is reserved and then slept.
            targetNS = lastNS + (long) pauseNSPerOperation;
            if (startNS < targetNS)
                lastNS = targetNS;
            else {
                lastNS = startNS;
                return;
            }
        }

        // Measured again after the lock, so time spent waiting for it shortens the sleep.
        pauseNS = targetNS - System.nanoTime();
        if (pauseNS <= 0)
            return;

        try {
            int sleepMS;
            int sleepNS;

            if (pauseNS > MAX_SLEEP_TIME_NS) {
                //A negative time makes Thread.sleep throw IllegalArgumentException
                sleepMS = -100;
                sleepNS = 0;
            }
            else {
                // Splits into the two parts Thread.sleep takes: 1,234,567 ns becomes 1 ms and
                // 234,567 ns. The bound above keeps the millisecond count within int.
                sleepMS = (int) (pauseNS / ONE_MILLION);
                sleepNS = (int) (pauseNS % ONE_MILLION);
            }

            Thread.sleep(sleepMS, sleepNS);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    //Pause time is directly proportional to number of operations
    //pauseNSPerOperation * operations
    public void pause(long operations) {
        long targetNS;
        long pauseNS = 0, startNS = System.nanoTime();

        synchronized (this) {
            // The cast binds before the multiplication, so the spacing is truncated to whole
            // nanoseconds and then scaled: 3 operations at 250 ms reserve 750 ms.
            targetNS = lastNS + (long) pauseNSPerOperation * operations;
            if (startNS < targetNS)
                lastNS = targetNS;
            else {
                lastNS = startNS;
                return;
            }
        }

        pauseNS = targetNS - System.nanoTime();
        if (pauseNS <= 0)
            return;

        try {
            int sleepMS;
            int sleepNS;

            if (pauseNS > MAX_SLEEP_TIME_NS) {
                //A negative time makes Thread.sleep throw IllegalArgumentException
                sleepMS = -100;
                sleepNS = 0;
            }
            else {
                sleepMS = (int) (pauseNS / ONE_MILLION);
                sleepNS = (int) (pauseNS % ONE_MILLION);
            }
            Thread.sleep(sleepMS, sleepNS);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
