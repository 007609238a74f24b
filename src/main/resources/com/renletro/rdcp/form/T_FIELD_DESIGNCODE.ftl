<#-- a field's design code, as its editor wrote it (FormHelper.getFieldDesignCode) -->
${design_code}
