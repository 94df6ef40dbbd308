/*
 * Obtains and checks a Google OAuth credential for a configured account and records failures in
 * the account status. Account type 0 runs an installed-app authorization code flow on a separate
 * thread, with a local receiver on port 8888. The flow writes its authorization URL into the
 * account status instead of opening a browser, and the mailbox it authorizes is then compared with
 * the configured user mail. Other account types build a service-account credential from a P12 key
 * that acts for a configured user. Validations of one account are serialized on its
 * validationRunning object, and the credential is returned inside a GResponse.
 */
package com.calvodex.rmp.gsuite.account;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Profile;
import com.calvodex.rmp.gsuite.util.GRequestUtil;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GServicesHandler;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GAccountValidator
{
    /**
     * A single JSON factory is shared by the service-account flow and the installed-app flow.
     */
    private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();
    /**
     * The single-user list holds the mail, contacts, calendar and drive scopes. The domain list
     * holds the same four plus directory user administration.
     */
    private static final List<String> SCOPES_FOR_SINGLE_USER = new ArrayList<>(4);
    private static final List<String> SCOPES_FOR_DOMAIN_USER = new ArrayList<>(5);
    
    /**
     * Created once in the static block. If creation fails, the error is only logged and the field
     * stays null for both flows.
     */
    private static NetHttpTransport httpTransport = null;
    
    static
    {
        try
        {
            httpTransport = GoogleNetHttpTransport.newTrustedTransport();
            SCOPES_FOR_SINGLE_USER.add("https://mail.google.com/");
            SCOPES_FOR_SINGLE_USER.add("https://www.googleapis.com/auth/contacts");
            SCOPES_FOR_SINGLE_USER.add("https://www.googleapis.com/auth/calendar");
            SCOPES_FOR_SINGLE_USER.add("https://www.googleapis.com/auth/drive");
            
            // Copying the single-user scopes first keeps the domain list a superset of them.
            SCOPES_FOR_DOMAIN_USER.addAll(SCOPES_FOR_SINGLE_USER);
            SCOPES_FOR_DOMAIN_USER.add("https://www.googleapis.com/auth/admin.directory.user");
        }
        catch(Exception ex)
        {
            GUtil.getLogger().logExceptionStackTrace(ex);
        }
    }
    
    /**
     * Waits for or stops an earlier validation, then gets a credential while holding the account's
     * validationRunning monitor. On success the response holds the credential; on failure the
     * response is unsuccessful and the account status becomes 0.
     */
    public static GResponse validateAccount(GAccountProperties accountProperties, boolean stopRunningValidation)
    {
        GAccount account = GAccountManager.getAccount(accountProperties.getAccountId());
          
        GUtil.getLogger().logInfo(account + " - Going to validate account");
        
        account.waitForRunningValidation(stopRunningValidation);
        
        synchronized(account.validationRunning)
        {
            GUtil.getLogger().logInfo(account + " - Validating account");
            
            try
            {
                // Set inside the synchronized block and cleared in finally, so the flag returns to
                // false even when validation throws or returns early.
                account.validationRunning.set(true);
                
                Credential credential;
                GResponse credentialResponse = new GResponse();
                
                try
                {
                    if(accountProperties.getAccountType() == 0)
                    {
                        credential = getCredentialsForSingleUser(accountProperties);
                        
                        // The authorized mailbox has to be the configured one
                        if(credential != null)
                        {
                            Gmail gmailService = GServicesHandler.getGmailService(credential);
                            // getProfile("me") reports the mailbox the token belongs to. If the
                            // user signed in with a different mailbox, the credential becomes null
                            // and the validation counts as failed.
                            Profile userProfile = GRequestUtil.execute(gmailService.users().getProfile("me"), null);
                            
                            if(!accountProperties.getUserMail().equals(userProfile.getEmailAddress()))
                            {
                                credential = null;
                            }
                        }
                    }
                    else
                    {
                        credential = getCredentialsForDomainUser(accountProperties);
                    }
                    
                    if(credential != null)
                    {
                        // Callers retrieve the credential under the class's simple name,
                        // "Credential".
                        credentialResponse.put(Credential.class.getSimpleName(), credential);
                        credentialResponse.success();
                    }
                }
                catch(Exception ex)
                {
                    GUtil.getLogger().logExceptionStackTrace(ex);
                }

                // Exceptions in the credential step are logged and end up here as an unsuccessful
                // response.
                if(!credentialResponse.isSuccessful())
                {
                    if(accountProperties.getAccountType() == 0)
                    {
                        // Deletes the stored tokens so the next single-user validation cannot load
                        // the token that just failed.
                        FileUtil.deleteDirectory(accountProperties.getTokensDirectoryPath());
                    }
                    
                    GAccountUtil.updateStatus(accountProperties.getAccountId(), 0, "rmp.gsuite.configuration.status.validation_failed");
                }

                return credentialResponse;
            }
            finally
            {
                account.validationRunning.set(false);
                // Drops the reference that getCredentialsForSingleUser set, once validation ends.
                account.singleUserAuthorizationObject = null;
                
                GUtil.getLogger().logInfo(account + " - Validation completed");
            }
        }
    }
    
    /**
     * Builds a service-account credential with the domain scopes that acts as
     * getServiceAccountUser. Any failure, such as an unreadable P12 file, gives null.
     */
    private static Credential getCredentialsForDomainUser(GAccountProperties accountProperties)
    {
        try
        {
            return new GoogleCredential.Builder()
                .setTransport(httpTransport)
                .setJsonFactory(JSON_FACTORY)
                .setServiceAccountId(accountProperties.getServiceAccountId())
                .setServiceAccountScopes(SCOPES_FOR_DOMAIN_USER)
                .setServiceAccountUser(accountProperties.getServiceAccountUser())
                .setServiceAccountPrivateKeyFromP12File(accountProperties.getP12File())
                .build();
        }
        catch(Exception ex)
        {
           GUtil.getLogger().logExceptionStackTrace(ex);
           return null;
        }
    }
    
    /**
     * Class-wide synchronization lets only one single-user flow run at a time, so only one
     * receiver tries to use port 8888. The thread is stored on the account before it starts, so it
     * can be reached while this call blocks in getCredential.
     */
    private static synchronized Credential getCredentialsForSingleUser(GAccountProperties accountProperties) 
    {
        SingleUserAuthorization singleUserAuthorization = new SingleUserAuthorization(accountProperties);
        
        GAccountManager.getAccount(accountProperties.getAccountId()).singleUserAuthorizationObject = singleUserAuthorization;
              
        singleUserAuthorization.start();
        
        return singleUserAuthorization.getCredential();
    }
    
    /**
     * Runs the interactive authorization on its own thread so the caller can poll it with a time
     * limit. The credential stays null when the flow fails.
     */
    static class SingleUserAuthorization extends Thread {
        
        private final GAccountProperties accountProperties;
        private LocalServerReceiver receiver = null;
        private Credential credential = null;
        private boolean forceTerminate = false;
        
        private SingleUserAuthorization(GAccountProperties accountProperties) {
            this.accountProperties = accountProperties;
        }
        
        @Override
        public void run()
        {
            try
            {
                GoogleAuthorizationCodeFlow flow;
                GoogleClientSecrets clientSecrets = GoogleClientSecrets.load(JSON_FACTORY, accountProperties.getCredentials());
                
                // Offline access asks for a refresh token, and the file data store under the
                // tokens directory keeps it for later runs.
                flow = new GoogleAuthorizationCodeFlow.Builder(httpTransport, JSON_FACTORY, clientSecrets, SCOPES_FOR_SINGLE_USER)
                        .setDataStoreFactory(new FileDataStoreFactory(new File(accountProperties.getTokensDirectoryPath())))
                        .setAccessType("offline")
                        .build();
                receiver = new LocalServerReceiver.Builder().setPort(8888).build();
                
                // "user" is the key used in the token store. If a usable stored token exists,
                // authorize returns it without the browser step. Otherwise URLCallback receives
                // the URL and the call waits for the code on the receiver.
                credential = new AuthorizationCodeInstalledApp(flow, receiver, new URLCallback(accountProperties.getAccountId())).authorize("user");
            }
            catch(Exception ex)
            {
                GUtil.getLogger().logExceptionStackTrace(ex);
            }
        }
        
        // Waits up to ten minutes for the user to authorize, unless terminated earlier or the
        // authorization thread has ended
        public Credential getCredential()
        {
            try
            {
                long startTime = System.currentTimeMillis();
                
                while(!forceTerminate && credential == null && isAlive() && (System.currentTimeMillis() - startTime) < 600000)
                {
                    Thread.sleep(1000);
                }
                
                // Stopping the receiver frees port 8888 and ends a flow that is still waiting for
                // the code.
                if(receiver != null)
                {
                    receiver.stop();
                }
            }
            catch(Exception ex)
            {
                GUtil.getLogger().logExceptionStackTrace(ex);
            }
            
            return credential;
        }
        
        /**
         * Only sets a flag that getCredential checks once per second. The authorization thread
         * itself runs on until the receiver is stopped.
         */
        public void terminate()
        {
            forceTerminate = true;
        }
    }
    
    /**
     * Replaces the browser step: the authorization URL is stored in the account status so it can
     * be shown to the user.
     */
    private static class URLCallback implements AuthorizationCodeInstalledApp.Browser
    {
        private final long accountId;
        
        private URLCallback(long accountId)
        {
            this.accountId = accountId;
        }
        
        
        public void browse(String url) throws IOException 
        {
             // Sets status -1 with the redirect message key, passing the URL as its argument.
             GAccountUtil.updateStatus(accountId, -1, "rmp.gsuite.configuration.account_credentials_redirect", url);
        }
    }
}
