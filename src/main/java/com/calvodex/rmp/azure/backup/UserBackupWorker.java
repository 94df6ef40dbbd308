/*
 * Backs up users from Microsoft Graph through a delta query, resuming from the stored delta link
 * when one exists. Each page goes to processObjectsBackupData until a page carries a new delta
 * link, which is then saved. When a page fails with a mailbox-not-enabled or
 * ResourceNotFound-style error, getUsersByIdsQuery re-reads that page and fetches users one by
 * one, so a single bad user does not stop the backup.
 */
package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AttributeManager;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.common.LogWriter;
import com.microsoft.graph.http.GraphError;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.extensions.User;
import com.microsoft.graph.requests.extensions.IUserDeltaCollectionPage;
import com.microsoft.graph.requests.extensions.IUserDeltaCollectionRequestBuilder;

import java.util.LinkedList;
import java.util.List;

public class UserBackupWorker extends IObjectBackupWorker {
	
	public UserBackupWorker(BackupWorker backupWorker, AzureConstants.AzureOperationType azureOperationType) {

		super(backupWorker, AzureConstants.BackupEntity.USER, azureOperationType);
	}
	
	@Override
	public void doWork() throws Exception {
		
		try {

			int innerRetryCount = 0;
			
			backupWorker.checkForTermination();
			
			String deltaLink = getDeltaLink();
			
			IUserDeltaCollectionRequestBuilder userDeltaRequestBuilder;
			
			// With a stored link, Graph returns only the users changed since the last saved run;
			// without one, the full user set is returned.
			if (deltaLink != null)
				userDeltaRequestBuilder = graphServiceClient.users().delta(deltaLink);
			else
				userDeltaRequestBuilder = graphServiceClient.users().delta();
			
			String newDeltaLink = null;
			IUserDeltaCollectionPage deltaCollectionPage = null;
			
			List<User> fullUserList = new LinkedList<User>();													
			
			String properties = AttributeManager.getRequestAttributesString(this.azureObjectType);
			
			do {
				
				try {
									
					// Every page request, next-page ones included, carries the attribute selection
					// and asks for up to 999 users.
					deltaCollectionPage = userDeltaRequestBuilder.buildRequest().select(properties).top(999).get();
					
					newDeltaLink = deltaCollectionPage.deltaLink();
											
					fullUserList = deltaCollectionPage.getCurrentPage();									
													
					processObjectsBackupData(fullUserList);
					
					userDeltaRequestBuilder = deltaCollectionPage.getNextPage();
				}
				catch(GraphServiceException e) {

					GraphError graphError = e.getServiceError();
					
					if (graphError.code != null 
							&& (graphError.code.equals("MailboxNotEnabledForRESTAPI") || graphError.code.equals("Request_ResourceNotFound") || graphError.code.equals("ResourceNotFound") || graphError.code.contains("ResourceNotFound"))) {
						
						// If one or more users are not found (i.e. error 404), use masked exception handling to get all other user data
						fullUserList = new LinkedList<User>();
						
						// Errors thrown by the fallback are outside this try, so they are not
						// retried and they end the run through the outer handler. The continue
						// goes to the loop condition, letting a delta link on the fallback page
						// end the loop.
						deltaCollectionPage = getUsersByIdsQuery(userDeltaRequestBuilder, fullUserList);
						
						processObjectsBackupData(fullUserList);
						
						newDeltaLink = deltaCollectionPage.deltaLink();
						
						userDeltaRequestBuilder = deltaCollectionPage.getNextPage();
						
						continue;
					}

					// The retry budget is used by any other service error, and once it is spent
					// the first exception is rethrown.
					if (backupWorker.checkInnerRetry(innerRetryCount++) == false)
						throw e;
				}
				catch(Exception e) {
					// Other failures use the same retry counter and re-request the unchanged page;
					// once checkInnerRetry returns false, the exception is rethrown.
					if (backupWorker.checkInnerRetry(innerRetryCount++) == false)
						throw e;
				}
				
			} while (newDeltaLink == null && userDeltaRequestBuilder != null);
			
			// If the loop ended because no next page remained, newDeltaLink is still null when it
			// is passed here.
			updateDeltaLink(newDeltaLink);
		}
		catch(Exception e){
			
			String errorMsg;
			if (e.getCause() != null)
				errorMsg = e.getCause().getMessage();
			else
				errorMsg = e.toString();
			
			LogWriter.azure.severe(LogWriter.getStackTrace(e));
			LogWriter.azure.severe("Exception in UserBackupWorker, Description = " + errorMsg);
			
			throw e;
		}
	}
				
	/**
	 * Re-reads the failing page with all properties to get its user ids, then fetches each user
	 * with the configured attributes into fullUserList. The page is returned for its delta and
	 * next-page links.
	 */
	private IUserDeltaCollectionPage getUsersByIdsQuery(IUserDeltaCollectionRequestBuilder userDeltaRequestBuilder, List<User> fullUserList) throws Exception {
		
		IUserDeltaCollectionPage deltaCollectionPage = userDeltaRequestBuilder.buildRequest().select("*").get();
		
		List<User> userList = deltaCollectionPage.getCurrentPage();
		
		String properties = AttributeManager.getRequestAttributesString(this.azureObjectType);
				
		for (User simpleUser: userList) {
			
			backupWorker.checkForTermination();
			
			String id = simpleUser.id;
				
			try {
				User fullUser = graphServiceClient.users(id).buildRequest().select(properties).get();
				fullUserList.add(fullUser);
			}
			catch(GraphServiceException ex) {
				
				GraphError graphError = ex.getServiceError();
				
				// A service error without a code skips this user without logging.
				if (graphError.code == null)
					continue;
				
				// An exception from the second request below is not caught here, so it leaves the
				// method and, through doWork, ends the run.
				if (graphError.code.equals("MailboxNotEnabledForRESTAPI")) {
					// If mailbox is not enabled, request the user with all properties instead
										
					User fullUser = graphServiceClient.users(id).buildRequest().select("*").get();
					
					fullUserList.add(fullUser);
					continue;
				}

				if (graphError.code.equals("Request_ResourceNotFound") || graphError.code.equals("ResourceNotFound") || graphError.code.contains("ResourceNotFound")) {
					// Ignore ResourceNotFound error for current user
				}
				else {
					LogWriter.azure.severe(LogWriter.getStackTrace(ex));
					throw ex;
				}
			}
		}
		
		return deltaCollectionPage;
	}
}
