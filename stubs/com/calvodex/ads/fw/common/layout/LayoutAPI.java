/* Stand-in for the maker's product framework's dashboard layout API: serves the components of a tab of the signed-in
 * user's layout. Each container of the tab (ADSTabVsContainer, by PRIORITY_ID) is drawn by the data provider of its
 * component's module (ADSContainerVsComponent, ADSModuleVsComponent, ADSLayoutModules.DATA_PROVIDER_CLASS), a
 * ComponentDataProvider of the product. A request facade (getInstance(), methods taking request and response) served
 * through RequestFacadeDispatcher. */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class LayoutAPI {

	private static final LayoutAPI INSTANCE = new LayoutAPI();
	private static final String CONTAINERS = "SELECT t.LAYOUT_ID, c.CONTAINER_ID, c.CONTAINER_NAME, c.WIDTH, m.DATA_PROVIDER_CLASS"
			+ " FROM ADSLayoutTabs t JOIN ADSLayout l ON l.LAYOUT_ID = t.LAYOUT_ID JOIN ADSTabVsContainer tc ON tc.TAB_ID = t.TAB_ID"
			+ " JOIN ADSLayoutContainers c ON c.CONTAINER_ID = tc.CONTAINER_ID JOIN ADSContainerVsComponent cc ON cc.CONTAINER_ID = c.CONTAINER_ID"
			+ " JOIN ADSModuleVsComponent mc ON mc.COMPONENT_ID = cc.COMPONENT_ID JOIN ADSLayoutModules m ON m.MODULE_ID = mc.MODULE_ID"
			+ " WHERE t.TAB_ID = ? AND l.USER_ID = ? ORDER BY tc.PRIORITY_ID";

	public static LayoutAPI getInstance() {
		return INSTANCE;
	}

	/**
	 * The tab tabId of the user's layout: each container (CONTAINER_ID, CONTAINER_NAME, WIDTH) with the DATA_MODEL its
	 * provider gives for the request's parameters (domainName ...), LAYOUT_ID, tabId and containerId. A tab of another
	 * user's layout has no containers.
	 */
	public void getComponentsData(HttpServletRequest request, HttpServletResponse response) throws IOException, SQLException {
		Long userId = (Long) CommonUtil.getUserDetails((Long) request.getSession().getAttribute("LOGIN_ID")).get("USER_ID");
		long tabId = Long.parseLong(request.getParameter("tabId"));
		JSONArray components = new JSONArray();
		try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement select = connection.prepareStatement(CONTAINERS)) {
			select.setLong(1, tabId);
			select.setLong(2, userId);
			try (ResultSet rs = select.executeQuery()) {
				while (rs.next()) {
					JSONObject params = new JSONObject();
					request.getParameterMap().forEach((name, values) -> params.put(name, values[0]));
					params.put("LAYOUT_ID", rs.getLong(1)).put("tabId", tabId).put("containerId", rs.getLong(2));
					ComponentDataProvider provider = (ComponentDataProvider) CommonUtil.createClassInstance(rs.getString(5));
					components.put(new JSONObject().put("CONTAINER_ID", rs.getLong(2)).put("CONTAINER_NAME", rs.getString(3)).put("WIDTH", rs.getLong(4))
							.put("DATA_MODEL", provider.getDataModel(request, params)));
				}
			}
		}
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().print(components);
	}
}
