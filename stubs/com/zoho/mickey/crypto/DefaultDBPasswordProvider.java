/* Stand-in for the maker's framework class com.zoho.mickey.crypto.DefaultDBPasswordProvider (not
 * served by any registry): the database password from the database settings (database_params.conf). */
package com.zoho.mickey.crypto;

import java.util.Properties;

import com.zoho.mickey.exception.PasswordException;

public class DefaultDBPasswordProvider {

    /** The "password" entry of the database settings given as context; empty when it has none. */
    public String getPassword(Object context) throws PasswordException {
        if (!(context instanceof Properties)) {
            throw new PasswordException("Database settings expected, got " + (context == null ? null : context.getClass()));
        }
        return ((Properties) context).getProperty("password", "");
    }
}
