package com.calvodex.rmp.workdrive.account;

import java.util.HashMap;

/**
 * Manages all WorkDrive accounts.
 *
 */
public class WDAccountManager {

    /**
     * This is a plain HashMap, so every read and write goes through synchronized (ACCOUNTS).
     */
    private static final HashMap<Long, WDAccount> ACCOUNTS = new HashMap<>();

    /**
     * Get Account for given account ID
     *
     * @param accountId ID of the account
     *
     * @return returns {@code WDAccount} object if account exists, otherwise returns null
     */
    public static WDAccount getAccount(long accountId) {
        synchronized (ACCOUNTS) {
            // Accounts are cached only when a configuration row exists, so an unknown ID is never
            // cached and returns null on each call.
            if (!ACCOUNTS.containsKey(accountId) && WDAccountUtil.getDataObject(accountId) != null) {
                //not in hash and account exists in db
                ACCOUNTS.put(accountId, new WDAccount(accountId));
            }
            return ACCOUNTS.get(accountId);
        }
    }

    /**
     * Remove an account from the cache
     *
     * @param account Account to be deleted
     */
    public static void deleteAccount(WDAccount account) {
        synchronized (ACCOUNTS) {
            // Removal only drops the cached instance; the next getAccount call for the ID builds a
            // new one if the row still exists.
            ACCOUNTS.remove(account.getAccountId());
        }
    }

}
