package com.calvodex.rmp.ad.gpo.manager;

import com.calvodex.rmp.util.RMPDomainHandler;

import java.util.List;
import java.util.Properties;

/**
 * Where and as whom group policy operations of one domain run: the domain, the DC that holds its
 * SYSVOL copy, and the credentials stored for the domain.
 */
public class GpoProp {
	public Long domainId;
	public String domainName;
	public String dcName;
	public String userName;
	public String password;
	public Properties domainDetails;

	public GpoProp(Properties domainDetails) {
		this.domainDetails = domainDetails;
		this.domainName = domainDetails.getProperty("DOMAIN_NAME");
		String id = domainDetails.getProperty("DOMAIN_ID");
		// Without DOMAIN_ID in the details, the id is looked up by domain name. domainId stays
		// null when neither source has it.
		if (id == null && domainName != null) {
			Properties stored = RMPDomainHandler.getDomainDetailsByName(domainName);
			id = stored == null ? null : stored.getProperty("DOMAIN_ID");
		}
		this.domainId = id == null ? null : Long.valueOf(id);
		this.userName = domainDetails.getProperty("USER_NAME");
		this.password = domainDetails.getProperty("PASSWORD");
		Object dcList = domainDetails.get("DOMAIN_CONTROLLER_LIST");
		// The first listed DC is used. With no DC stored or found, the domain name itself stands
		// in for the DC.
		if (dcList instanceof List && !((List) dcList).isEmpty()) {
			this.dcName = ((List) dcList).get(0).toString();
		} else {
			List<String> dcs = RMPDomainHandler.getDCList(domainName);
			this.dcName = (dcs != null && !dcs.isEmpty()) ? dcs.get(0) : domainName;
		}
		// A DC given by its full DNS name is reduced to its host name; the sysvol paths add the
		// domain name themselves.
		if (dcName != null && domainName != null && dcName.toLowerCase().endsWith("." + domainName.toLowerCase())) {
			// For example, dc1.corp.example.com in domain corp.example.com becomes dc1.
			dcName = dcName.substring(0, dcName.length() - domainName.length() - 1);
		}
	}
}
