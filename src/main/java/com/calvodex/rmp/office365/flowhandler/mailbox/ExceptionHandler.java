/*
 * Sorts a failure message into one of the error codes by case-insensitive substring checks and
 * picks the message to show. The checks run in a fixed order and the first match wins.
 * Repository-side errors get a generic message, while others keep the original text.
 */
package com.calvodex.rmp.office365.flowhandler.mailbox;

import com.calvodex.rmp.common.LogWriter;

import org.apache.commons.lang3.StringUtils;

public class ExceptionHandler {
	public static final int UNKNOWN_ERROR = -1;
	public static final int READ_ONLY_ALLOW_DELETE = 0;
	public static final int REMOTE_NAME_NOT_RESOLVED = 1;
	public static final int ES_ERROR = 2;
	public static final int UNAVAILABLE_SHARDS_EX = 3;
	public int exception = -1;
	private String errorMsg = "";
	
	public ExceptionHandler(String failureMessage) {
		this(failureMessage, 0L);
	}
	
	/**
	 * With itemsCount above zero the partial-failure text is used: "ES Failure: timeout" with 3
	 * items gives ES_ERROR and the some-items message, while the one-argument form passes 0 and
	 * gets the whole-dump message. A null message matches no check in StringUtils and gives
	 * UNKNOWN_ERROR with a null errorMsg.
	 */
	public ExceptionHandler(String failureMessage, Long itemsCount) {
		LogWriter.office365.info("API called: ExceptionHandler - "+ failureMessage);
		if(StringUtils.containsIgnoreCase(failureMessage, "index read-only / allow delete (api)")) {
			this.exception = READ_ONLY_ALLOW_DELETE;
			errorMsg = ((itemsCount > 0)?" Failed to dump backup data of some items to repository.":"Failed to dump backup data into repository.");						
		} else if (StringUtils.containsIgnoreCase(failureMessage, "type=unavailable_shards_exception")) {
			this.exception = UNAVAILABLE_SHARDS_EX;
			errorMsg = ((itemsCount > 0)?" Failed to dump backup data of some items to repository.":"Failed to dump backup data into repository.");						
		} else if(StringUtils.containsIgnoreCase(failureMessage,"ES Failure: ")){
			this.exception = ES_ERROR;
			errorMsg = ((itemsCount > 0)?" Failed to dump backup data of some items to repository.":"Failed to dump backup data into repository.");
		}else if(StringUtils.containsIgnoreCase(failureMessage, "The remote name could not be resolved: 'outlook.office365.com'")){
			this.exception = REMOTE_NAME_NOT_RESOLVED;
			errorMsg = failureMessage;
		}else {
			this.exception = UNKNOWN_ERROR;
			errorMsg = failureMessage;
		}
	}
	public int getException() {
    	return exception;
    }
	
	public String getErrorMessage() {
    	return errorMsg;
    }
	
	/**
	 * True for the three repository-side codes; REMOTE_NAME_NOT_RESOLVED and UNKNOWN_ERROR give
	 * false.
	 */
	public boolean isESFailure() {
		return exception == READ_ONLY_ALLOW_DELETE || exception == UNAVAILABLE_SHARDS_EX || exception == ES_ERROR;
	}
}
