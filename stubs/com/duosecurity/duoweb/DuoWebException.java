/* Stand-in for Duo's unpublished WebSDK class com.duosecurity.duoweb.DuoWebException (not served by
 * any registry): a signed Duo response that does not verify. */
package com.duosecurity.duoweb;

public class DuoWebException extends Exception {

    public DuoWebException(String message) {
        super(message);
    }
}
