<?xml version="1.0" encoding="UTF-8"?>
<#-- code generation (CodegenHelper): the data sources of table ${Tname} -> WEB-INF/mappings/generate/<T>/M_<T>.xml -->
<!-- ${Mname!Tname}: the queries of generate/${Tname}/Q_${Tname}.xml -->
<mappings>
<#list ["LIST", "FORM", "ADD", "UPDATE", "DELETE"] as q>
  <ds name="${Tname}_${q}" type="url"><url>/_commonQuery.action?_queryFile=generate/${Tname}/Q_${Tname}.xml&amp;_queryId=Q_${Tname}_${q}</url></ds>
</#list>
</mappings>
