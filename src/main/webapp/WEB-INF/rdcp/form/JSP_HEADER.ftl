<%@ page language="java" pageEncoding="UTF-8" %>
<form id="form_${form.id?c}" method="post">
