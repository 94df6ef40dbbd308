/*
 * Lists the logins delegated a given role by reading both the ADS and the O365 technician
 * delegation tables, optionally filtered by a name fragment. It returns the logins as display
 * names in a JSON array. A failure while querying is logged and gives an empty array.
 */
package com.calvodex.rmp.delegation;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;

import java.sql.Connection;
import java.util.HashSet;

import org.json.JSONArray;

public class RoleHandler {

    public static JSONArray getAssociatedUsers(Long roleId, String name) {
        DataSet dataSet = null;
        Connection connection = null;
        JSONArray userNames = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
            // EQUAL is used here for an ID match in either table, so a login delegated
            // through only one table is still found.
            Criteria criteria = new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL);
            criteria = criteria.or(new Criteria(Column.getColumn("RMPO365TechDelegatedRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL));
            // The name filter is added only for a non-null, non-empty name; otherwise every login
            // matching the role is returned.
            if(name!=null && !name.equals("")){
                criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "NAME"),name,QueryConstants.CONTAINS,false));
            }
            query.addJoin(new Join("AaaLogin", "ADSTechnicianDelegatedRoles", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("AaaLogin", "RMPO365TechDelegatedRoles", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            query.setCriteria(criteria);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            // A set is used because one login can appear on several joined rows. It also removes
            // duplicate formatted names, and its iteration order, not the query's, sets the order
            // of the array.
            HashSet<String> users = new HashSet<>();
            while (dataSet.next()) {
                String domain = dataSet.getAsString("DOMAINNAME");
                // Names in the one fixed domain compared here, or names already containing "@",
                // stay bare. All others get a domain prefix, so domain CORP and name admin give
                // CORP\admin.
                if(domain.equals("RecoveryManager Plus Authentication") || dataSet.getAsString("NAME").contains("@"))
                    users.add(dataSet.getAsString("NAME"));
                else
                    users.add(domain+"\\"+dataSet.getAsString("NAME"));
            }
            // The array is filled only after the loop finishes, so an exception while reading rows
            // leaves it empty.
            for (String user : users)
                userNames.put(user);
        }
        catch (Exception exception) {
            LogWriter.general.severe("Exception in RoleHandler.getAssociatedUsers: " + LogWriter.getStackTrace(exception));
        } finally {
            // Runs on every path, including when the query fails before dataSet is assigned.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return userNames;
    }
}
