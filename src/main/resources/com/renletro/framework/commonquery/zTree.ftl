<#-- zTree的数据：TreeQueryExecutor放入的roots为根节点列表（com.renletro.foundation.tree.TreeNode），其它列作为节点的属性 -->
<#macro treeNodes nodes><#list nodes as n>{"id":"${(n.id!'')?json_string}","pId":"${(n.parentId!'')?json_string}","name":"${(n.name!'')?json_string}","type":"${(n.type!'')?json_string}"<#list n.data?keys as k>,"${k?json_string}":"${(n.data[k]!'')?json_string}"</#list><#if (n.children?size > 0)>,"isParent":true,"children":[<@treeNodes n.children/>]</#if>}<#if n_has_next>,</#if></#list></#macro>
[<@treeNodes roots/>]
