/*
 * Builds an account's settings fresh from GAccountUtil.getAccountDetails on every getProperties
 * call and makes sure the account's directory under RmpPaths.GSUITE exists. Fields are filled by
 * account type: a service account gets its user, its service account id, a p12 key file written
 * into that directory and the stored last enumeration status, while a Gmail account gets its user
 * id, the directory as its token path and a reader over the stored credentials. A failure while
 * loading is logged, and the fields not yet set keep their defaults.
 */
package com.calvodex.rmp.gsuite.account;

import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RmpPaths;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.HashMap;

public class GAccountProperties
{
    private long accountId;
    private int accountType;
    private String serviceAccountId;
    private String serviceAccountUser;
    private File p12File;
    /**
     * Forced to 1 for Gmail accounts, so isLastEnumerationSuccessful is always true for them; an
     * account type other than 0 or 1 leaves it at 0.
     */
    private int lastEnumerationStatus;
    private InputStreamReader credentials;
    private String tokensDirectoryPath;
    private String userId;

    GAccountProperties(long accountId)
    {
        try
        {
            this.accountId = accountId;
            HashMap<String, Object> accountDetails = GAccountUtil.getAccountDetails(accountId);
            accountType = (int) accountDetails.get("TYPE");
            String directoryPath = RmpPaths.GSUITE + File.separator + accountDetails.get("DIRECTORY_PATH");
            GeneralUtil.createDirectory(new File(directoryPath));
            // account type 1 = service account, 0 = Gmail account
            if (accountType == 1)
            {
                serviceAccountUser = (String) accountDetails.get("USER_ID");
                serviceAccountId = (String) accountDetails.get("SERVICE_ACCOUNT_USER_ID");
                // The key file is written as p12File.p12 in the account's directory; getP12File
                // returns null if writing fails.
                p12File = getP12File(directoryPath + File.separator + "p12File.p12", (ByteArrayInputStream) accountDetails.get("CREDENTIALS_FILE"));
                lastEnumerationStatus = (int) accountDetails.get("LAST_ENUMERATION_STATUS");
            }
            else if (accountType == 0)
            {
                userId = (String) accountDetails.get("USER_ID");
                tokensDirectoryPath = directoryPath;
                credentials = new InputStreamReader((ByteArrayInputStream) accountDetails.get("CREDENTIALS_FILE"));
                lastEnumerationStatus = 1;
            }
        }
        catch (Exception e)
        {
            GUtil.getLogger().logExceptionStackTrace(e);
        }
    }

    long getAccountId()
    {
        return accountId;
    }

    public int getAccountType()
    {
        return accountType;
    }

    File getP12File()
    {
        return p12File;
    }

    String getServiceAccountId()
    {
        return serviceAccountId;
    }

    public void setServiceAccountUser(String serviceAccountUser)
    {
        this.serviceAccountUser = serviceAccountUser;
    }

    String getServiceAccountUser()
    {
        return serviceAccountUser;
    }

    public boolean isLastEnumerationSuccessful()
    {
        return lastEnumerationStatus == 1;
    }

    String getUserId()
    {
        return userId;
    }

    InputStreamReader getCredentials()
    {
        return credentials;
    }

    String getTokensDirectoryPath()
    {
        return tokensDirectoryPath;
    }

    public String getUserMail()
    {
        // Gmail accounts are identified by their user id; every other type returns the service
        // account user.
        if (getAccountType() == 0)
        {
            return getUserId();
        }
        return getServiceAccountUser();
    }

    /**
     * static synchronized serialises key-file writes across all accounts, so two constructions
     * never delete or create the same file at once.
     */
    private static synchronized File getP12File(String fileName, ByteArrayInputStream fileContentStream)
    {
        try
        {
            String modifiedFileName = fileName;
            // Drops the four-character ".p12" suffix so numbered fallback names can be formed from
            // the base.
            fileName = fileName.substring(0, fileName.length() - 4);
            File file = new File(modifiedFileName);
            int index = 1;
            // Example: if p12File.p12 exists and cannot be deleted, "p12File (1).p12" is tried,
            // then "p12File (2).p12", until a name is free or its file is deleted.
            while (file.exists())
            {
                if (file.delete())
                {
                    break;
                }
                else
                {
                    modifiedFileName = fileName + " (" + index++ + ").p12";
                }
                file = new File(modifiedFileName);
            }
            new File(modifiedFileName).createNewFile();
            // For a ByteArrayInputStream, available gives all remaining bytes, so the single read
            // fills the whole array.
            byte[] byteArray = new byte[fileContentStream.available()];
            fileContentStream.read(byteArray);
            Files.write(new File(modifiedFileName).toPath(), byteArray);
            return new File(modifiedFileName);
        }
        catch (Exception e)
        {
            GUtil.getLogger().logExceptionStackTrace(e);
            return null;
        }
    }

    public static GAccountProperties getProperties(Long accountId)
    {
        // No caching: every call queries the stored details again and rewrites the key file of a
        // service account.
        return new GAccountProperties(accountId);
    }
}
