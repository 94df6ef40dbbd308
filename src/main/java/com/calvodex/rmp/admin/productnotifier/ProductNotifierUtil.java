package com.calvodex.rmp.admin.productnotifier;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

/**
 * Checks behind the product's notifications.
 */
public class ProductNotifierUtil
{
    /**
     * False while the Azure AD application of a configured tenant waits for the consent to its
     * updated permissions (AZURE_AD_APP_STATUS UPDATE_CONSENT); true otherwise, and when it
     * cannot be read.
     */
    public static boolean isApplicationPermissionUpdated()
    {
        try
        {
            // Deleted tenant configurations are left out, so a removed tenant still awaiting
            // consent does not count.
            Criteria criteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_DELETED"), false, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPO365AccountConfiguration", "AZURE_AD_APP_STATUS"), "UPDATE_CONSENT", QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get("RMPO365AccountConfiguration", criteria);
            // A single tenant awaiting consent is enough to make this false.
            return dataObject.isEmpty();
        }
        catch (Exception e)
        {
            LogWriter.general.severe("ProductNotifierUtil.isApplicationPermissionUpdated: " + LogWriter.getStackTrace(e));
        }
        // Reached only after a read error, which reports the permissions as updated rather than
        // awaiting consent.
        return true;
    }
}
