<#-- easyui-combobox的数据：CombosQueryExecutor放入的combo为选项列表（com.renletro.foundation.combo.Combo），其它列作为选项的属性 -->
[<#list combo as c>{"id":"${(c.id!'')?json_string}","text":"${(c.text!'')?json_string}"<#if c.checked>,"selected":true</#if><#list c.attributes?keys as k>,"${k?json_string}":"${(c.attributes[k]!'')?json_string}"</#list>}<#if c_has_next>,</#if></#list>]
