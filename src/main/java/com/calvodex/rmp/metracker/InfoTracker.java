/*
 * Gathers environment facts about one domain and sends them as a single record to the
 * EnvironmentInfo form through METrack.updateRecord. The facts are the recycle bin state, domain
 * controller count, functional level, Exchange server versions, and the mailbox, archived mailbox
 * and database counts. All the work happens in run(), so the object can be handed to a thread or
 * executor. Any exception is only printed, and the record is then not sent.
 */
package com.calvodex.rmp.metracker;

import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.rmp.util.LdapUtil;
import com.me.tools.zcutil.METrack;

import java.util.Properties;

/**
 * Handles the exchange tracker information
 *
 */
public class InfoTracker implements Runnable {
    String domainName;

    public InfoTracker(String domainName) {
        this.domainName = domainName;
    }

    /**
     * The ordinal, not the name, is sent as RecordType, so ExchangeInfo goes out as "1";
     * reordering these constants changes the value sent.
     */
    public enum RecordType {
        ADObjectInfo,
        ExchangeInfo
    }

    public void run() {
        try {
            Properties meTrackerProperties = new Properties();
            Properties domainProp = ADSDomainHandler.getDomainCredentialValues(domainName);
            meTrackerProperties.put("RecordType", Integer.toString(RecordType.ExchangeInfo.ordinal()));
            meTrackerProperties.put("DomainName", "");
            meTrackerProperties.put("IsRecycleBinEnabled", LdapUtil.isRecycleBinEnabled(domainName) ? "true" : "false");
            meTrackerProperties.put("DCCount", String.valueOf(ADSDomainHandler.getDCList(domainName).size()));
            // Properties rejects null values, so a missing functional level throws here and the
            // record is skipped.
            meTrackerProperties.put("DomainFunctionalLevel", domainProp.get("DOMAIN_FUNCTIONAL_LEVEL"));
            String exchangeVersion = LdapUtil.GetExchangeServerVersions(domainName);
            // A null version list is sent as "noExchange".
            meTrackerProperties.put("ExchangeServerVersions", exchangeVersion == null ? "noExchange" : exchangeVersion);
            meTrackerProperties.put("MailBoxCount", String.valueOf(LdapUtil.GetMailboxCount(domainName)));
            meTrackerProperties.put("ArchivedMailboxCount", String.valueOf(LdapUtil.GetArchivedMailboxCount(domainName)));
            meTrackerProperties.put("ExchangeDatabaseCount", String.valueOf(LdapUtil.GetExchangeDBCount(domainName)));
            METrack.updateRecord(meTrackerProperties, MeTrackFormName.environmentInfo, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
