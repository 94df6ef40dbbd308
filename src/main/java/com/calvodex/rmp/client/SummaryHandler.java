/*
 * Builds the JSON payloads for the dashboard's object-tracking and virtual-environment panels.
 * getADObjectInfo branches on whether an AD backup has run. If one has, it reuses
 * generateObjectInfoData for the rendered component and also flattens the same info-box counts
 * into a per-type map with totals. If none has, it returns raw object counts plus the domain's
 * authentication flag. Both object methods read one info-box array: slot 0 holds the backup count,
 * slot 1 the next backup time and slot 4 a JSON text of per-type tracked counts. Each builder
 * catches its own exceptions and returns whatever it had filled in.
 */
package com.calvodex.rmp.client;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.JsMessage;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.dashboard.DashboardGet;
import com.calvodex.rmp.dashboard.DashboardUtil;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.scheduler.BackupScheduler;
import com.calvodex.rmp.util.ADObjectsUtil;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.virtual.configuration.VirtualConfigurationServerUtil;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SummaryHandler
{
   public static JSONObject getADObjectInfo(long domainId)throws NoSuchFieldException,JSONException
   {
      // Called outside the try, so an exception here reaches the caller instead of producing a
      // partial result.
      boolean isBackupInitiated=DashboardUtil.isADBackupInitiated(domainId);
      JSONObject data = new JSONObject();
      JSONObject objInfo = new JSONObject();
      try
      {
         // Stays null unless the info box supplies it; a null value later triggers computing the
         // time from the backup scheduler.
         String nextScheduledBackup = null;
         if(isBackupInitiated)
         {
            //Create dashboard data from backup summary result
            data=generateObjectInfoData(domainId);
            JSONArray infoBox = DashboardUtil.getInfoBoxObject(domainId);
            int backupCount = 0;
            Object objectsCount = new Object();
            Object json = null;
            JSONArray objArray = new JSONArray();
            if(infoBox.length() > 0)
            {
               objectsCount = infoBox.get(4);
               backupCount=infoBox.getInt(0);
               nextScheduledBackup=infoBox.getString(1);

              // Slot 4 is stored as JSON text, so it is parsed here; the cast assumes the text is
              // an array.
              json = new JSONTokener(objectsCount.toString()).nextValue();
              objArray = (JSONArray)json;
            }
            Integer trackingCount = 0;
            JSONArray boxes = new JSONArray();
            // Nine slots are scanned, i from 0 to 8. org.json's isNull is true for an index past
            // the array's end, so a short or empty array leaves that slot at type i+1 with a count
            // of 0; for example, slot 3 becomes type 4 with 0 tracked. Types 0, 9 and 10 are
            // skipped only when they are read from an entry.
            for(int i=0;i<=8;i++)
            {
               int objectType = i+1;
               int countTracked = 0;
               if((objArray.length() > 0) &&(!objArray.isNull(i)) ) {
                  objectType = ((JSONObject)objArray.get(i)).getInt("OBJECT_TYPE");

                  if (objectType == 0 || objectType == 9 || objectType == 10)
                  {
                     continue;
                  }

                  countTracked = ((JSONObject)objArray.get(i)).getInt("COUNT_TRACKED");
               }

               trackingCount += countTracked;
               // Keys are the names from ObjectType, so two slots with the same type keep only the
               // later count, while both still add to trackingCount.
               objInfo.put(ObjectType.getObjectName(objectType), countTracked);
            }

            // Runs once the per-type counts are in place; the three summary keys are added after
            // it.
            DashboardUtil.updatefullandIBcount(objInfo, domainId);

            objInfo.put("backupCount", backupCount);
            objInfo.put("nextScheduledBackup", nextScheduledBackup);
            objInfo.put("trackingCount", trackingCount);
         }
         else
         {
            // No backup has run yet, so raw counts are returned without the per-type flattening,
            // and objInfo gets only the next backup time below.
            JSONArray objectInfo = (JSONArray)ADObjectsUtil.getObjectsCount(domainId);
            objectInfo = DashboardGet.checkForObjectCountStatus(objectInfo, domainId);

            Properties domainProp = RMPDomainHandler.getDomainDetailsById(domainId);
            // A missing property parses as false.
            boolean isAuthRequired = Boolean.parseBoolean(domainProp.getProperty("IS_AUTHENTICATION_REQUIRED"));
            data.put("domainId", domainId);
            data.put("objectInfo", objectInfo);
            data.put("isAuthRequired", isAuthRequired);
         }

         // Reached when no backup has run or the info box was empty; the scheduler's time in
         // milliseconds is turned into a UTC date string.
         if(nextScheduledBackup == null)
         {
            Date nextScheduleDate = new Date(BackupScheduler.nextBackupSchedule(domainId));
            nextScheduledBackup = DateUtil.getUtcDate(Timestamp.valueOf(DateUtil.DateToTimestamp(nextScheduleDate)));
            objInfo.put("nextScheduledBackup", nextScheduledBackup);
         }

         data.put("isBackupInitiated", isBackupInitiated);
		   data.put("OLDEST_BACKUP_ID", BackupUtil.getInitBackupId(domainId));
         data.put("objInfo", objInfo);
      }
      catch(Exception e)
      {
         // The error is printed and swallowed, so the caller gets whatever keys were set before
         // the failure, possibly just an empty object.
         e.printStackTrace();
      }
      return data;
   }

   /**
    * Builds the rmp-dashboard-objinfo component from three parts. A main section holds the total
    * tracked count, two sub-contexts cover backups available and the next scheduled backup, and
    * section groups hold the per-type boxes. Labels come from the JS message bundle for the
    * default locale.
    */
   public static JSONObject generateObjectInfoData(long domainId)
   {
     JSONObject  componentDetails = new JSONObject();
       JSONObject compData = new JSONObject();
       JSONObject mainSection = new JSONObject();
       JSONObject subContext1 = new JSONObject();
       JSONObject subContext2 = new JSONObject();
       JSONObject boxData = null;
       JSONArray sectionGroups = new JSONArray();
       JSONArray boxes = null;
       JsMessage resourceBundle = null;
       // Fetched outside the try, so a failure here propagates to the caller.
       JSONArray infoBox = DashboardUtil.getInfoBoxObject(domainId);
       try
           {
               resourceBundle = ResourceBundleMgr.getInstance().getJsMessageBundle(I18NUtil.getDefaultLocale());
               int backupCount = 0;
               // Unlike getADObjectInfo, an empty info box leaves this as an empty string rather
               // than null.
               String nextScheduledBackup = "";
               Object objectsCount = new Object();
               Object json = null;
               JSONArray objectDetails = new JSONArray();
               if(infoBox.length() > 0)
               {
                   objectsCount = infoBox.get(4);
                   backupCount=infoBox.getInt(0);
                   nextScheduledBackup=infoBox.getString(1);

                 json = new JSONTokener(objectsCount.toString()).nextValue();
                 objectDetails = (JSONArray)json;
               }
               mainSection.put("icon", "icn-home-objtrack");
               mainSection.put("name", resourceBundle.getString("rmp.dashboard.objects_tracking"));
               int trackingCount = 0;
               boxes= new JSONArray();
               for(int i=0;i<=8;i++)
               {
                   int objectType = i+1;
                   int countTracked = 0;
                   if((objectDetails.length() > 0) &&(!objectDetails.isNull(i)) )
                   {
                       objectType = ((JSONObject)objectDetails.get(i)).getInt("OBJECT_TYPE");

                       if (objectType == 0 || objectType == 9 || objectType == 10)
                       {
                          continue;
                       }
                       countTracked = ((JSONObject)objectDetails.get(i)).getInt("COUNT_TRACKED");
                   }

                   trackingCount +=countTracked;
                   boxData = new JSONObject();
                   boxData.put("icon",ObjectType.getObjectIcon(objectType));
                   // Only the user type's box carries a second figure, the enabled user count from
                   // licensing.
                   if(objectType == ObjectType.User.id)
                   {
                    boxData.put("subName", resourceBundle.getString("rmp.recovery.Enabled_User"));
                    boxData.put("subData",LicenseUtil.getEnabledUsersCount(domainId));
                   }
                    boxData.put("name",resourceBundle.getString(ObjectType.getObjectTypeName(objectType)));
                    boxData.put("data",countTracked);
                    boxes.put(boxData);
                    // A group is closed after each even type, so with types 1 to 8 the boxes pair
                    // up as 1-2, 3-4, 5-6 and 7-8.
                    if( objectType%2 == 0)
                    {
                        sectionGroups.put(new JSONObject().put("boxes",boxes));
                        boxes = new JSONArray();
                    }
               }
               mainSection.put("data", trackingCount);

               subContext1.put("name", resourceBundle.getString("rmp.dashboard.backups_available"));
               subContext1.put("data", backupCount);
               subContext1.put("performAction","navigateToBackupSummary");

               subContext2.put("name", resourceBundle.getString("rmp.dashboard.Next_scheduled_backup"));
               subContext2.put("data", nextScheduledBackup);
               subContext2.put("performAction","navigateToBackupSettings");

               compData.put("mainSection", mainSection);
               compData.put("subContext1", subContext1);
               compData.put("subContext2", subContext2);
               compData.put("sectionGroups",sectionGroups);

               componentDetails.put("NAME", "rmp-dashboard-objinfo");
               componentDetails.put("DATA", compData);

           }
           catch (Exception ex)
           {
               // The error is logged at SEVERE as well as printed; the returned object may then
               // lack NAME and DATA.
               ex.printStackTrace();
               LogWriter.general.log(Level.SEVERE,"client.dashboard.generateObjectInfoData",ex);

           }

          return componentDetails;
   }

   /**
    * Builds the virtual-environment panel in the same component shape. Its boxes are copied from
    * DashboardUtil data and its server counts come from the virtual configuration utility. Its
    * labels are passed as message keys and are not looked up here.
    */
   public static JSONObject generateVirtualEnvironmentInfoData()
   {
     JSONObject  componentDetails = new JSONObject();
       JSONObject compData = new JSONObject();
       JSONObject mainSection = new JSONObject();
       JSONObject subContext1 = new JSONObject();
       JSONObject subContext2 = new JSONObject();
       JSONObject boxData = null;
       JSONArray sectionGroups = new JSONArray();
       JSONArray boxes = null;

       try
           {
               mainSection.put("icon", "icn-server-configured");
               mainSection.put("name", "rmp.dashboard.virtual.servers_configured");

               boxes= new JSONArray();

               JSONArray boxDataFiller = DashboardUtil.getVirtualEnvironmentData();

               // Each box copies four fields as strings; a missing field makes get throw, which
               // ends the whole build.
               for(int i =0; i<boxDataFiller.length(); i++){
                   boxData = new JSONObject();
                   boxData.put("icon",boxDataFiller.getJSONObject(i).get("icon").toString());
                   boxData.put("name",boxDataFiller.getJSONObject(i).get("name").toString());
                   boxData.put("data",boxDataFiller.getJSONObject(i).get("data").toString());
                   boxData.put("performAction",boxDataFiller.getJSONObject(i).get("performAction").toString());
                   boxes.put(boxData);

                   // Boxes are grouped in threes, so a group closes at i = 2, 5, 8 and so on.
                   if( (i+1)%3 == 0)
                   {
                       sectionGroups.put(new JSONObject().put("boxes",boxes));
                       boxes = new JSONArray();
                   }
               }


               JSONObject serverAndVmDetails = VirtualConfigurationServerUtil.getDashboardData();

               // getDashboardData must return servercount, outofsync and a hosts object with
               // configured; any missing key throws into the catch below.
               mainSection.put("data", serverAndVmDetails.get("servercount").toString());
               mainSection.put("performAction", "viewServers");

               subContext1.put("name", "rmp.dashboard.virtual.out_of_sync");
               subContext1.put("data", serverAndVmDetails.get("outofsync").toString());


               compData.put("mainSection", mainSection);
               compData.put("subContext1", subContext1);
               compData.put("sectionGroups",sectionGroups);

               componentDetails.put("NAME", "rmp-dashboard-objinfo");
               componentDetails.put("DATA", compData);

               // configured is read as text and parsed, so a value of "2" sets the flag true and
               // "0" sets it false.
               if(Integer.parseInt(serverAndVmDetails.getJSONObject("hosts").get("configured").toString()) > 0){
                   componentDetails.put("isEnvironmentConfigured", true);
               }
               else{
                   componentDetails.put("isEnvironmentConfigured", false);
               }

           }
           catch (Exception ex)
           {
               // On failure the isEnvironmentConfigured key may be absent from the result, so
               // callers cannot assume it is set.
               ex.printStackTrace();

           }

          return componentDetails;
   }
}
