/*
 * Caches one GAccount per account id in a static map guarded by its own monitor; getAccount
 * creates an entry only when GAccountUtil finds a data object for the id and otherwise returns
 * null, and deleteAccount drops the entry.
 */
package com.calvodex.rmp.gsuite.account;

import java.util.HashMap;

public class GAccountManager
{
    private static final HashMap<Long, GAccount> ACCOUNTS = new HashMap<>();

    public static GAccount getAccount(long accountId)
    {
        synchronized (ACCOUNTS)
        {
            if (!ACCOUNTS.containsKey(accountId) && GAccountUtil.getDataObject(accountId) != null)
            {
                ACCOUNTS.put(accountId, new GAccount(accountId));
            }
            return ACCOUNTS.get(accountId);
        }
    }

    public static void deleteAccount(GAccount account)
    {
        synchronized (ACCOUNTS)
        {
            ACCOUNTS.remove(account.getAccountId());
        }
    }
}
