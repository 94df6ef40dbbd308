package com.calvodex.rmp.workdrive.util;

import com.calvodex.rmp.licensing.LicenseUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@code WDResponse} class extends {@link org.json.JSONObject} and is used to send the response for the client interaction.
 * This class is capable to handle both normal JSONObject and the {@code WDResponse} format.
 * The response status and status message will be added to the JSONObject when the response is written.
 * The response can be directly sent to the client using the {@link #writeResponse} function.
 *
 * @see LicenseUtil
 * @see WDUtil
 * @see JSONObject
 */
public class WDResponse extends JSONObject {
    /** This value indicates whether the current application is work on Demo mode. */
    public static final boolean IS_DEMO = LicenseUtil.isDemo();

    /** Instance variable to hold the request status. */
    private int status = STATUS_FAILED;

    /** Instance variable to hold the message for the response. */
    private Object[] statusMessage = null;

    /** Constant that indicates the response is failed.*/
    public static final int STATUS_FAILED = 0;

    /** Constant that indicates the response is successful.*/
    public static final int STATUS_SUCCESS = 1;

    /** Constant that indicates the response has an warning.*/
    public static final int STATUS_WARNING = 2;

    public WDResponse () {
    }

    /**
     * Creates and returns WDReponse from the given {@code JSONObject} values
     *
     * @param jsonObj which contains the key-value pairs.
     * @see #putAll(JSONObject)
     */
    public WDResponse(JSONObject jsonObj) {
        putAll(jsonObj);
    }

    /**
     * The common function to be called to check whether the current functionality is supported in demo version or not.
     * <p>If the functionality is not supported in demo version, an error response will be set with predefined message.
     *
     * @throws DisabledInDemoException if the functionality is not supported in demo mode.
     */
    public void demoCheck () throws DisabledInDemoException {
        if(IS_DEMO){
            // The failure message is set before throwing so that a caller catching the exception
            // can still write this response with the demo message.
            this.failed("rmp.common.this_functionality_is_disabled_in_demo_mode");
            throw new DisabledInDemoException();
        }
    }

    /**
     * Copies all the values of the specified JSONObject to this response
     *
     * @param json whose entries are to be stored in this JSONObject
     * @return this {@link  WDResponse} object
     */
    public WDResponse putAll(JSONObject json){
        try{
            Iterator<String> keys = json.keys();
            while(keys.hasNext()){
                String key = keys.next();
                // Keys already present are overwritten; a failure on one key stops the copy and
                // leaves the keys copied so far in place.
                this.put(key,json.get(key));
            }
        }catch(Exception e){}
        return this;
    }

    public WDResponse putAll(HashMap<String,Object> map){
        try{
            // A null value is passed straight to put, which removes that key rather than storing
            // it.
            for(String key:map.keySet()){
                this.put(key,map.get(key));
            }
        }catch(Exception e){

        }
        return this;
    }

    /**
     * Sets the status of the {@code WDResponse} to success and sets the message to response
     *
     * @param errorMessage Message which is to be stored in the response
     * @return {@link  WDResponse} object containing the sent messages
     */
    public WDResponse success(Object... errorMessage){
        status = STATUS_SUCCESS;
        return setStatus(errorMessage);
    }

    /**
     * Sets the status of the {@code WDResponse} to failed and sets the message to response
     *
     * @param errorMessage Message which is to be stored in the response
     * @return {@link  WDResponse} object containing the sent messages
     */
    public WDResponse failed(Object... errorMessage){
        status = STATUS_FAILED;
        return setStatus(errorMessage);
    }

    public WDResponse warning(Object... message) {
        status = STATUS_WARNING;
        return setStatus(message);
    }

    /**
     * Sets the status message to the response
     *
     * @param statusMessages Message to be stored in the response
     * @return {@link  WDResponse} object containing the sent messages
     */
    private WDResponse setStatus(Object... statusMessages){
        try{
            // Calling with no arguments clears any message set by an earlier call, so the last
            // status call decides the message.
            if(statusMessages.length > 0){
                statusMessage = statusMessages;
            }else {
                statusMessage = null;
            }
        }catch(Exception e){
        }

        return this;
    }

    /**
     * It adds the status and message into the response and writes the response to the client
     * <p>The response is sent to the browser in JSONformat
     *
     * @param response ServletResponse which is used to write response data
     * @param errorMessage is message which should be filled into the response
     */
    public void writeResponse(HttpServletResponse response, Object... errorMessage){
        try{
            response.setContentType("application/json;charset=utf-8");
            // The status is written into this object itself, so calling writeResponse twice keeps
            // the last status and message.
            this.put("status", status);
            // A message given here is used only when the status is not success and no message was
            // set by success, failed or warning, so an earlier message always wins.
            if(status != STATUS_SUCCESS && statusMessage == null && errorMessage.length > 0){
                statusMessage = errorMessage;
            }

            if (statusMessage != null){
                // The key is added only when a message exists, so a call to success() with no
                // arguments writes just the status.
                this.put("statusMessage", new JSONArray(Arrays.asList(statusMessage)));
            }
            // The body is written through the response writer after the content type is set,
            // because the charset must be set before getWriter is first called.
            response.getWriter().print(this.toString());

        } catch (JSONException ex) {

        } catch (Exception ex) {
            WDUtil.getLogger().logExceptionStackTrace(ex);
        }
    }

    /**
     * Get overall status of the operation
     *
     * @return Response overall status
     */
    public boolean isSuccessful(){
        return status == STATUS_SUCCESS;
    }

    /**
     * To get response message.
     *
     * @return statusMessage Returns response message.
     */
    public String getStatusMessage(){
        // Returns the text "null" when no message has been set.
        return Arrays.toString(statusMessage);
    }

    /**
     * The {@code DisabledInDemoException} Exception is thrown when an action cannot be proceed as it is not supported in demo mode.
     *
     * @see LicenseUtil#isDemo()
     */
    public static class DisabledInDemoException extends Exception {
        // Exception thrown if attempts to use a functionality which is not supported in demo mode.
    }
}
