/*
 * Caches one access token and its expiry time per account id in two static maps, both guarded by
 * the ACCESS_TOKENS monitor. getAccessToken returns the cached token while the current time is
 * more than a minute before expiry. Otherwise it reads the account's refresh token from
 * RMPWDAccountConfiguration, posts it with the client id and secret to the accounts server's token
 * endpoint, and caches the new token and expiry before returning it. Every failure reaches the
 * caller as an IOException.
 */
package com.calvodex.rmp.workdrive.token;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.workdrive.restapi.WDRestAPIHandler;
import com.calvodex.rmp.workdrive.util.WDDataCenter;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Hands out OAuth access tokens for a configured WorkDrive team. The team's stored refresh token
 * is exchanged at its data centre's accounts server, with the app's client id and secret from
 * SystemParams WD_CLIENT_ID and WD_CLIENT_SECRET; a token is reused until a minute before it
 * expires.
 */
public class WDTokenManager {

    /**
     * Subtracted from the stored expiry, so a token granted for 3600 seconds is reused for 59
     * minutes and then refreshed.
     */
    private static final long EXPIRY_MARGIN_MILLIS = 60 * 1000L;
    private static final Map<Long, String> ACCESS_TOKENS = new HashMap<>();
    private static final Map<Long, Long> EXPIRY_TIMES = new HashMap<>();

    public static String getAccessToken(long accountId, WDDataCenter dc) throws IOException {
        // The monitor is held across the HTTP request, so callers, even for different accounts,
        // wait for one refresh at a time. A second caller for the same account then finds the
        // newly cached token.
        synchronized (ACCESS_TOKENS) {
            Long expiryTime = EXPIRY_TIMES.get(accountId);
            if (expiryTime != null && System.currentTimeMillis() < expiryTime - EXPIRY_MARGIN_MILLIS) {
                return ACCESS_TOKENS.get(accountId);
            }
            CloseableHttpResponse response = null;
            try {
                Map<String, String> query = new HashMap<>();
                query.put("refresh_token", getRefreshToken(accountId));
                query.put("client_id", GeneralUtil.getSystemParamsValue("WD_CLIENT_ID"));
                query.put("client_secret", GeneralUtil.getSystemParamsValue("WD_CLIENT_SECRET"));
                query.put("grant_type", "refresh_token");
                response = WDRestAPIHandler.invokeRequest(dc.getAccountsUrl() + "oauth/v2/token", null, "POST", null, null, query, null, 1);
                JSONObject tokenData = new JSONObject(EntityUtils.toString(response.getEntity()));
                // A reply without access_token, such as an error response, becomes an IOException
                // carrying its error field, and the cache is left unchanged.
                if (!tokenData.has("access_token")) {
                    throw new IOException("Access token not granted for account " + accountId + ": " + tokenData.optString("error"));
                }
                String accessToken = tokenData.getString("access_token");
                ACCESS_TOKENS.put(accountId, accessToken);
                // expires_in is in seconds and defaults to 3600 when absent. For example, a reply
                // received at time T with expires_in 3600 stores T + 3,600,000 ms.
                EXPIRY_TIMES.put(accountId, System.currentTimeMillis() + tokenData.optLong("expires_in", 3600) * 1000L);
                return accessToken;
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                WDUtil.getLogger().logExceptionStackTrace(e);
                throw new IOException(e);
            } finally {
                // The response is closed on every path once the request has returned; if the
                // request itself throws, response is still null.
                if (response != null) {
                    response.close();
                }
            }
        }
    }

    private static String getRefreshToken(long accountId) throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().get("RMPWDAccountConfiguration",
                new Criteria(new Column("RMPWDAccountConfiguration", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
        // An account with no configuration row fails here, before any token request is made.
        if (dataObject.isEmpty()) {
            throw new IOException("WorkDrive account " + accountId + " is not configured");
        }
        return (String) dataObject.getFirstRow("RMPWDAccountConfiguration").get("REFRESH_TOKEN");
    }
}
