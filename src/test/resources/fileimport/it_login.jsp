<%@ page contentType="text/plain; charset=UTF-8" import="com.renletro.service.security.entity.SysPUser,com.renletro.framework.core.LoginUserSession" %><%
	// test fixture: puts a user into the session the way login does (the login pages belong to the security area)
	SysPUser u = new SysPUser();
	u.setId(Long.valueOf(request.getParameter("id")));
	u.setName("it");
	out.print(LoginUserSession.userLogin(u));
%>
