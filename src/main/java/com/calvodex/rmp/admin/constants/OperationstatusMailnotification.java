package com.calvodex.rmp.admin.constants;

/**
 * The outcome of an operation that picks the template of its notification mail.
 */
public enum OperationstatusMailnotification {
	/**
	 * Reordering these constants changes their ordinal() values, which anything comparing ordinals
	 * depends on.
	 */
	Success, Failure, Interrupted, PartiallyCompleted
}
