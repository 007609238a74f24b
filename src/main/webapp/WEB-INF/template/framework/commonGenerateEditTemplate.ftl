<#-- code generation (CodegenHelper): the edit form of table ${Tname} -> WEB-INF/template/generate/<T>/T_<T>_Edit.ftl -->
<#-- ${Mname!Tname}: fill with a row of data source ${Tname}_FORM; saves to ${Tname}_UPDATE (${Tname}_ADD when new) -->
<form id="${Tname}_Edit" method="post" action="ds">
  <input type="hidden" name="_formId" value="R_${Tname}_Edit"/>
  <input type="hidden" name="ds" value="${Tname}_UPDATE"/>
<#list KEY as k>
  <input type="hidden" name="${k.item}" value="${"$"}{(${k.item})!}"/>
</#list>
<#list Fields_Cols as f>
  <label>${f.text!f.name}</label> <input type="text" name="${f.name}" value="${"$"}{(${f.name})!}"/><br/>
</#list>
  <input type="submit" value="OK"/>
</form>
