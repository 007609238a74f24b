<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The login page SecurityFilter shows a phone's browser (mobile-login-page): login.jsp at the phone's width --%>
<meta name="viewport" content="width=device-width, initial-scale=1">
<%@ include file="login.jsp" %>
