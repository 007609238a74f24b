<#-- code generation (CodegenHelper): the form rule of table ${Tname} (FormValidator's format) -> WEB-INF/rules/generate/<T>/R_<T>_Edit.ftl -->
# ${Tname}: the edit form's fields
code=R_${Tname}_Edit&name=${escape(Mname!Tname)}&validate=true
<#list KEY as k>
code=${k.item}&type=STRING&nullable=false
</#list>
<#list Fields_Cols as f>
<#assign t = (f.type!"")?upper_case>
code=${f.name}&name=${escape(f.text!f.name)}&nullable=true&type=<#if t?starts_with("NUMBER") || t?starts_with("INT") || t?starts_with("DEC") || t?starts_with("FLOAT")>NUMBER<#elseif t?starts_with("DATE")>DATE<#else>STRING</#if>
</#list>
