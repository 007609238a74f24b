<%@ page contentType="text/html; charset=UTF-8" %><% Throwable e = (Throwable) request.getAttribute("javax.servlet.jsp.jspException"); response.setStatus(403); %>
<html><head><meta charset="UTF-8"><title>403</title></head>
<body><h3>403 没有访问权限</h3><p><%= e == null ? "" : e.getMessage() %></p><p><a href="<%=request.getContextPath()%>/">返回</a></p></body></html>
