<?xml version="1.0" encoding="UTF-8"?>
<#-- code generation (CodegenHelper): the queries of table ${Tname} -> WEB-INF/querys/generate/<T>/Q_<T>.xml -->
<#assign keys><#list KEY as k>${k.item}<#if k_has_next>, </#if></#list></#assign>
<#assign cols><#list KEY as k>${k.item}, </#list><#list Fields_Cols as f>${f.name}<#if f_has_next>, </#if></#list></#assign>
<#assign where><#list KEY as k>${k.item} = [${k.item}]<#if k_has_next> AND </#if></#list></#assign>
<!-- ${Mname!Tname}: list, one row, add, update, delete -->
<query-config>
  <query id="Q_${Tname}_LIST" type="pagelist">
    <stmt><![CDATA[SELECT ${cols} FROM ${Tname} WHERE 1=1<#list Search as s>${"<#if "}${s.name}?has_content> AND ${s.name} = [${s.name}]${"</#if>"}</#list> ORDER BY ${keys}]]></stmt>
  </query>
  <query id="Q_${Tname}_FORM" type="form_data">
    <stmt><![CDATA[SELECT ${cols} FROM ${Tname} WHERE ${where}]]></stmt>
  </query>
  <query id="Q_${Tname}_ADD" type="update">
    <stmt><![CDATA[INSERT INTO ${Tname} (${cols}) VALUES (<#list KEY as k>[${k.item}], </#list><#list Fields_Cols as f>[${f.name}]<#if f_has_next>, </#if></#list>)]]></stmt>
  </query>
  <query id="Q_${Tname}_UPDATE" type="update">
    <stmt><![CDATA[UPDATE ${Tname} SET <#list Fields_Cols as f>${f.name} = [${f.name}]<#if f_has_next>, </#if></#list> WHERE ${where}]]></stmt>
  </query>
  <query id="Q_${Tname}_DELETE" type="update">
    <stmt><![CDATA[DELETE FROM ${Tname} WHERE ${where}]]></stmt>
  </query>
</query-config>
