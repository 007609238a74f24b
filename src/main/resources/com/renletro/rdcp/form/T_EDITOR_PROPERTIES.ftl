<#-- the property panel of a field editor (FormHelper.getFieldEditorProperties) -->
<table class="rdcp-editor-properties">
<#list properties as p>
	<tr><td>${p.name!''}</td><td><input name="${p.code}" value="${(p.defaultValue!'')?html}"/></td></tr>
</#list>
</table>
