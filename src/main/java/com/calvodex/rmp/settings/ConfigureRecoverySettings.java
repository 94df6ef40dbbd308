/*
 * Routes recovery-settings requests by path info to RecoverySettings. /UPDATE, by GET or POST,
 * updates the settings, while a GET to /GET_PASS reads domainId from the JSON "req" parameter and
 * requests that domain's default password. Other paths write nothing, and exceptions are only
 * printed.
 */
package com.calvodex.rmp.settings;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ConfigureRecoverySettings extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        try {
            // getPathInfo returns null when the request carries no extra path, and the resulting
            // exception is caught below.
            if (request.getPathInfo().equals("/UPDATE")) {
                RecoverySettings.updateRecoverySettings(request, response);
            } else if (request.getPathInfo().equals("/GET_PASS")) {
                JSONObject obj = new JSONObject(request.getParameter("req"));
                String domainId = obj.get("domainId").toString();
                RecoverySettings.getDefaultPassword(domainId, response);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        try {
            if (request.getPathInfo().equals("/UPDATE")) {
                RecoverySettings.updateRecoverySettings(request, response);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }
}
