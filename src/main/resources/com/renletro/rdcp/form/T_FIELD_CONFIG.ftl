<#-- a field's configuration read back from its design code (FormHelper.getFieldConfig) -->
{"field":"${field?json_string}","editor":"${field_editor?json_string}","properties":{<#list properties as p>"${p.code?json_string}":{"code":"${p.code?json_string}","value":"${(p.defaultValue!'')?json_string}"}<#sep>,</#sep></#list>}}
