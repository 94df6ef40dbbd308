/* Stand-in for the maker's framework class com.zoho.mickey.exception.PasswordException (not served
 * by any registry): the error a password provider raises. */
package com.zoho.mickey.exception;

public class PasswordException extends Exception {

    public PasswordException(String message) {
        super(message);
    }
}
