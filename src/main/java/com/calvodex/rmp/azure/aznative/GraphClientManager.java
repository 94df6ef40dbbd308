/*
 * Holds one Microsoft Graph SDK client per tenant in a process-wide singleton, creating each
 * client on first request. Each client asks AccessTokenManager for a token on every request it
 * sends, so token refresh stays in that cache, while the service root is fixed when the client is
 * built.
 */
package com.calvodex.rmp.azure.aznative;

import com.calvodex.rmp.common.LogWriter;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.requests.extensions.GraphServiceClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GraphClientManager {

    private static final GraphClientManager INSTANCE = new GraphClientManager();
    private Map<Long, IGraphServiceClient> tenantIdVsGraphClient;

    private GraphClientManager() {
        tenantIdVsGraphClient = new ConcurrentHashMap<>();
    }

    public static GraphClientManager getInstance() {
        return INSTANCE;
    }

    /**
     * synchronized makes the check and the insert a single step, so each tenant gets exactly one
     * client.
     */
    public synchronized IGraphServiceClient getClient(long tenantId) {
        IGraphServiceClient retVal;
        if(!tenantIdVsGraphClient.containsKey(tenantId)) {
            retVal = GraphServiceClient.builder().authenticationProvider(iHttpRequest -> {
                try {
                    iHttpRequest.addHeader("Authorization", "Bearer " + AccessTokenManager.getAccessToken(tenantId));
                } catch (Exception e) {
                    LogWriter.azure.severe(LogWriter.getStackTrace(e));
                }
            }).buildClient();
            retVal.setServiceRoot(AccessTokenManager.getServiceRoot(tenantId));
            tenantIdVsGraphClient.put(tenantId, retVal);
        }
        else {
            retVal = tenantIdVsGraphClient.get(tenantId);
        }
        return retVal;
    }

}
