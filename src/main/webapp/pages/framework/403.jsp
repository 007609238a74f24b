<%@ page contentType="text/html; charset=UTF-8" %><% response.setStatus(403); %>
<html><head><meta charset="UTF-8"><title>403</title></head>
<body><h3>403 没有访问权限</h3><p>您没有访问该功能的权限。</p><p><a href="<%=request.getContextPath()%>/">返回</a></p></body></html>
