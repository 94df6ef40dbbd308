/*
 * Serves the backup screen's JSON calls. Each request carries its parameters as a JSON string in
 * the req parameter, and the path info selects the action. doGet reads settings, repositories, DC
 * lists, backup summaries and recovery-media state. doPost syncs DCs, saves settings under
 * subscription and per-domain limits, starts backups, enables or deletes DCs and builds recovery
 * media. Both methods refuse a request naming a dcId the user is not authorised for, and any
 * exception is only printed, which leaves the response without a body.
 */
package com.calvodex.rmp.domaincontroller;

import com.calvodex.rmp.licensing.FunctionalityModel;
import com.calvodex.rmp.licensing.SubscriptionModel;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.technician.RMPTechnicianHandler;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class DCBackupServlet extends HttpServlet {

    /**
     * A missing or malformed req parameter makes the JSONObject constructor throw, and the catch
     * ends the request. A path that matches no branch prints an empty object.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            JSONObject reqParams = new JSONObject(request.getParameter("req"));
            JSONObject respObj   = new JSONObject();

            response.setContentType("application/json;charset=utf-8");

            // Runs only when dcId is present; routes keyed only by domainId skip this check.
            if(reqParams.has("dcId") && !RMPTechnicianHandler.isUserAuthorisedForDC(reqParams.getLong("dcId"), request)) {

                respObj.put("errorMsg", "rmp.common.noAuthorization");
                response.getWriter().print(respObj);
                return;

            }

            if (request.getPathInfo().equals("/getBackupSettings")) {

                JSONArray configs = DCBackupConfiguration.getDCBackupSettingsForEnabledDomains(request);
                respObj.put("data", configs);

            } else if(request.getPathInfo().equals("/getAllRepositories")) {

                JSONObject repoObj = new JSONObject();
                repoObj.put("pageNo", 1);
                repoObj.put("tableLimit", -1);
                repoObj.put("repositoryType", RepositoryConstants.RepositoryTypes.SHARED.repositoryType);
                repoObj.put("backupRepositories", false);
                repoObj.put("otherRepositories", true);
                respObj = RepositoryUtil.getAllRepositories(repoObj);

            } else if(request.getPathInfo().equals("/getUnconfiguredDCs")) {

                long domainId = reqParams.getLong("domainId");

                Properties domainDetails = RMPDomainHandler.getDomainDetailsById(domainId);

                // Credentials count as updated unless the stored distinguished name is the literal
                // ****.
                boolean isCredentialsUpdated = !domainDetails.getProperty("USER_DISTINGUISHED_NAME").equals("****");

                respObj.put("isCredentialsUpdated", isCredentialsUpdated);
                respObj.put("dcList", DCUtil.getUnconfiguredDCs(domainId));

            } else if(request.getPathInfo().equals("/getDomainVsDCDetails")) {

                boolean includeDisabledDCs = false;
                // Disabled DCs are left out unless the request asks for them.
                if(reqParams.has("includeDisabledDCs")) {
                    includeDisabledDCs = reqParams.getBoolean("includeDisabledDCs");
                }
                respObj.put("data", DCUtil.getDomainVsDcDetails(request, includeDisabledDCs));
                
            } else if(request.getPathInfo().equals("/backupSummary/tiles")) {

            	long domainId = reqParams.getLong("domainId");
                // Adds the domain's failed-backup count to the totals object before it is
                // returned.
                respObj = DCBackupInfo.getTotalBackupDetailsByDomain(domainId);
                respObj.put("failedBackupsCount",
							DCBackupInfo.getTotalFailedBackupDetailsByDomain(domainId).getLong("failedBackupCount"));
            } else if(request.getPathInfo().equals("/backupSummary/table")) {

                int pageNo = reqParams.getInt("pageNo");
                int pageSize = reqParams.getInt("tableLimit");
            	long domainId = reqParams.getLong("domainId");
				boolean isAscending = reqParams.getBoolean("isAscending");
                respObj = DCBackupInfo.getBackupDetailsByDomain(domainId, pageNo, pageSize);
                
            } else if(request.getPathInfo().equals("/backupDetails")) {

                int pageNo = reqParams.getInt("pageNo");
                int pageSize = reqParams.getInt("tableLimit");
            	long dcId = reqParams.getLong("dcId");
                respObj = DCBackupInfo.getBackupDetailsByDC(dcId, pageNo, pageSize);
                // The scheduler returns -1 when the DC has no schedules, and that value is
                // formatted as given.
                respObj.put("nextBackupSchedule", DateTimeUtil.formatDate(DCBackupScheduler.getNextBackupSchedule(dcId)));
                
            } else if(request.getPathInfo().equals("/getRecoveryMediaDetails")) {

                respObj = BMRISOUtil.checkForIso();

            }
            response.getWriter().print(respObj);
        } catch(Exception ex) {
        	ex.printStackTrace();
        }
    }
	/**
	 * Uses the same parsing, authorisation check and path dispatch as doGet, but for actions that
	 * change state.
	 */
	@Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            JSONObject reqParams = new JSONObject(request.getParameter("req"));
            JSONObject respObj   = new JSONObject();

            response.setContentType("application/json;charset=utf-8");

            if(reqParams.has("dcId") && !RMPTechnicianHandler.isUserAuthorisedForDC(reqParams.getLong("dcId"), request)) {

                respObj.put("errorMsg", "rmp.common.noAuthorization");
                response.getWriter().print(respObj);
                return;

            }

        	if(request.getPathInfo().equals("/syncDCs")) {
        		Long domainId = reqParams.getLong("domainId");
				DCUtil.syncAndUpdateDomainControllers(RMPDomainHandler.getDomainDetailsById(domainId));
        	} else if(request.getPathInfo().equals("/saveBackupSettings")) {

        		// The domain is taken from the first DC in the list, so an empty list throws and
        		// nothing is printed.
        		JSONArray dcBackupSettingsList = reqParams.getJSONArray("dcSettings");

				boolean subscriptionFlag = SubscriptionModel.checkSubscription(FunctionalityModel.EditBackupSettings);

				//to find the number of DCs that are already enabled in this domain
				long domainId = DCUtil.getDCDetailsById(dcBackupSettingsList.getJSONObject(0).getLong("dcId")).getLong("domainId");

				//total number of configured DCs (including the number of enabled DCs)
				int configuredDCsCount = DCUtil.getDCsList(domainId, true, true, 1, -1).length();

				// Every DC in the batch must pass the authorisation check, or the whole save is
				// refused before anything is written. DCs whose status is -1 are counted as still
				// to be configured.
				int dcsToBeConfiguredCount = 0;
				for(int i=0; i<dcBackupSettingsList.length(); i++) {
					long dcId = dcBackupSettingsList.getJSONObject(i).getLong("dcId");
					if(!RMPTechnicianHandler.isUserAuthorisedForDC(dcId, request)) {
						respObj.put("errorMsg", "rmp.common.noAuthorization");
						response.getWriter().print(respObj);
						return;
					}
					if(DCUtil.getDCStatus(dcId) == -1) {
						dcsToBeConfiguredCount += 1;
					}
				}
				int alreadyEnabledDCsCount = DCUtil.getDCsList(domainId, true, false, -1, 1).length();

				//without a subscription, only one DC can be configured per domain
				if(!subscriptionFlag && (alreadyEnabledDCsCount > 0 || dcsToBeConfiguredCount > 1)) {
					respObj.put("status", -1);
					respObj.put("errorMsg", "rmp.bmr.licensing.cannot_configure_more_than_1dc_per_domain");
				} else if(dcsToBeConfiguredCount +  configuredDCsCount > DCUtil.getDomainMaxDCLimitForBackup()) {
					respObj.put("status", -1);
					respObj.put("errorMsg", "rmp.bmr.max_of_10dc_can_be_configured_per_domain");
				} else {
					// Settings are saved one at a time. A failure part way leaves the earlier ones
					// saved and prints no status.
					for(int i=0; i<dcBackupSettingsList.length(); i++) {
						DCBackupConfiguration.saveBackupSettings(dcBackupSettingsList.getJSONObject(i));
					}
					respObj.put("status", 0);
				}
        	} else if(request.getPathInfo().equals("/initiateBackup")) {

				Long dcId = reqParams.getLong("dcId");

				// Manual backups need the InstantBackup subscription. The status sent back is the
				// ordinal of the returned status enum.
				boolean subscriptionFlag = SubscriptionModel.checkSubscription(FunctionalityModel.InstantBackup);

				if(subscriptionFlag) {

					String loginName = (String) request.getSession().getAttribute("LOGIN_NAME");
					DCBackupInfo backupInfo = DCBackupHandler.initiateBackup(dcId, 0,
																			 loginName);

					respObj.put("statusMessage", backupInfo.statusMessage);
					respObj.put("status", backupInfo.status.ordinal());

				} else {
					respObj.put("statusMessage", "rmp.common.cannot_manually_trigger_backup");
					respObj.put("status", -1);
				}
			} else if(request.getPathInfo().equals("/enableDC")) {

				Long dcId = reqParams.getLong("dcId");
				boolean toSet = reqParams.getBoolean("toSet");

				// Uses the InstantBackup check as well. Without it, a DC can be enabled only when
				// no other DC in its domain is enabled, while disabling is always allowed.
				boolean subscriptionFlag = SubscriptionModel.checkSubscription(FunctionalityModel.InstantBackup);

				long domainId = DCUtil.getDCDetailsById(dcId).getLong("domainId");
				int alreadyEnabledDCs = DCUtil.getDCsList(domainId, true, false, -1, 1).length();

				if(!subscriptionFlag && toSet && alreadyEnabledDCs > 0) {
					respObj.put("errorMsg", "rmp.bmr.licensing.cannot_enable_more_than_1_dc_in_free_version");
					respObj.put("status", -1);
				} else {
					// 1 enables and 0 disables. Success is reported as status 1 here, unlike the 0
					// that other actions return.
					DCUtil.setDCStatus(dcId, toSet ? 1 : 0, true);
					respObj.put("status", 1);
				}

        	} else if(request.getPathInfo().equals("/deleteDC")) {

				Long dcId = reqParams.getLong("dcId");
				DCUtil.deleteDC(dcId);
				// Status 0 is sent whenever deleteDC returns without throwing.
				respObj.put("status", 0);

			} else if(request.getPathInfo().equals("/createRecoveryMedia")) {

                // The path, username and password arrive URL-encoded inside the JSON and are
                // decoded as UTF-8.
                String adkPath  = URLDecoder.decode(reqParams.getString("path"), "utf-8");
                JSONObject credentials = null;
                // Credentials are built only when both fields are present; otherwise
                // checkForWimFile receives null.
                if(reqParams.has("username") && reqParams.has("password")) {
                    String username = URLDecoder.decode(reqParams.getString("username"), "utf-8");
                    String password = URLDecoder.decode(reqParams.getString("password"), "utf-8");
                    credentials = new JSONObject();
                    credentials.put("user", username);
                    credentials.put("pwd",  password);
                }

                JSONObject wimResult = BMRISOUtil.checkForWimFile(adkPath, credentials);
                // errorCode stays -1 when the WIM file is missing; otherwise it takes the return
                // code of createISO.
                wimResult.put("errorCode", -1); //Setting the error code to -1 for default value

                if(wimResult.getBoolean("isExists")) {
                    int isoErrorCode = BMRISOUtil.createISO(adkPath);
                    wimResult.put("errorCode", isoErrorCode);
                }
                respObj = wimResult;

            }
            // Printed for every path, including the empty object for unknown ones.
            response.getWriter().print(respObj);
        } catch(Exception ex) {
        	ex.printStackTrace();
        }
	}

}
