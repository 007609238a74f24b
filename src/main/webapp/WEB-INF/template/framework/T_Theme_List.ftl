[<#list themeList as t>{"code":"${t.key?js_string}","name":"${t.value?js_string}"}<#if t_has_next>,</#if></#list>]
