{"page":${pageInfo.page},"rows":[<#list resultSet.rows as r>{"id":"${r.ID}","name":"${r.ITEM_NAME}"}<#if r_has_next>,</#if></#list>]}
