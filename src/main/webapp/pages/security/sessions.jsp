<%@ page contentType="text/html; charset=UTF-8" %><%@ page import="java.util.Map,com.renletro.service.security.SessionListener" %>
<html><head><meta charset="UTF-8"><title>在线用户</title></head>
<body><h3>在线用户</h3>
<table border="1"><tr><th>会话</th><th>用户ID</th><th>账号</th></tr>
<% for (Map.Entry<String, Map<String, String>> e : SessionListener.getSessionMap().entrySet()) { %>
<tr><td><%=e.getKey()%></td><td><%=e.getValue().get("userId")%></td><td><%=e.getValue().get("account")%></td></tr>
<% } %>
</table></body></html>
