<#-- The default template of the form loads (form_data, form_map), as JSON.
     form_data hands the rows (rows: each row a set of column/value entries, rowcount) and gets the whole reply:
     {"header":{...},"body":[{"col":value,...},...]}.
     form_map hands one row (a map of column/value) and writes the header itself; this gives the body: {"col":value,...}. -->
<#macro value x><#if !x??>""<#elseif x?is_number>${x?c}<#elseif x?is_boolean>${x?c}<#elseif x?is_date_like>"${x?string("yyyy-MM-dd HH:mm:ss")}"<#else>"${x?string?json_string}"</#if></#macro>
<#if rows?? && rowcount??>
{"header":{"code":"0","message":"success","isAlert":"false"},"body":[<#list rows as row>{<#list row as e>"${e.key?json_string}":<@value e.value/><#sep>,</#list>}<#sep>,</#list>]}
<#else>
{<#list .data_model?keys as k>"${k?json_string}":<@value .data_model[k]/><#sep>,</#list>}
</#if>
