/*
 * A JSON object that also carries a status code (1 success, 0 failure, 2 warning) and message
 * arguments, both kept apart from the JSON keys until writeResponse adds them as "status" and
 * "statusMessage". The status setters return this, so callers can chain them before writing.
 */
package com.calvodex.rmp.gsuite.util;

import com.calvodex.rmp.licensing.LicenseUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GResponse extends JSONObject {
	/**
	 * Read once when the class loads, so a change in demo state needs a restart to take effect.
	 */
	public static final boolean IS_DEMO = LicenseUtil.isDemo();
	private int status = 0;
	private Object[] statusMessage = null;

	public GResponse() {
		super();
	}

	public void demoCheck() throws DisabledInDemoException {
		if (IS_DEMO) {
			// Marks the response failed before throwing, so a caller that catches the exception
			// can still write a proper failure reply.
			this.failed("rmp.common.this_functionality_is_disabled_in_demo_mode");

			throw new DisabledInDemoException();
		}
	}

	public GResponse(final JSONObject jsonObject) {
		super();
		putAll(jsonObject);
	}

	public GResponse putAll(final JSONObject jsonObject) {
		try
		{
			
			Iterator<String> it = jsonObject.keys();
			while (it.hasNext()) {
				final String key = it.next();
				// Keys are copied one at a time; if one fails, those already copied stay and the
				// rest are dropped without a report.
				put(key, jsonObject.get(key));
			}
			
		}
		catch (Exception e)
		{
			
		}
		return this;
	}

	public GResponse putAll(HashMap<String, Object> hashMap) {
		try
		{
			for (final String key : hashMap.keySet()) {
				put(key, hashMap.get(key));
			}
		}
		catch (Exception e)
		{
			
		}
		return this;
	}

	public GResponse success(Object ...statusMessage) {
		status = 1;
		setStatus(statusMessage);
		return this;
	}

	public GResponse failed(Object... statusMessage) {
		status = 0;
		setStatus(statusMessage);
		return this;
	}
	public GResponse warning(Object... statusMessage) {
		status = 2;
		setStatus(statusMessage);
		return this;
	}

	private GResponse setStatus(Object... statusMessage) {
		try
		{
			// An empty argument list clears any earlier message rather than keeping it.
			if(statusMessage.length > 0 ) {
				this.statusMessage = statusMessage;
			}
			else {
				this.statusMessage = null;
			}
			
		}
		catch (Exception e)
		{
			
		}
		return this;
	}

	public void writeResponse(final HttpServletResponse response, Object... errorMessage) {
		try {
			response.setContentType("application/json;charset=utf-8");

			put("status", status);
			// The fallback message applies only to non-success statuses that have no message of
			// their own.
			if(status!=1 && statusMessage==null) {
				if(errorMessage.length > 0) {
					statusMessage = errorMessage;
				}
			}
			if(statusMessage!=null) {
				put("statusMessage", new JSONArray(Arrays.asList(statusMessage)));
			}
			
			response.getWriter().print(toString());
		} catch (final JSONException e) {
		} catch (final Exception e) {
			GUtil.getLogger().logExceptionStackTrace(e);
		}
	}

	public boolean isSuccessful() {
		return status == 1;
	}
	public String getStatusMessage() {
		// Returns "null" when no message is set.
		return Arrays.toString(statusMessage);
	}

	public static class DisabledInDemoException extends Exception {
	}

}
