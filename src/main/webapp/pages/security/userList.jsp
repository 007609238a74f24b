<%@ page contentType="text/html; charset=UTF-8" %><%@ page import="java.util.List,com.renletro.foundation.dbutil.QueryRunner,com.renletro.service.security.entity.SysPUser" %><%
	List<SysPUser> users = QueryRunner.queryBeanList("SELECT ID, NAME, ACCOUNT, TYPE_ID, SUPER_ADMIN FROM SYS_P_USER ORDER BY ID", SysPUser.class);
%>
<html><head><meta charset="UTF-8"><title>用户管理</title></head>
<body><h3>用户管理</h3>
<table border="1"><tr><th>ID</th><th>账号</th><th>姓名</th><th>类型</th><th>超级管理员</th></tr>
<% for (SysPUser u : users) { %>
<tr><td><%=u.getId()%></td><td><%=u.getAccount()%></td><td><%=u.getName()%></td><td><%=u.getType_id()%></td><td><%=u.isSuperAdmin() ? "是" : "否"%></td></tr>
<% } %>
</table></body></html>
