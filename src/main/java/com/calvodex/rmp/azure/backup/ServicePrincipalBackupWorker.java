/*
 * Backs up service principals from Microsoft Graph by walking a delta query page by page and
 * handing each page to processObjectsBackupData. doWork resumes from the stored delta link when
 * getDeltaLink returns one. It loops until a page carries a new delta link or no next page
 * remains, then stores that link. When a page fails with a ResourceNotFound-style error,
 * getServicePrincipleByIdsQuery re-reads that page and fetches each entry by id, skipping the
 * missing ones, so one missing object does not stop the run.
 */
package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AttributeManager;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.common.LogWriter;
import com.microsoft.graph.http.GraphError;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.extensions.ServicePrincipal;
import com.microsoft.graph.requests.extensions.IServicePrincipalDeltaCollectionPage;
import com.microsoft.graph.requests.extensions.IServicePrincipalDeltaCollectionRequestBuilder;

import java.util.LinkedList;
import java.util.List;

public class ServicePrincipalBackupWorker extends IObjectBackupWorker {

	public ServicePrincipalBackupWorker(BackupWorker backupWorker, AzureConstants.AzureOperationType azureOperationType) {

		super(backupWorker, AzureConstants.BackupEntity.SERVICE_PRINCIPAL, azureOperationType);
	}
	
	@Override
	public void doWork() throws Exception {
		
		try {
			
			int innerRetryCount = 0;
			
			backupWorker.checkForTermination();
			
			String deltaLink = getDeltaLink();
			
			IServicePrincipalDeltaCollectionRequestBuilder servicePrincipalDeltaRequestBuilder;
			
			// A stored delta link makes Graph return only the changes since the last saved run;
			// without one, the delta query starts from scratch and returns every service
			// principal.
			if (deltaLink != null) {
				servicePrincipalDeltaRequestBuilder = graphServiceClient.servicePrincipals().delta(deltaLink);
			}
			else {
				servicePrincipalDeltaRequestBuilder = graphServiceClient.servicePrincipals().delta();
			}
			
			boolean isChinaBuild = false;
			
			// When the client's service root lacks the global Graph host, the builder is replaced
			// by a fixed delta address and any stored delta link is discarded. isChinaBuild also
			// turns off property selection on later pages and skips saving the delta link at the
			// end.
			if (graphServiceClient.getServiceRoot().contains("graph.microsoft.com") == false) {
				isChinaBuild = true;
				servicePrincipalDeltaRequestBuilder = graphServiceClient.servicePrincipals().delta("https://microsoftgraph.chinacloudapi.cn/v1.0/servicePrincipals/");
			}
			
			String newDeltaLink = null;
			boolean isFirstLoop = true;
			
			backupWorker.checkForTermination();
			
			IServicePrincipalDeltaCollectionPage deltaCollectionPage = null;
			
			List<ServicePrincipal> fullServicePrincipalList = new LinkedList<ServicePrincipal>();													
			
			String properties = AttributeManager.getRequestAttributesString(this.azureObjectType);
			
			// Each pass requests one page. A success moves the builder to the next page, while a
			// retried failure leaves it unchanged so the same page is requested again. The loop
			// ends when a page carries a delta link, which only the last page of a delta round
			// does, or when there is no next page.
			do {
				
				try {
					
					if (isChinaBuild == false) {
						// top(999) asks for up to 999 objects per page, and the attribute list
						// from AttributeManager limits which fields come back.
						deltaCollectionPage = servicePrincipalDeltaRequestBuilder.buildRequest().select(properties).top(999).get();
					}
					else {
						if (isFirstLoop) {
							// Only the first request selects properties; later requests follow the next page link as is
							deltaCollectionPage = servicePrincipalDeltaRequestBuilder.buildRequest().select(properties).top(999).get();
							isFirstLoop = false;
						}
						else {
							deltaCollectionPage = servicePrincipalDeltaRequestBuilder.buildRequest().get();
						}
					}
					
					newDeltaLink = deltaCollectionPage.deltaLink();
											
					fullServicePrincipalList = deltaCollectionPage.getCurrentPage();					
													
					processObjectsBackupData(fullServicePrincipalList);
					
					servicePrincipalDeltaRequestBuilder = deltaCollectionPage.getNextPage();
				}
				catch(GraphServiceException e) {

					GraphError graphError = e.getServiceError();
					
					if (graphError.code != null 
							&& (graphError.code.equals("Request_ResourceNotFound") || graphError.code.equals("ResourceNotFound") || graphError.code.contains("ResourceNotFound"))) {
						
						// If one or more servicePrincipals are not found (i.e. error 404), use masked exception handling to get all other servicePrincipal data
						fullServicePrincipalList = new LinkedList<ServicePrincipal>();
						
						// Anything thrown by the fallback is outside this try, so it skips the
						// retry branches and goes straight to the outer handler, ending the run.
						// The continue jumps to the loop condition, so a delta link on the
						// fallback page ends the loop as usual.
						deltaCollectionPage = getServicePrincipleByIdsQuery(servicePrincipalDeltaRequestBuilder, fullServicePrincipalList);
						
						processObjectsBackupData(fullServicePrincipalList);
						
						newDeltaLink = deltaCollectionPage.deltaLink();
						
						servicePrincipalDeltaRequestBuilder = deltaCollectionPage.getNextPage();
						
						continue;
					}

					// Any other service error counts against the retry budget, and when
					// retries run out the original exception is rethrown.
					if (backupWorker.checkInnerRetry(innerRetryCount++) == false)
						throw e;
				}
				catch(Exception e) {
					// Other failures share the same retry counter. For example, with
					// innerRetryCount at 2, checkInnerRetry(2) is asked, the counter becomes 3,
					// and the unchanged page is requested again.
					if (backupWorker.checkInnerRetry(innerRetryCount++) == false)
						throw e;
				}
				
			} while (newDeltaLink == null && servicePrincipalDeltaRequestBuilder != null);
			
			// The fixed-address mode never saves its delta link, so the next run in that mode
			// starts again from the fixed address.
			if (isChinaBuild == false)
				updateDeltaLink(newDeltaLink);
		}
		catch(Exception e){
			
			// The cause's message is preferred, with toString used when there is no cause. The
			// exception is logged and rethrown unchanged so the caller still sees the failure.
			String errorMsg;
			if (e.getCause() != null)
				errorMsg = e.getCause().getMessage();
			else
				errorMsg = e.toString();
			
			LogWriter.azure.severe(LogWriter.getStackTrace(e));
			LogWriter.azure.severe("Exception in ServicePrincipalBackupWorker, Description = " + errorMsg);
			
			throw e;
		}
	}
				
	/**
	 * Re-reads the failing page with all properties selected to get the ids listed on it, then
	 * fetches each service principal by id with the configured attributes and appends it to
	 * fullServicePrincipalList. The page is returned so the caller can take its delta and
	 * next-page links.
	 */
	private IServicePrincipalDeltaCollectionPage getServicePrincipleByIdsQuery(IServicePrincipalDeltaCollectionRequestBuilder servicePrincipalDeltaRequestBuilder, List<ServicePrincipal> fullServicePrincipalList) throws Exception {
		
		IServicePrincipalDeltaCollectionPage deltaCollectionPage = servicePrincipalDeltaRequestBuilder.buildRequest().select("*").get();
		
		List<ServicePrincipal> servicePrincipalList = deltaCollectionPage.getCurrentPage();
		
		String properties = AttributeManager.getRequestAttributesString(this.azureObjectType);
				
		for (ServicePrincipal simpleServicePrincipal: servicePrincipalList) {
			
			backupWorker.checkForTermination();
			
			String id = simpleServicePrincipal.id;
				
			try {
				ServicePrincipal fullServicePrincipal = graphServiceClient.servicePrincipals(id).buildRequest().select(properties).get();
				
				fullServicePrincipalList.add(fullServicePrincipal);
			}
			catch(GraphServiceException e) {
				
				// A not-found error drops just that object and another error code is logged and
				// rethrown. An error with no code is passed over, so that object is also left out.
				GraphError graphError = e.getServiceError();

				if (graphError.code != null) {
					if (graphError.code.equals("Request_ResourceNotFound") || graphError.code.equals("ResourceNotFound") || graphError.code.contains("ResourceNotFound")) {
						// Ignore ResourceNotFound error for current servicePrincipal
					}
					else {
						LogWriter.azure.severe(LogWriter.getStackTrace(e));
						throw e;
					}
				}
			}
		}
		
		return deltaCollectionPage;
	}
}
