<#-- easyui-tree的数据：TreesQueryExecutor放入的tree为根节点列表（com.renletro.foundation.trees.TreeNode） -->
<#macro treeNodes nodes><#list nodes as n>{"id":"${(n.id!'')?json_string}","text":"${(n.text!'')?json_string}","state":"${n.state}"<#if n.checked>,"checked":true</#if>,"attributes":{<#list n.attributes?keys as k>"${k?json_string}":"${(n.attributes[k]!'')?json_string}"<#if k_has_next>,</#if></#list>}<#if (n.children?size > 0)>,"children":[<@treeNodes n.children/>]</#if>}<#if n_has_next>,</#if></#list></#macro>
[<@treeNodes tree/>]
