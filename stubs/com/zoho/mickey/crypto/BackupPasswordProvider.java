/* Stand-in for the maker's framework class com.zoho.mickey.crypto.BackupPasswordProvider (not served
 * by any registry): the provider of the password that protects database backup archives. The
 * program's util.backupdb.BackupPasswordProvider extends it. */
package com.zoho.mickey.crypto;

import com.zoho.mickey.exception.PasswordException;

public abstract class BackupPasswordProvider {

    /** The archive password for a backup or restore described by context. */
    public abstract String getPassword(Object context) throws PasswordException;
}
