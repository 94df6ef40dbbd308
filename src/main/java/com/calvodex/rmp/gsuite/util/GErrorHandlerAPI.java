package com.calvodex.rmp.gsuite.util;

import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpResponseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Classifies Google API errors and decides which failed requests are worth sending again: rate
 * limits, server errors, time-outs and the errors an operation has chosen to tolerate are retried
 * after a growing pause; anything else is reported as it is.
 */
public class GErrorHandlerAPI
{
    /**
     * Errors are named "domain.reason", as Google reports them.
     */
    public static final String GLOBAL_INVALID = "global.invalid";
    public static final String GLOBAL_FAILED_PRECONDITION = "global.failedPrecondition";
    public static final String GLOBAL_INSUFFICIENT_FILE_PERMISSIONS = "global.insufficientFilePermissions";
    public static final String FILE_REVISION_NOT_SUPPORTED = "global.revisionsNotSupported";
    public static final String CALENDAR_UPDATED_MIN_TOO_LONG_AGO = "calendar.updatedMinTooLongAgo";

    private static final String[] RATE_LIMIT_REASONS = {"rateLimitExceeded", "userRateLimitExceeded", "quotaExceeded", "dailyLimitExceeded"};

    /**
     * Pauses never grow beyond 64 seconds; a request is given up after ten retries.
     */
    private static final int MAX_SLEEP_SECONDS = 64;
    private static final int MAX_RETRIES = GConstants.RETRY_COUNT_10;

    /**
     * The state of one running operation: its own rate limiter, whether it was stopped, the errors
     * it tolerates and the API time-out it is waiting out.
     */
    public static class ErrorHandler
    {
        public final String name;
        public final GRequestsRateLimiter rateLimiter;
        /**
         * volatile so that a stop or a pause set on one thread is seen by request threads without
         * a lock.
         */
        private volatile boolean forceTerminated = false;
        private volatile long timeoutEndTime = 0;
        private final HashMap<String, Integer> toleratedErrors = new HashMap<>();

        public ErrorHandler(String name)
        {
            this.name = name;
            this.rateLimiter = new GRequestsRateLimiter(name);
        }

        /**
         * Retries a request failing with the given error up to maxRetries times.
         */
        public ErrorHandler tolerateError(String error, int maxRetries)
        {
            // The lock keeps registration from racing with retry decisions on other threads. A
            // second call for the same error replaces its count.
            synchronized (toleratedErrors)
            {
                toleratedErrors.put(error, maxRetries);
            }
            return this;
        }

        public void terminate()
        {
            forceTerminated = true;
        }

        public boolean isForceTerminated()
        {
            return forceTerminated;
        }

        /**
         * The milliseconds left of the API time-out being waited out, 0 when none.
         */
        public long getTimeout()
        {
            // Once the end time has passed this reads 0, never a negative value.
            return Math.max(0, timeoutEndTime - System.currentTimeMillis());
        }

        private int getToleratedRetries(ErrorsList errorsList)
        {
            synchronized (toleratedErrors)
            {
                int retries = 0;
                for (Map.Entry<String, Integer> entry : toleratedErrors.entrySet())
                {
                    if (errorsList.contains(entry.getKey()))
                    {
                        // When a failure holds several tolerated errors, the largest count
                        // applies.
                        retries = Math.max(retries, entry.getValue());
                    }
                }
                return retries;
            }
        }
    }

    /**
     * The errors of one failed request.
     */
    public static class ErrorsList
    {
        private final ArrayList<String> domainAndReasons = new ArrayList<>();
        private final String errorMessage;
        private final int httpCode;
        private final boolean ioFailure;

        public ErrorsList(Throwable exception)
        {
            // -1 means no HTTP status, which marks a failure on the network rather than an HTTP
            // error.
            int code = -1;
            String message = exception.getMessage();
            // Without parsed details, the exception is still an HttpResponseException, so the
            // third branch takes its status.
            if (exception instanceof GoogleJsonResponseException && ((GoogleJsonResponseException) exception).getDetails() != null)
            {
                GoogleJsonError details = ((GoogleJsonResponseException) exception).getDetails();
                addErrors(details);
                message = details.getMessage();
                code = details.getCode();
            }
            else if (exception instanceof TokenResponseException && ((TokenResponseException) exception).getDetails() != null)
            {
                TokenResponseException tokenException = (TokenResponseException) exception;
                // Token errors are named "auth." plus the OAuth error, such as
                // "auth.invalid_grant".
                domainAndReasons.add("auth." + tokenException.getDetails().getError());
                message = tokenException.getDetails().getErrorDescription() != null ? tokenException.getDetails().getErrorDescription() : tokenException.getDetails().getError();
                code = tokenException.getStatusCode();
            }
            else if (exception instanceof HttpResponseException)
            {
                code = ((HttpResponseException) exception).getStatusCode();
                message = ((HttpResponseException) exception).getStatusMessage();
            }
            this.httpCode = code;
            // Only an IOException with no HTTP status, such as a lost connection or a time-out,
            // sets this flag.
            this.ioFailure = code == -1 && exception instanceof IOException;
            // The class name is used when no message exists, so errorMessage is never null.
            this.errorMessage = message != null ? message : exception.getClass().getSimpleName();
        }

        public ErrorsList(GoogleJsonError error)
        {
            addErrors(error);
            this.httpCode = error.getCode();
            this.ioFailure = false;
            this.errorMessage = error.getMessage() != null ? error.getMessage() : "Error " + error.getCode();
        }

        private void addErrors(GoogleJsonError error)
        {
            if (error.getErrors() != null)
            {
                for (GoogleJsonError.ErrorInfo errorInfo : error.getErrors())
                {
                    domainAndReasons.add(errorInfo.getDomain() + "." + errorInfo.getReason());
                }
            }
        }

        public boolean contains(String domainAndReason)
        {
            return domainAndReasons.contains(domainAndReason);
        }

        public String getErrorMessage()
        {
            return errorMessage;
        }

        public String getDomainAndReason()
        {
            return String.join(", ", domainAndReasons);
        }

        /**
         * The operation status a failure with these errors ends in.
         */
        public int getStatus()
        {
            return GConstants.OperationStatus.FAILED;
        }

        boolean isRateLimited()
        {
            // A 429 counts as a rate limit whatever its reasons say.
            if (httpCode == 429)
            {
                return true;
            }
            for (String reason : RATE_LIMIT_REASONS)
            {
                for (String domainAndReason : domainAndReasons)
                {
                    // The leading dot keeps "userRateLimitExceeded" from matching
                    // "rateLimitExceeded"; any domain is accepted.
                    if (domainAndReason.endsWith("." + reason))
                    {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Rate limits, server errors and lost or timed-out connections pass; a client error does
         * not.
         */
        boolean isTransient()
        {
            // 408 is the HTTP request time-out.
            return isRateLimited() || httpCode >= 500 || httpCode == 408 || ioFailure;
        }
    }

    /**
     * Errors met while backing up.
     */
    public static class BackupErrorsList extends ErrorsList
    {
        public BackupErrorsList(Throwable exception)
        {
            super(exception);
        }
    }

    /**
     * Errors met while restoring.
     */
    public static class RestoreErrorsList extends ErrorsList
    {
        public RestoreErrorsList(Throwable exception)
        {
            super(exception);
        }
    }

    public static void checkForCurrentState(ErrorHandler errorHandler, Class<?> requestType) throws Exception
    {
        checkForCurrentState(errorHandler, requestType, 1);
    }

    /**
     * Throws when the operation was stopped, else waits until the operation's rate limiter allows
     * the given number of requests of this type.
     */
    public static void checkForCurrentState(ErrorHandler errorHandler, Class<?> requestType, int numberOfOperations) throws Exception
    {
        if (errorHandler == null)
        {
            return;
        }
        if (errorHandler.isForceTerminated())
        {
            // The stop is checked before the limiter, so a stopped operation never waits for a
            // permit.
            throw new Exception("Operation interrupted");
        }
        // Zero or fewer operations skip the limiter.
        if (numberOfOperations > 0)
        {
            errorHandler.rateLimiter.pause(requestType, numberOfOperations);
        }
    }

    /**
     * Decides whether a request that failed for the sleepToggle-th time is sent again; when it
     * is, the pause before it has been waited out here.
     */
    public static boolean sleepForTimeout(Exception exception, int sleepToggle, ErrorHandler errorHandler, Class<?> requestType) throws InterruptedException
    {
        ErrorsList errorsList = new ErrorsList(exception);
        boolean retry = isRetryable(errorsList, sleepToggle, errorHandler);
        if (errorHandler != null)
        {
            // Rate-limited failures and other retried failures are recorded apart. A failure that
            // is not retried and not rate-limited is recorded as neither.
            errorHandler.rateLimiter.recordFailure(requestType, errorsList.isRateLimited() ? 1 : 0, retry && !errorsList.isRateLimited() ? 1 : 0);
        }
        if (retry)
        {
            sleep(sleepToggle, errorHandler);
        }
        return retry;
    }

    /**
     * The batch form: returns the indices of the failures worth sending again, after one pause.
     */
    public static ArrayList<Integer> sleepForTimeout(HashMap<Integer, ErrorsList> failureMessages, int sleepToggle, ErrorHandler errorHandler, Class<?> requestType, int batchSize)
    {
        ArrayList<Integer> retryableIndices = new ArrayList<>();
        int rateLimitFailures = 0;
        for (Map.Entry<Integer, ErrorsList> failure : failureMessages.entrySet())
        {
            if (isRetryable(failure.getValue(), sleepToggle, errorHandler))
            {
                retryableIndices.add(failure.getKey());
            }
            if (failure.getValue().isRateLimited())
            {
                rateLimitFailures++;
            }
        }
        if (errorHandler != null)
        {
            // Requests of the batch that are missing from the map count as successes. max(0, …)
            // covers a map larger than batchSize.
            errorHandler.rateLimiter.recordSuccess(requestType, Math.max(0, batchSize - failureMessages.size()));
            // The other retried failures are the retryable count minus the rate-limited ones,
            // never below 0. With 3 retryable and 2 rate-limited, this records (2, 1).
            errorHandler.rateLimiter.recordFailure(requestType, rateLimitFailures, retryableIndices.size() - Math.min(rateLimitFailures, retryableIndices.size()));
        }
        // One pause covers the whole batch, not one per failure.
        if (!retryableIndices.isEmpty())
        {
            try
            {
                sleep(sleepToggle, errorHandler);
            }
            catch (InterruptedException e)
            {
                // This form cannot throw InterruptedException. It restores the interrupt and
                // retries nothing, so the caller stops.
                Thread.currentThread().interrupt();
                retryableIndices.clear();
            }
        }
        return retryableIndices;
    }

    private static boolean isRetryable(ErrorsList errorsList, int sleepToggle, ErrorHandler errorHandler)
    {
        // A stopped operation never retries, even its tolerated errors.
        if (errorHandler != null && errorHandler.isForceTerminated())
        {
            return false;
        }
        // A tolerated error retries while sleepToggle is below its count, even past MAX_RETRIES
        // and even when it is not transient.
        if (errorHandler != null && sleepToggle < errorHandler.getToleratedRetries(errorsList))
        {
            return true;
        }
        return sleepToggle < MAX_RETRIES && errorsList.isTransient();
    }

    /**
     * Sleeps 2^sleepToggle seconds, at most 64, in one-second steps so that a stop is seen.
     */
    private static void sleep(int sleepToggle, ErrorHandler errorHandler) throws InterruptedException
    {
        // sleepToggle 3 gives 8 s, and 6 or more gives 64 s. Capping the shift at 6 also avoids 1L
        // << 64, which Java wraps to 1.
        long sleepMillis = Math.min(MAX_SLEEP_SECONDS, 1L << Math.min(sleepToggle, 6)) * 1000L;
        long endTime = System.currentTimeMillis() + sleepMillis;
        if (errorHandler != null)
        {
            // Published so that getTimeout can report the pause still left.
            errorHandler.timeoutEndTime = endTime;
        }
        try
        {
            while (System.currentTimeMillis() < endTime && (errorHandler == null || !errorHandler.isForceTerminated()))
            {
                // Each sleep lasts at most 1 s, so a stop is seen within a second. The 1 ms floor
                // keeps the loop from spinning.
                Thread.sleep(Math.min(1000, Math.max(1, endTime - System.currentTimeMillis())));
            }
        }
        finally
        {
            if (errorHandler != null)
            {
                // Cleared in finally, so an interrupt or a stop leaves getTimeout at 0.
                errorHandler.timeoutEndTime = 0;
            }
        }
    }
}
