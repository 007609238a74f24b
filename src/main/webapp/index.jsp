<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><meta charset="UTF-8"><title>RDCP</title></head>
<body><h3>RDCP</h3></body></html>
