<#-- HTML table: series group row (when series-group is given), series row, then one row per X axis -->
<#assign groups = context.seriesGroupProvider.getGroupStruct(context)>
<table class="report">
<#if groups?size gt 0>
<tr><th></th><#list groups?keys as g><th colspan="${groups[g]?size?c}">${g?html}</th></#list></tr>
</#if>
<tr><th>${(config.xaxisName!"")?html}</th><#list series as s><th>${s.label?html}</th></#list></tr>
<#list xaxis as x>
<tr><th>${x.label?html}</th><#list dataset.getReportDatas(x) as d><td><#if d?? && d.yaxis??>${d.yaxis?html}</#if></td></#list></tr>
</#list>
</table>
