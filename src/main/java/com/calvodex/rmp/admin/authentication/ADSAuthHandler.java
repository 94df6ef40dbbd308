/*
 * Returns the action rows that a set of roles allow, by joining the actions table to its role
 * links and filtering on role id.
 */
package com.calvodex.rmp.admin.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;

/**
 * What a technician's roles allow.
 */
public class ADSAuthHandler {

	/** The actions (adsactions rows) that any of the roles allows (ADSRoleVsActions). */
	public static DataObject getAuthorizedActionsDO(ArrayList<Long> roleIds) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("adsactions"));
		// The inner join keeps only actions that are linked to some role.
		query.addJoin(new Join("adsactions", "ADSRoleVsActions", new String[] {"ACTION_ID"}, new String[] {"ACTION_ID"}, Join.INNER_JOIN));
		// Only action columns are selected, so the result holds adsactions rows.
		query.addSelectColumn(Column.getColumn("adsactions", "*"));
		// A null list is treated as an empty one.
		query.setCriteria(new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), (roleIds == null ? new ArrayList<Long>() : roleIds).toArray(), QueryConstants.IN));
		return CommonUtil.getPersistence().get(query);
	}
}
