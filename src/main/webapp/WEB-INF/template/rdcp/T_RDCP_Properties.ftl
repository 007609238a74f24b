<#-- the properties of a page element (RDCPAction.properties): name, value and type code of each -->
{"element":"${(element.code)!''}","properties":[<#list elementProperties as p>{"name":"${p.name?json_string}","value":"${(p.value!'')?json_string}","type":"${(p.type!'')?json_string}"}<#sep>,</#sep></#list>]}
