<%@ page contentType="text/plain; charset=UTF-8" %>init=<%= System.getProperty("try.module.init") %> from=<%= request.getParameter("from") %>
