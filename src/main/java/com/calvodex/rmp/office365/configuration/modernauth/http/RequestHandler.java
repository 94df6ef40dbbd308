/*
 * Sends one HTTP request through Apache HttpClient and returns the raw response, optionally routed
 * through a process-wide proxy. setProxy and resetProxy write two static fields under the class
 * lock. Every makeRequest call reads those fields when it builds a fresh client, so a proxy change
 * affects only requests started afterwards. makeRequest builds the URI from the base URL and query
 * map, picks the request type from the method name, and merges default JSON headers, a bearer
 * token and caller headers before executing. Failures are logged with the URL and rethrown; a TLS
 * handshake failure also logs the certificate path the JVM tried to build.
 */
package com.calvodex.rmp.office365.configuration.modernauth.http;

import com.calvodex.rmp.common.LogWriter;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONException;
import org.json.JSONObject;

import sun.security.provider.certpath.AdjacencyList;
import sun.security.provider.certpath.BuildStep;
import sun.security.provider.certpath.SunCertPathBuilderException;

public class RequestHandler {
	
	/**
	 * Shared by all callers; null means requests go direct.
	 */
	private static HttpHost proxyHost = null;
	/**
	 * Read only while proxyHost is set; holds basic credentials scoped to the proxy host and port.
	 */
	private static CredentialsProvider credsProvider = null;
	/**
	 * A null object, or one without SERVER_NAME, leaves the current proxy untouched. When
	 * SERVER_NAME is present, PORT is required, because getInt throws JSONException if it is
	 * missing. USER_NAME decides whether the credentials are replaced or cleared; a missing
	 * PASSWORD becomes null.
	 */
	public static void setProxy(JSONObject proxy) throws JSONException {
		synchronized (RequestHandler.class) {
			if(proxy!=null && proxy.has("SERVER_NAME")) {
				proxyHost = new HttpHost(proxy.optString("SERVER_NAME", null), proxy.getInt("PORT"));
				if(proxy.has("USER_NAME")) { 
					Credentials credentials = new UsernamePasswordCredentials(proxy.optString("USER_NAME", null), proxy.optString("PASSWORD", null));
					AuthScope authScope = new AuthScope(proxy.optString("SERVER_NAME", null), proxy.getInt("PORT"));
					credsProvider = new BasicCredentialsProvider();
					credsProvider.setCredentials(authScope, credentials);
				}
				else {
					credsProvider = null;
				}
			}
		}
	}
	
	/**
	 * Clears only the host. The credentials stay stored, but makeRequest ignores them while
	 * proxyHost is null, and the next setProxy replaces or clears them.
	 */
	public static void resetProxy() {
		if(proxyHost!=null) {
			synchronized (RequestHandler.class) {
				proxyHost = null;
			}
		}
	}
	
	/**
	 * Same as the seven-argument form with no RequestConfig, so the client keeps HttpClient's
	 * default configuration.
	 */
	public static HttpResponse makeRequest(String url, String token, String methodType, String body, Map<String, String> query, Map<String, String> headers) throws IOException, URISyntaxException, JSONException {
	    return makeRequest(url, token, methodType, body, query, headers, null);
	}
	
	/**
	 * The caller owns the returned response and must read or consume its entity. query and headers
	 * may be null. Only GET, POST, PUT, PATCH and DELETE are handled, and body is sent only with
	 * POST, PUT and PATCH, encoded as UTF-8.
	 */
	public static HttpResponse makeRequest(String url, String token, String methodType, String body, Map<String, String> query, Map<String, String> headers, RequestConfig requestConfig) throws IOException, URISyntaxException, JSONException {
		try
		{
			HttpClient client = null;
		    HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
			HttpUriRequest request = null;
	        // A malformed url throws URISyntaxException here, which the last catch logs and
	        // rethrows.
	        org.apache.http.client.utils.URIBuilder uriBuilder = new org.apache.http.client.utils.URIBuilder(url);
	        
	        if(requestConfig!= null)
	        {
	        	httpClientBuilder.setDefaultRequestConfig(requestConfig);
	        }
	        
	        if (query != null) {
	            for (String queryKey: query.keySet()) {
	                // Each pair is appended after any query already in url, and the builder does
	                // the encoding. The map's iteration order sets the parameter order.
	                uriBuilder.addParameter(queryKey, query.get(queryKey));
	            }
	        }
	        
	        URI uri = uriBuilder.build(); 

	        if ("GET".equals(methodType)) {
	            request = new HttpGet(uri);
	        } else if ("POST".equals(methodType)) {
	            request = new HttpPost(uri);
	            if (body != null) {
		            StringEntity stringEntity = new StringEntity(body, "UTF-8");
		            ((HttpPost) request).setEntity(stringEntity);
	            }
	        } else if ("PUT".equals(methodType)) {
	            request = new HttpPut(uri);
	            if (body != null) {
		            StringEntity stringEntity = new StringEntity(body, "UTF-8");
		            ((HttpPut) request).setEntity(stringEntity);
	            }
	        } else if ("PATCH".equals(methodType)) {
	            request = new HttpPatch(uri);
	            if (body != null) {
		            StringEntity stringEntity = new StringEntity(body, "UTF-8");
		            ((HttpPatch) request).setEntity(stringEntity);
	            }
	        } else if ("DELETE".equals(methodType)) {
	            // Any other method name, including null or a lower-case "get", leaves request
	            // null. The header loop below then throws NullPointerException, which the first
	            // catch logs and rethrows.
	            request = new HttpDelete(uri);
	        }
	        // Defaults go in first and caller headers last, so a caller value wins. For example,
	        // TokenVendor passes Content-Type application/x-www-form-urlencoded, which replaces
	        // application/json here. charset is sent as a header of its own, not as a Content-Type
	        // parameter.
	        Map<String, String> defaultHeaders = new HashMap<String, String>();
	        defaultHeaders.put("Content-Type", "application/json");
	        defaultHeaders.put("charset", "utf-8");
	        
	        // A null token sends no Authorization header, which is how the token endpoint calls
	        // are made.
	        if (token != null) {
	            defaultHeaders.put("Authorization", "Bearer " + token);
	        }
	        
	        if (headers != null) {
	            defaultHeaders.putAll(headers);
	        }
	        
	        for (String headerName: defaultHeaders.keySet()) {
	        	request.addHeader(headerName, defaultHeaders.get(headerName));
	        }
	        
	        // A new client is built on every call from the proxy fields as they stand at this
	        // moment.
	        if(proxyHost !=null)
	        {
	        	if(credsProvider !=null)
	        		client = httpClientBuilder.setProxy(proxyHost).setDefaultCredentialsProvider(credsProvider).build();
	        	else
	        		client = httpClientBuilder.setProxy(proxyHost).build();
	   		}
	        else
	        {
	        	client = httpClientBuilder.build();
	        }
	        HttpResponse response = client.execute(request);
	        return response;
	    }
	    catch(NullPointerException ne)
	    {
	    	LogWriter.office365.severe("NullPointerException -> makeRequest -> url ->  "+url);
	    	throw ne;
	    }
	    catch(SSLHandshakeException ex)
	    {	
	    	LogWriter.office365.severe("makeRequest -> url ->  "+url);
	    	Exception exception=ex;
	    	String message=ex.getMessage();
	    	// Walks the cause chain to the first SunCertPathBuilderException, logs the certificate
	    	// path its builder explored, and stops there. A chain without one simply ends.
	    	while (exception.getCause()!= null){
	              exception=(Exception)exception.getCause();
	              if(exception instanceof SunCertPathBuilderException)
	              {
	            	  SunCertPathBuilderException certPathBuilderException=((sun.security.provider.certpath.SunCertPathBuilderException)exception);
	            	  LogWriter.office365.info(certPathBuilderException.getAdjacencyList().toString());
	            	  AdjacencyList adjacencyList =certPathBuilderException.getAdjacencyList();
	            	  String issuerName="";
	            	  // Walk the certificate path until a failed or backtracked step, keeping the last issuer seen
	            	  for(Iterator itr = adjacencyList.iterator();itr.hasNext();){
	                      BuildStep buildStep=(BuildStep)itr.next();
	                      if(buildStep.getResult()==BuildStep.FAIL || buildStep.getResult()==BuildStep.BACK) {
	                              break;
	                      }
	                      issuerName=buildStep.getIssuerName();
	            	  }
	            	  if(!issuerName.isEmpty()){
	            		  message=issuerName;
	            	  }
	            	  break;
	              }
	    	}
	    	// The caller always gets an IOException with a fixed message. The handshake exception
	    	// is not attached as its cause, so its detail exists only in the log.
	    	throw new IOException("Restapiexception");
	    }
	    catch(Exception ex)
	    {
	    	// URISyntaxException, IOException and any other failure pass through unchanged after
	    	// the URL is logged.
	    	LogWriter.office365.severe("makeRequest -> url ->  "+url);
	    	throw ex;
	    }
	}
}
