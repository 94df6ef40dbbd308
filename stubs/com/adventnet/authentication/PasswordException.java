/* Stand-in for the maker's authentication class com.adventnet.authentication.PasswordException: a password
 * could not be changed (unknown account, wrong old password); its message is shown to the user. */
package com.adventnet.authentication;

public class PasswordException extends Exception {

	public PasswordException(String message) {
		super(message);
	}
}
