<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="m" uri="/WEB-INF/module.tld" %>
<div id="dispatch"><m:dispatch url="/!demo~query/HELLO"><m:property name="name">tag</m:property></m:dispatch></div>
<div id="inline"><m:dispatch url="/!demo~page/hello.html"/></div>
<div id="include"><m:include resource="/!demo~page/hello.html"/></div>
