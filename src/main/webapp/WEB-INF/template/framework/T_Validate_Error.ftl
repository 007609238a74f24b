<#-- DataSourceFilter的表单校验失败输出（framework.xml的validate-output）：messages为校验错误信息，params为请求参数 -->
<html><head><meta charset="UTF-8"><title>Validation</title></head>
<body><ul id="messages"><#list messages as m><li>${m?html}</li></#list></ul></body></html>
