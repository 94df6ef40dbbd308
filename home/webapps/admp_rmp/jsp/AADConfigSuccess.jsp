<%-- The page the Azure AD admin-consent flow ends on (/AADConfigSuccess.do): the flow's state and status, as
     TenantConfiguration keeps them in the session under the state parameter --%>
<%@ page contentType="application/json; charset=UTF-8" %><%= session.getAttribute(request.getParameter("state")) %>
