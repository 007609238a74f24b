<%@ page contentType="text/html; charset=UTF-8" %><% Throwable e = (Throwable) request.getAttribute("javax.servlet.jsp.jspException"); %>
<html><head><title>404</title></head>
<body><h1>404</h1><p><%= e == null ? "" : e.getMessage() %></p></body></html>
