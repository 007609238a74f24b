<#-- code generation (CodegenHelper): the page of table ${Tname} -> pages/generate/<T>/<T>.jsp -->
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8"/>
<title>${Mname!Tname}</title>
<script type="text/javascript" src="commonGenerateJs.js"></script>
</head>
<body>
<form id="search" onsubmit="return search${Tname}(this);">
<#list Search as s>
  <label>${s.text}</label> <input type="<#if (s.type!"")?lower_case == "date">date<#else>text</#if>" name="${s.name}"/>
</#list>
  <input type="submit" value="Search"/>
</form>
<table id="${Tname}_LIST" border="1">
  <thead><tr><#list Cols as c><th data-col="${c.index}">${c.name}</th></#list></tr></thead>
  <tbody></tbody>
</table>
<form id="edit" onsubmit="return save${Tname}(this);">
<#list KEY as k>
  <input type="hidden" name="${k.item}"/>
</#list>
<#list Fields_Cols as f>
  <label>${f.text!f.name}</label> <input type="text" name="${f.name}"/><br/>
</#list>
  <input type="submit" value="Save"/>
</form>
</body>
</html>
