/*
 * Runs Google API client calls with retries driven by GErrorHandlerAPI. Single HTTP requests,
 * typed client requests and file downloads each loop: checkForCurrentState runs before every
 * attempt, and on failure sleepForTimeout decides whether to try again or rethrow. GBatchRequest
 * queues typed JSON requests into a BatchRequest in chunks sized by the handler's rate limiter and
 * records failures by position in its request list. It then re-runs the positions that
 * sleepForTimeout returns as retryable. GCallback subclasses collect per-item results, and the
 * batch gives each callback the chunk's index mapping before it executes.
 */
package com.calvodex.rmp.gsuite.util;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.services.AbstractGoogleClient;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.people.v1.model.ContactGroup;
import com.google.api.services.people.v1.model.Person;
import com.google.api.services.people.v1.model.UpdateContactPhotoResponse;
import com.calvodex.rmp.gsuite.util.GErrorHandlerAPI.ErrorHandler;
import com.calvodex.rmp.gsuite.util.GErrorHandlerAPI.ErrorsList;
import com.calvodex.rmp.util.collection.CollectionUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import static com.calvodex.rmp.gsuite.util.GErrorHandlerAPI.checkForCurrentState;
import static com.calvodex.rmp.gsuite.util.GErrorHandlerAPI.sleepForTimeout;

/**
 * Class to GET/POST/PUT/DELETE request using {@link HttpRequest} and {@link AbstractGoogleClientRequest}.
 * <p>
 * Supports following features:
 *  <ol>
 *      <li>
 *          Timeout handling
 *      </li>
 *  </ol>
 */
public class GRequestUtil {

    /**
     * Execute a simple GET request and return response.
     *
     * @param requestFactory factory for creating HttpRequest.
     * @param url            simple GET request URL.
     * @param errorHandler   handles timeout.
     * @return HTTP response.
     */
    public static HttpResponse execute(HttpRequestFactory requestFactory, String url, ErrorHandler errorHandler) throws Exception {
        // Only builds a GET request; retries and state checks happen in the private overload.
        HttpRequest request = requestFactory.buildGetRequest(new GenericUrl(url));
        return execute(request, errorHandler);
    }

    /**
     * Execute a request and return response.
     *
     * @param request      HTTP request to be executed.
     * @param errorHandler handles timeout.
     * @return HTTP response.
     */
    private static HttpResponse execute(HttpRequest request, ErrorHandler errorHandler) throws Exception {
        // Counts failed attempts so far and is passed to sleepForTimeout on each failure, so the
        // first failure sees 0, the second 1, and so on.
        int sleepToggle = 0;
        while (true) {
            try {
                // Runs before every attempt, retries included, so a state change seen by the
                // handler applies before the next request goes out.
                checkForCurrentState(errorHandler, request.getClass());
                return request.execute();
            } catch (Exception e) {
                // A false result rethrows the caught exception unchanged; a true result falls
                // through and the loop makes another attempt.
                if (!sleepForTimeout(e, sleepToggle, errorHandler, request.getClass())) {
                    throw e;
                }
                sleepToggle++;
            }
        }
    }

    /**
     * Disconnects the response-level resources. Should be enclosed in finally-block.
     *
     * @param response HTTP response to be disconnected.
     */
    public static void disconnectResponse(HttpResponse response) {
        // Accepts null, so a finally block can call this even when execute threw before assigning
        // a response; disconnect errors are swallowed so they cannot replace an exception already
        // propagating.
        if (response != null) {
            try {
                response.disconnect();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Execute a request using {@link AbstractGoogleClientRequest}.
     *
     * @param request      request to be executed.
     * @param errorHandler handles timeout.
     * @return parsed response.
     */
    public static <T> T execute(AbstractGoogleClientRequest<T> request, GErrorHandlerAPI.ErrorHandler errorHandler) throws Exception {
        // Same retry loop as the HttpRequest overload, but returns the parsed response of type T
        // instead of the raw HttpResponse.
        int sleepToggle = 0;
        while (true) {
            try {
                checkForCurrentState(errorHandler, request.getClass());
                return request.execute();
            } catch (Exception e) {
                if (!sleepForTimeout(e, sleepToggle, errorHandler, request.getClass())) {
                    throw e;
                }
                sleepToggle++;
            }
        }
    }

    /**
     * Execute and download response to file.
     *
     * @param request      request to be executed.
     * @param file         file to download data into.
     * @param errorHandler handles timeout.
     */
    public static <T> void executeAndDownloadTo(AbstractGoogleClientRequest<T> request, File file, GErrorHandlerAPI.ErrorHandler errorHandler) throws Exception {
        int sleepToggle = 0;
        while (true) {
            // Each attempt starts from a fresh empty file, so bytes written by a failed attempt
            // are not kept. If delete fails, the short-circuit skips createNewFile and the method
            // throws before any request is made.
            boolean failed = false;
            if (file.exists()) {
                failed = !file.delete();
            }
            failed = failed || !file.createNewFile();
            if (failed) {
                throw new Exception("File creation failed");
            }
            // The stream is opened per attempt and closed by try-with-resources before the next
            // retry or the return. An exception from opening the stream also goes through
            // sleepForTimeout.
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                checkForCurrentState(errorHandler, request.getClass());
                request.executeAndDownloadTo(fileOutputStream);
                return;
            } catch (Exception e) {
                if (!sleepForTimeout(e, sleepToggle, errorHandler, request.getClass())) {
                    throw e;
                }
                sleepToggle++;
            }
        }
    }

    /**
     * Executes a list of GET/POST/PUT/DELETE requests simultaneously (in batch).
     */
    public static class GBatchRequest<T extends GCallback<U>, U> {
        /**
         * Null until initialize is called; it is also replaced with a fresh batch after a chunk
         * throws.
         */
        private BatchRequest batchRequest;
        private final T callback;
        private final AbstractGoogleClient service;
        private final GBatchHttpRequestInitializer requestInitializer;
        private final ArrayList<AbstractGoogleJsonClientRequest<U>> requests;
        /**
         * Keyed by position in requests; an entry is removed before that position is retried, so
         * after execute the map holds only each request's latest failure.
         */
        private final HashMap<Integer, ErrorsList> failureMessages;
        // batch request log
        private String className;
        private String methodName;
        private int lineNumber;
        /**
         * Read by execute to decide whether to log failures; set only through initializeBatch.
         */
        boolean loggingEnabled;

        private final ErrorHandler errorHandler;

        public GBatchRequest(AbstractGoogleClient service, T callback, ErrorHandler errorHandler) {
            this.requestInitializer = new GBatchHttpRequestInitializer();
            this.requests = new ArrayList<>();
            this.failureMessages = new HashMap<>();
            this.callback = callback;
            this.service = service;
            this.errorHandler = errorHandler;
        }

        /**
         * Must run before execute, because queueing needs a BatchRequest; execute calls it again
         * after a chunk fails as a whole.
         */
        public void initialize() {
            batchRequest = service.batch(requestInitializer);
        }

        public void initializeBatch(boolean enableLogging, AtomicLong... successfulItemsIncrementer) {
            // Frame 1 is the caller of initializeBatch, whose simple class name, method and line
            // go into the failure log; for a class named "a.b.Foo" the split keeps "Foo".
            StackTraceElement stackTraceElement = new Exception().getStackTrace()[1];
            String[] temp = stackTraceElement.getClassName().split("\\.");
            this.className = temp[temp.length - 1];
            this.methodName = stackTraceElement.getMethodName();
            this.lineNumber = stackTraceElement.getLineNumber();
            this.loggingEnabled = enableLogging;
            // Clears the previous run's requests and failures so one GBatchRequest can be reused.
            // The varargs counters go to the callback, which increments each one per successful
            // item.
            requests.clear();
            failureMessages.clear();
            callback.initializeBatch(successfulItemsIncrementer);
        }

        public T getCallback() {
            return this.callback;
        }

        public void add(AbstractGoogleJsonClientRequest<U> request) {
            this.requests.add(request);
        }

        @SuppressWarnings("Duplicates")
        public void execute() {
            // An empty request list returns before the callback is reset, so its state from any
            // earlier run is left as it was.
            if (requests.size() <= 0) {
                return;
            }
            ArrayList<Integer> retryableIndices = new ArrayList<>();
            int sleepToggle = 0, index = 0;
            // size is the number of requests not yet queued in the first pass; index is the next
            // position in requests to queue.
            int batchSize, size = requests.size();
            while (size > 0) {
                batchSize = 0;
                ArrayList<Integer> currentIndices = new ArrayList<>();
                // Chunk size is the rate limiter's operations per second for the first request's
                // class, or every remaining request when there is no handler. With 25 requests and
                // a limit of 10, the chunks are 10, 10 and 5.
                int operationsPerSecond = this.errorHandler == null ? size : this.errorHandler.rateLimiter.getOperationsPerSecond(requests.get(0).getClass());
                for (int i=0 ; i< operationsPerSecond && i<size ; ++i){
                    try {
                        // A request that fails to queue is recorded at once and left out of
                        // currentIndices, but it still counts toward batchSize, so this pass does
                        // not queue it again.
                        requests.get(index).queue(batchRequest, callback);
                        currentIndices.add(index);
                    } catch (Exception e) {
                        failureMessages.put(index, new ErrorsList(e));
                    }
                    index++;
                    batchSize++;
                }
                // Must come before execute so the callback's counter starts at 0 and its nth
                // response maps to currentIndices.get(n); it also drops the previous chunk's
                // callback failures.
                callback.resetBatch(currentIndices);
                boolean canRemoveFromQueue=false;
                try {
                    //check for user cancellation
                    if (errorHandler != null) {
                        // A forced termination is turned into an exception, so the catch below
                        // marks the whole chunk failed instead of sending it.
                        if (errorHandler.isForceTerminated()) {
                            throw new Exception("Operation interrupted");
                        }
                    }
                    checkForCurrentState(errorHandler, requests.get(0).getClass(), currentIndices.size());
                    // canRemoveFromQueue becomes true only after put returns, so the finally polls
                    // only when this call actually added an entry to the shared queue.
                    GUtil.getRunningBatchRequestsQueue().put(true);
                    canRemoveFromQueue=true;
                    batchRequest.execute();
                } catch (Exception e) {
                    // Every queued position in the chunk gets the same exception, replacing any
                    // partial results, and a fresh BatchRequest is created for the next chunk.
                    callback.setAllFailed(e);
                    initialize();
                }finally {
                    if(canRemoveFromQueue) {
                        GUtil.getRunningBatchRequestsQueue().poll();
                    }
                }
                // The callback's map holds only this chunk's failures; they are merged into the
                // overall map, and sleepForTimeout returns the positions worth retrying.
                if (callback.failureMessages.size() > 0) {
                    failureMessages.putAll(callback.failureMessages);
                    retryableIndices.addAll(sleepForTimeout(callback.failureMessages, sleepToggle, errorHandler, requests.get(0).getClass(), currentIndices.size()));
                }
                size -= batchSize;
            }

            // The retry counter rises once per full pass over the list, not once per chunk.
            sleepToggle++;
            while (retryableIndices.size() > 0) {
                // A copy is taken because retryableIndices is cleared and refilled by this pass's
                // failures.
                ArrayList<Integer> retryRequestsIndex = new ArrayList<>(retryableIndices);
                // Old failure entries for the positions being retried are dropped, so a position
                // that now succeeds ends with no failure recorded.
                CollectionUtil.remove(failureMessages, retryRequestsIndex);
                retryableIndices.clear();
                size = retryRequestsIndex.size();
                // In retry passes, index walks retryRequestsIndex, and each value it yields is the
                // position in requests to queue.
                index = 0;
                while (size > 0) {
                    batchSize=0;
                    ArrayList<Integer> currentIndices = new ArrayList<>();
                    int operationsPerSecond = this.errorHandler == null ? size : this.errorHandler.rateLimiter.getOperationsPerSecond(requests.get(0).getClass());
                    for (int i=0 ; i< operationsPerSecond && i<size ; ++i) {
                        try {
                            // Queued by original position, so callback results and failures still
                            // key back to the caller's request order.
                            requests.get(retryRequestsIndex.get(index)).queue(batchRequest, callback);
                            currentIndices.add(retryRequestsIndex.get(index));
                        } catch (Exception e) {
                            failureMessages.put(retryRequestsIndex.get(index), new ErrorsList(e));
                        }
                        index++;
                        batchSize++;
                    }
                    callback.resetBatch(currentIndices);
                    boolean canRemoveFromQueue=false;
                    try {
                        //check for user cancellation
                        if (errorHandler != null) {
                            if (errorHandler.isForceTerminated()) {
                                throw new Exception("Operation interrupted");
                            }
                        }
                        checkForCurrentState(errorHandler, requests.get(0).getClass(), currentIndices.size());
                        GUtil.getRunningBatchRequestsQueue().put(true);
                        canRemoveFromQueue=true;
                        batchRequest.execute();
                    } catch (Exception e) {
                        callback.setAllFailed(e);
                        initialize();
                    }finally {
                        if(canRemoveFromQueue) {
                            GUtil.getRunningBatchRequestsQueue().poll();
                        }
                    }
                    if (callback.failureMessages.size() > 0) {
                        failureMessages.putAll(callback.failureMessages);
                        retryableIndices.addAll(sleepForTimeout(callback.failureMessages, sleepToggle, errorHandler, requests.get(0).getClass(), currentIndices.size()));
                    }
                    // The loop keeps running passes while any chunk yields retryable positions; it
                    // ends once sleepForTimeout returns none.
                    size -= batchSize;
                }
                sleepToggle++;
            }

            // Logs one summary line and then one line per failed position. For example, "Failures
            // in batch request - Foo.bar (42): 3/25" is followed by each index with its message
            // and its domain and reason.
            if(!isBatchSuccessful() && loggingEnabled){
                StringBuilder log = new StringBuilder();
                log.append(String.format(
                        "Failures in batch request - %s%s.%s (%d): %d/%d",
                        errorHandler==null ? "" : errorHandler.name+" ", this.className, this.methodName, this.lineNumber,
                        this.failureMessages.size(), this.requests.size()
                ));
                for(Integer i: this.failureMessages.keySet()) {
                    log.append(String.format("\n%5d: %s (%s)", i, this.failureMessages.get(i).getErrorMessage(), this.failureMessages.get(i).getDomainAndReason()));
                }
                GUtil.getLogger().logMessage("severe", log.toString());
            }
        }

        public boolean isBatchSuccessful(){
            return getFailedCount()==0;
        }

        public int getSuccessfulCount(){
            // Requests that failed to queue count as failures, so this equals the number of
            // positions with no entry in failureMessages.
            return requests.size() - getFailedCount();
        }

        public int getFailedCount(){
            return failureMessages.size();
        }

        public Set<Integer> getFailedRequestsIndex(){
            // Returns a copy of the failed positions, whereas getFailureMessages returns the live
            // map itself.
            return new HashSet<>(this.failureMessages.keySet());
        }

        public HashMap<Integer, ErrorsList> getFailureMessages(){
            return this.failureMessages;
        }

        public String getFailureMessage(){
            // Messages are joined in HashMap key order, so callers should not rely on them
            // following request positions.
            ArrayList<String> failureMessagesArray=new ArrayList<>(failureMessages.size());
            for(Integer i: this.failureMessages.keySet()){
                failureMessagesArray.add(this.failureMessages.get(i).getErrorMessage());
            }
            return String.join(", ", failureMessagesArray.toArray(new String[0]));
        }

        public String getUniqueFailureMessage(){
            // Duplicate messages collapse into one, so several requests failing the same way yield
            // a single entry.
            HashSet<String> failureMessagesSet= CollectionUtil.newHashSetWithExpectedSize(failureMessages.size());
            for(ErrorsList errorsList : this.failureMessages.values()){
                failureMessagesSet.add(errorsList.getErrorMessage());
            }
            return String.join(", ", failureMessagesSet.toArray(new String[0]));
        }
    }

    /**
     * A common initializer for an HTTP request. Sets high connect/read timeouts.
     */
    public static class GBatchHttpRequestInitializer implements HttpRequestInitializer {
        @Override
        public void initialize(HttpRequest httpRequest) throws IOException {
            // 10 * 60000 ms is 600000 ms, a ten-minute limit for both the connect and the read
            // timeout.
            httpRequest.setConnectTimeout(10 * 60000);
            httpRequest.setReadTimeout(10 * 60000);
        }
    }

    /**
     * Callback for batch operation.
     */
    public static abstract class GCallback<T> extends JsonBatchCallback<T> {
        /**
         * Position of the next response within the current chunk; the code assumes responses
         * arrive in the order the requests were queued.
         */
        private int index;
        /**
         * Package-private so GBatchRequest can read this chunk's failures directly; it is cleared
         * by resetBatch and by setAllFailed.
         */
        final HashMap<Integer, ErrorsList> failureMessages = new HashMap<>();
        private ArrayList<Integer> currentIndices;
        /**
         * Starts as an empty array, so onSuccess increments nothing if initializeBatch was never
         * called or was given no counters.
         */
        private AtomicLong[] successfulItemsIncrementer = new AtomicLong[0];

        void initializeBatch(AtomicLong... successfulItemsIncrementer) {
            this.successfulItemsIncrementer = successfulItemsIncrementer;
        }

        void resetBatch(ArrayList<Integer> currentIndices) {
            this.index = 0;
            this.failureMessages.clear();
            this.currentIndices = currentIndices;
        }

        @Override
        public void onSuccess(T t, HttpHeaders responseHeaders) {
            // The subclass hook runs first, then the chunk position advances, then each supplied
            // counter rises by one, so success and failure callbacks both move index exactly once.
            onSuccess(t);
            this.index++;
            for(AtomicLong atomicLong: successfulItemsIncrementer) {
                atomicLong.addAndGet(1);
            }
        }

        public abstract void onSuccess(T t);

        @Override
        public void onFailure(GoogleJsonError exception, HttpHeaders responseHeaders) {
            // currentIndices turns the chunk-local position into the request's position in the
            // batch's list.
            this.failureMessages.put(this.currentIndices.get(index), new ErrorsList(exception));
            this.index++;
        }

        /**
         * Positions that failed during queueing are not in currentIndices, so they keep the queue
         * error already stored in the batch's own map.
         */
        void setAllFailed(Exception exception){
            this.failureMessages.clear();
            for(int i: currentIndices){
                this.failureMessages.put(i, new ErrorsList(exception));
            }
        }
    }

    /**
     * Collects the Message returned for each successful request across all chunks and retry
     * passes; the list is cleared only by initializeBatch.
     */
    public static class GMailMessageCallback extends GCallback<Message> {
        private final ArrayList<Message> successfulMessages = new ArrayList<>();

        @Override
        void initializeBatch(AtomicLong... successfulItemsIncrementer) {
            super.initializeBatch(successfulItemsIncrementer);
            successfulMessages.clear();
        }

        @Override
        public void onSuccess(Message message) {
            // Results are appended in callback order, which follows chunks and retries rather than
            // the positions of the requests.
            successfulMessages.add(message);
        }

        public ArrayList<Message> getSuccessfulMessages() {
            return successfulMessages;
        }
    }

    /**
     * Keeps successful Label results for the whole run; only their IDs are exposed.
     */
    public static class GMailLabelCallback extends GCallback<Label> {
        private final ArrayList<Label> successfulLabels = new ArrayList<>();

        @Override
        void initializeBatch(AtomicLong... successfulItemsIncrementer) {
            super.initializeBatch(successfulItemsIncrementer);
            successfulLabels.clear();
        }

        @Override
        public void onSuccess(Label label) {
            successfulLabels.add(label);
        }

        public ArrayList<String> getSuccessfulLabelIds(){
            // IDs come back in the order the labels succeeded, not in request order.
            ArrayList<String> labelIds = new ArrayList<>(successfulLabels.size());
            for(Label label: successfulLabels){
                labelIds.add(label.getId());
            }
            return labelIds;
        }
    }

    /**
     * Stores each successful Person so callers can read the full contacts or just their resource
     * names.
     */
    public static class GContactCallback extends GCallback<Person> {
        private final ArrayList<Person> successfulContacts = new ArrayList<>();

        @Override
        void initializeBatch(AtomicLong... successfulItemsIncrementer) {
            super.initializeBatch(successfulItemsIncrementer);
            successfulContacts.clear();
        }

        @Override
        public void onSuccess(Person contact) {
            successfulContacts.add(contact);
        }

        public ArrayList<Person> getSuccessfulContacts() {
            return successfulContacts;
        }

        public ArrayList<String> getSuccessfulResourceNames(){
            ArrayList<String> resourceNames = new ArrayList<>(successfulContacts.size());
            for(Person contact: successfulContacts){
                resourceNames.add(contact.getResourceName());
            }
            return resourceNames;
        }
    }

    /**
     * Stores nothing per item; a success still advances the index and the counters through the
     * base onSuccess.
     */
    public static class GContactPhotoCallback extends GCallback<UpdateContactPhotoResponse> {
        @Override
        public void onSuccess(UpdateContactPhotoResponse contact) {}
    }

    /**
     * Stores each successful ContactGroup and exposes only their resource names, in the order they
     * succeeded.
     */
    public static class GContactGroupCallback extends GCallback<ContactGroup> {
        private final ArrayList<ContactGroup> successfulContactGroup = new ArrayList<>();

        @Override
        void initializeBatch(AtomicLong... successfulItemsIncrementer) {
            super.initializeBatch(successfulItemsIncrementer);
            successfulContactGroup.clear();
        }

        @Override
        public void onSuccess(ContactGroup contactGroup) {
            successfulContactGroup.add(contactGroup);
        }

        public ArrayList<String> getSuccessfulContactGroupResourceNames() {
            ArrayList<String> contactGroupResourceNames = new ArrayList<>(successfulContactGroup.size());
            for (ContactGroup contactGroup : successfulContactGroup) {
                contactGroupResourceNames.add(contactGroup.getResourceName());
            }
            return contactGroupResourceNames;
        }
    }

    /**
     * Stores each successful calendar Event, cleared at the start of every run by initializeBatch.
     */
    public static class GEventCallback extends GCallback<Event> {
        private final ArrayList<Event> successfulEvents = new ArrayList<>();

        @Override
        void initializeBatch(AtomicLong... successfulItemsIncrementer) {
            super.initializeBatch(successfulItemsIncrementer);
            successfulEvents.clear();
        }

        @Override
        public void onSuccess(Event event) {
            successfulEvents.add(event);
        }

        public ArrayList<Event> getSuccessfulEvents() {
            return successfulEvents;
        }
    }

    /**
     * Uses the fully qualified Drive model File, because java.io.File is already imported for
     * downloads.
     */
    public static class GFileCallback extends GCallback<com.google.api.services.drive.model.File>{
        private final ArrayList<com.google.api.services.drive.model.File> successfulFiles = new ArrayList<>();

        @Override
        void initializeBatch(AtomicLong... successfulItemsIncrementer) {
            super.initializeBatch(successfulItemsIncrementer);
            successfulFiles.clear();
        }

        @Override
        public void onSuccess(com.google.api.services.drive.model.File file) {
            successfulFiles.add(file);
        }

        public ArrayList<com.google.api.services.drive.model.File> getSuccessfulFiles() {
            return successfulFiles;
        }
    }

}
