/* Stand-in for the maker's request security class com.adventnet.iam.security.FixedWindowAccessInfoLock: how
 * long a URL stays locked after its request limit in a fixed time window was exceeded. */
package com.adventnet.iam.security;

public class FixedWindowAccessInfoLock {

	private final long lockPeriodInMillis;

	public FixedWindowAccessInfoLock(long lockPeriodInMillis) {
		this.lockPeriodInMillis = lockPeriodInMillis;
	}

	public long getLockPeriodInMillis() {
		return lockPeriodInMillis;
	}
}
