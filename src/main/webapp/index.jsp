<%@ page contentType="text/html; charset=UTF-8" %><%@ page import="java.util.List,com.renletro.framework.core.LoginUser,com.renletro.framework.core.LoginUserSession,com.renletro.service.security.FunctionHelper,com.renletro.service.security.MenuHelper,com.renletro.service.security.entity.SysPFunction,com.renletro.service.security.entity.SysPMenu" %><%!
	// the user's menus under parentId, as nested lists; a function's menu links to the function's URI
	void menus(StringBuilder out, String ctx, LoginUser u, Long parentId) throws Exception {
		List<SysPMenu> list = MenuHelper.getUserMenus(u.getId(), u.isSuperAdmin(), parentId);
		if (list == null || list.isEmpty()) return;
		out.append("<ul>");
		for (SysPMenu m : list) {
			SysPFunction f = m.getFunction_id() == null ? null : FunctionHelper.getFunction(m.getFunction_id());
			out.append("<li>").append(f == null ? m.getName() : "<a href=\"" + ctx + "/" + f.getCode() + "\">" + m.getName() + "</a>");
			menus(out, ctx, u, m.getId());
			out.append("</li>");
		}
		out.append("</ul>");
	}
%><% LoginUser user = LoginUserSession.getLoginUserInfo(); %>
<html><head><meta charset="UTF-8"><title>RDCP</title></head>
<body><h3>RDCP</h3>
<% if (user != null) { StringBuilder m = new StringBuilder(); menus(m, request.getContextPath(), user, 0L); %>
<p><%=user.getName()%> (<%=user.getAccount()%>) <a href="#" onclick="fetch('<%=request.getContextPath()%>/_userLog.action?method=logout').then(function(){location.reload();});return false;">注销</a></p>
<div id="menu"><%=m%></div>
<% } %>
</body></html>
