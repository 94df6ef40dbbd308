/*
 * Sends HTTP requests to a REST API through Apache HttpClient, adding a bearer token from
 * WDTokenManager and retrying after a 10-second pause. A static block sets up one pooled client
 * builder. setProxy and resetProxy change static proxy state under the class lock, and every
 * request builds its client from that builder under the same lock. The eight-argument
 * invokeRequest builds the URI, request and headers, and retries itself on transport-level
 * exceptions. The userID-based invokeRequest and processRequest call it in a loop and retry on
 * status codes: the first returns the open response for 200 or 422, the second parses the body as
 * JSON.
 */
package com.calvodex.rmp.workdrive.restapi;

import com.calvodex.rmp.workdrive.token.WDTokenManager;
import com.calvodex.rmp.workdrive.util.WDDataCenter;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import sun.security.provider.certpath.AdjacencyList;
import sun.security.provider.certpath.BuildStep;
import sun.security.provider.certpath.SunCertPathBuilderException;

public class WDRestAPIHandler {

	/**
	 * Proxy applied to every client built in invokeRequest; null means a direct connection.
	 */
	private static HttpHost proxyHost = null;

	/**
	 * Proxy credentials; they are read only while proxyHost is non-null, so resetProxy can leave
	 * them in place without effect.
	 */
	private static CredentialsProvider credsProvider = null;

	/**
	 * Every client built from this builder shares the one connection manager, so all requests draw
	 * on a single pool.
	 */
	private static HttpClientBuilder httpClientBuilder;
	static {
		PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
		// The per-route limit equals the total, so requests to one host can use the whole pool of
		// 50.
		connectionManager.setMaxTotal(50);
		connectionManager.setDefaultMaxPerRoute(50);
		// 60000 ms, or 60 seconds, each for connecting, leasing a pooled connection and waiting
		// between packets on a read.
		RequestConfig config = RequestConfig.custom().setConnectTimeout(60000).setConnectionRequestTimeout(60000)
				.setSocketTimeout(60000).build();
		httpClientBuilder = HttpClientBuilder.create().setConnectionManager(connectionManager)
				.setDefaultRequestConfig(config);
	}

	/**
	 * Does nothing when proxy is null or has no SERVER_NAME, so the previous proxy stays. A
	 * missing or non-numeric PORT makes getInt throw before proxyHost is assigned. Example:
	 * {"SERVER_NAME":"p","PORT":8080} sets a proxy with no credentials.
	 */
	public static void setProxy(JSONObject proxy) throws JSONException {
		synchronized (WDRestAPIHandler.class) {
			if (proxy != null && proxy.has("SERVER_NAME")) {
				proxyHost = new HttpHost(proxy.optString("SERVER_NAME", null), proxy.getInt("PORT"));

				if (proxy.has("USER_NAME")) {
					Credentials credentials = new UsernamePasswordCredentials(proxy.optString("USER_NAME", null),
							proxy.optString("PASSWORD", null));
					// Credentials are scoped to exactly the proxy's host and port.
					AuthScope authScope = new AuthScope(proxy.optString("SERVER_NAME", null), proxy.getInt("PORT"));

					credsProvider = new BasicCredentialsProvider();
					credsProvider.setCredentials(authScope, credentials);
				} else {
					// Drops credentials left over from an earlier call that had USER_NAME.
					credsProvider = null;
				}
			}
		}
	}

	/**
	 * Clears only the host; credsProvider is kept but ignored until a new proxy is set.
	 */
	public static void resetProxy() {
		if (proxyHost != null) {
			synchronized (WDRestAPIHandler.class) {
				proxyHost = null;
			}
		}
	}

	/**
	 * Makes up to 5 attempts, each through the eight-argument overload, which may retry further on
	 * exceptions. Attempts after a 429, 400 or 500 status wait 10 seconds first. Only a 200 or 422
	 * response is returned, still unconsumed, so the caller must read or release it. Any other
	 * final status becomes an IOException carrying the reason phrase.
	 */
	public static CloseableHttpResponse invokeRequest(long userID, WDDataCenter dc, String url, String method,
			String body, Map<String, String> queryParams, Map<String, String> headers)
			throws IOException, URISyntaxException, JSONException {
		String accessToken = null;
		CloseableHttpResponse response = null;

		int retryCount = 1;
		try {
			while (true) {
				if (retryCount > 1) {
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						WDUtil.getLogger().logExceptionStackTrace(e);
					}
				}
				// The token is fetched inside the loop so each attempt uses the current one.
				accessToken = WDTokenManager.getAccessToken(userID, dc);
				response = invokeRequest(url, accessToken, method, body, null, queryParams, headers, retryCount);
				int statusCode = response.getStatusLine().getStatusCode();

				WDUtil.getLogger().logInfo("Url : " + url + ", Status : " + statusCode);
				// The earlier response is consumed before retrying, so its pooled connection
				// is released by this loop.
				if (retryCount < 5
						&& (statusCode == 429 || statusCode == 400 || statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR)) {
					EntityUtils.consumeQuietly(response.getEntity());
					retryCount++;
					continue;
				}
				break;
			}
			// Example: five 500 replies make retryCount 5, the loop breaks, and the last 500
			// becomes an IOException.
			if (response.getStatusLine().getStatusCode() == 200
					|| response.getStatusLine().getStatusCode() == HttpStatus.SC_UNPROCESSABLE_ENTITY) {
				return response;
			} else {
				throw new IOException(response.getStatusLine().getReasonPhrase());
			}
		} catch (Exception ex) {
			// Also releases the body of a rejected final response when the IOException above is
			// thrown.
			if (response != null) {
				EntityUtils.consumeQuietly(response.getEntity());
			}
			throw ex;
		}
	}

	/**
	 * retryCount counts attempts for transport-level retries. Each retry recurses with retryCount
	 * + 1 while it is at most 5, so a call starting at 1 makes at most 6 attempts. An unrecognised
	 * method leaves request null, and the NullPointerException at addHeader is logged and
	 * rethrown.
	 */
	public static CloseableHttpResponse invokeRequest(String url, String accessToken, String method, String body,
			HttpEntity entityBody, Map<String, String> queryParams, Map<String, String> headers, int retryCount)
			throws IOException, URISyntaxException, JSONException {
		try {
			HttpUriRequest request = null;
			// A malformed url throws URISyntaxException, which reaches the last catch and is
			// rethrown without retry.
			URIBuilder uriBuilder = new URIBuilder(url);
			if (queryParams != null) {
				for (String paramKey : queryParams.keySet()) {
					uriBuilder.addParameter(paramKey, queryParams.get(paramKey));
				}
			}
			URI uri = uriBuilder.build();
			if ("GET".equals(method)) {
				request = new HttpGet(uri);
			} else if ("POST".equals(method)) {
				request = new HttpPost(uri);
				// For POST a string body wins over entityBody. PUT and PATCH ignore entityBody,
				// and GET and DELETE send no body.
				if (body != null) {
					StringEntity stringEntity = new StringEntity(body, "UTF-8");
					((HttpPost) request).setEntity(stringEntity);
				} else if (entityBody != null) {
					((HttpPost) request).setEntity(entityBody);
				}
			} else if ("PUT".equals(method)) {
				request = new HttpPut(uri);
				if (body != null) {
					StringEntity stringEntity = new StringEntity(body, "UTF-8");
					((HttpPut) request).setEntity(stringEntity);
				}
			} else if ("PATCH".equals(method)) {
				request = new HttpPatch(uri);
				if (body != null) {
					StringEntity stringEntity = new StringEntity(body, "UTF-8");
					((HttpPatch) request).setEntity(stringEntity);
				}
			} else if ("DELETE".equals(method)) {
				request = new HttpDelete(uri);
			}

			Map<String, String> requestHeaders = new HashMap<String, String>();
			// entityBody switches the type to octet-stream for any method, even one that does not
			// attach the entity.
			if (entityBody != null) {
				requestHeaders.put("Content-Type", "application/octet-stream");
			} else {
				requestHeaders.put("Content-Type", "application/json");
			}
			requestHeaders.put("charset", "utf-8");
			requestHeaders.put("Accept", "*/*");

			if (accessToken != null) {
				requestHeaders.put("Authorization", "Bearer " + accessToken);
			}

			if (headers != null) {
				// Caller headers are applied last, so they replace defaults with the same key,
				// Authorization included.
				requestHeaders.putAll(headers);
			}

			for (String headerKey : requestHeaders.keySet()) {
				request.addHeader(headerKey, requestHeaders.get(headerKey));
			}

			// A new client is built for every call, but its connections come from the shared pool.
			CloseableHttpClient httpClient = null;
			// The shared builder is set in full under the class lock on every build, so a cleared
			// proxy or dropped credentials never carry over to later builds.
			synchronized (WDRestAPIHandler.class) {
				if (proxyHost != null) {
					if (credsProvider != null) {
						httpClient = httpClientBuilder.setProxy(proxyHost).setDefaultCredentialsProvider(credsProvider)
								.build();
					} else {
						httpClient = httpClientBuilder.setProxy(proxyHost).setDefaultCredentialsProvider(null).build();
					}
				} else {
					httpClient = httpClientBuilder.setProxy(null).setDefaultCredentialsProvider(null).build();
				}
			}
			// The response is returned unread, so the caller must consume the entity to free the
			// connection.
			return httpClient.execute(request);
		} catch (NullPointerException ne) {
			WDUtil.getLogger().logInfo("NullPointerException -> WDRequestHandler.invokeHttpRequest -> url ->" + url);
			WDUtil.getLogger().logExceptionStackTrace(ne);
			throw ne;
		} catch (SSLHandshakeException ex) {
			WDUtil.getLogger().logInfo("SSLHandshakeException -> WDRequestHandler.invokeHttpRequest -> url ->" + url);
			WDUtil.getLogger().logExceptionStackTrace(ex);

			// Find the issuer of the last certificate in the chain that could still be followed
			Exception dummy_ex = ex;
			String exceptionMessage = ex.getMessage();
			while (dummy_ex.getCause() != null) {
				dummy_ex = (Exception) dummy_ex.getCause();
				if (dummy_ex instanceof SunCertPathBuilderException) {
					SunCertPathBuilderException ct = (SunCertPathBuilderException) dummy_ex;
					WDUtil.getLogger().logInfo(ct.getAdjacencyList().toString());
					AdjacencyList al = ct.getAdjacencyList();
					String providerName = "";
					// Keeps the issuer of each step until the first FAIL or BACK. Example: two
					// other steps with issuers A then B, followed by a FAIL step, leave B.
					for (Iterator itr = al.iterator(); itr.hasNext();) {
						BuildStep obj = (BuildStep) itr.next();
						if (obj.getResult() == BuildStep.FAIL || obj.getResult() == BuildStep.BACK) {
							break;
						}
						providerName = obj.getIssuerName();
					}
					// If a FAIL or BACK comes first, the original exception message is kept.
					if (!providerName.isEmpty()) {
						exceptionMessage = providerName;
					}
					break;
				}
			}

			// Past the fifth attempt the handshake failure is reported as an IOException naming
			// the issuer or message.
			if (retryCount <= 5) {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					WDUtil.getLogger().logExceptionStackTrace(e);
				}
				WDUtil.getLogger().logInfo(
						"WDRequestHandler.invokeHttpRequest -> Retrying request for url -> " + url + ", retry count ->" + retryCount);
				// The same accessToken is reused, since this overload never fetches a new one.
				return invokeRequest(url, accessToken, method, body, entityBody, queryParams, headers, retryCount + 1);
			} else {
				throw new IOException(
						"WDRequestHandler.invokeHttpRequest -> Untrusted Certificate Provider -> " + exceptionMessage);
			}
		} catch (SocketTimeoutException | SSLException | NoHttpResponseException | UnknownHostException ex) {
			WDUtil.getLogger().logSevere("WDRequestHandler.invokeHttpRequest -> Socket timeout ->  " + url);
			WDUtil.getLogger().logExceptionStackTrace(ex);
			if (retryCount <= 5) {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					WDUtil.getLogger().logExceptionStackTrace(e);
				}
				WDUtil.getLogger().logInfo(
						"WDRequestHandler.invokeHttpRequest -> Retrying request for url -> " + url + ", retry count ->" + retryCount);
				return invokeRequest(url, accessToken, method, body, entityBody, queryParams, headers, retryCount + 1);
			} else {
				throw ex;
			}
		} catch (Exception ex) {
			WDUtil.getLogger().logSevere("WDRequestHandler.invokeHttpRequest -> url ->  " + url);
			WDUtil.getLogger().logExceptionStackTrace(ex);
			throw ex;
		}

	}

	/**
	 * Delegates with no binary entity.
	 */
	public static JSONObject processRequest(long userID, WDDataCenter dc, String url, String method, String body,
			Map<String, String> queryParams, Map<String, String> headers) throws Exception {
		return processRequest(userID, dc, url, method, body, null, queryParams, headers);
	}

	/**
	 * Retries only on 429, for at most 5 attempts with 10-second pauses. Any other final status,
	 * errors included, is parsed as JSON, so a 404 with a JSON error body returns that error
	 * object. A body that is not JSON throws JSONException.
	 */
	public static JSONObject processRequest(long userID, WDDataCenter dc, String url, String method, String body,
			HttpEntity requestEntity, Map<String, String> queryParams, Map<String, String> headers) throws Exception {
		JSONObject returnData = new JSONObject();
		String accessToken = null;
		HttpResponse response = null;

		int retryCount = 1;
		while (true) {
			if (retryCount > 1) {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					WDUtil.getLogger().logExceptionStackTrace(e);
				}
			}
			accessToken = WDTokenManager.getAccessToken(userID, dc);
			response = invokeRequest(url, accessToken, method, body, requestEntity, queryParams, headers, retryCount);
			int statusCode = response.getStatusLine().getStatusCode();

			WDUtil.getLogger().logInfo("Url : " + url + ", Status : " + statusCode);
			if (retryCount < 5 && statusCode == 429) {
				EntityUtils.consumeQuietly(response.getEntity());
				retryCount++;
				continue;
			}
			break;
		}

		// Reads the whole body into a string before parsing.
		returnData = new JSONObject(EntityUtils.toString(response.getEntity()));

		return returnData;
	}
}
