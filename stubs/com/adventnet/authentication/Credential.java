/* Stand-in for the maker's authentication class com.adventnet.authentication.Credential: who the logged-in
 * user of the current request or thread is (login name and id, user id, domain, client host). */
package com.adventnet.authentication;

public class Credential {

	private final String loginName;
	private final String domainName;
	private final String hostName;
	private final Long loginId;
	private final Long userId;

	public Credential(String loginName, String domainName, String hostName, Long loginId, Long userId) {
		this.loginName = loginName;
		this.domainName = domainName;
		this.hostName = hostName;
		this.loginId = loginId;
		this.userId = userId;
	}

	public String getLoginName() {
		return loginName;
	}

	public String getDomainName() {
		return domainName;
	}

	public String getHostName() {
		return hostName;
	}

	public Long getLoginId() {
		return loginId;
	}

	public Long getUserId() {
		return userId;
	}
}
