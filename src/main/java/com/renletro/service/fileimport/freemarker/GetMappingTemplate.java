/*
 * FreeMarker directive that loads the column mappings of one import batch. It resolves importId
 * from the directive parameters or, failing that, the template environment. It then queries the
 * mapping list and builds a source-column to temporary-field map. It publishes the map both as the
 * template variable colmap and to GetColumnMethodTemplate's per-thread map, so that method only
 * works after this directive has run on the same thread.
 */
package com.renletro.service.fileimport.freemarker;

import com.renletro.foundation.dbutil.BeanListHandler;
import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.service.fileimport.entity.SysCmImportMapping;

import freemarker.core.Environment;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 获取字段映射配置，在模板中的变量名称是colmap
 *
 */
public class GetMappingTemplate implements TemplateDirectiveModel {

    @SuppressWarnings("unchecked")
    @Override
    public void execute(Environment env, Map params, TemplateModel[] templateModels, TemplateDirectiveBody templateDirectiveBody) throws TemplateException, IOException {
        // 导入批次ID
        Long importId=StringUtil.getLong(StringUtil.valueOf(params.get("importId"))) ;
        // Template variable lookup is used only when the directive gives no usable importId.
        if(importId==null){
            //未通过参数提供时，从模板环境变量中获取
            importId=StringUtil.getLong(StringUtil.valueOf(env.__getitem__("importId"))) ;
        }
        if(importId==null){
            throw new TemplateException("请提供正确的 importId 参数", env);
        }
        try {
            // Mapping rows for the batch come from Q_FILE_IMPORT_MAPPING_LIST, keyed by import_id.
            List<SysCmImportMapping> mappings=CommonQueryHelper.executeResQuery(//
                "/com/renletro/service/fileimport/Q_FILE_IMPORT.xml",//
                "Q_FILE_IMPORT_MAPPING_LIST",//
                ParamHelper.create(new String[]{"import_id"},new Object[]{importId}),//
                QueryContext.create(),//
                new BeanListHandler<SysCmImportMapping>(SysCmImportMapping.class)//
            );
            Map<String,String> colMap=new HashMap<String,String>() ;
            // With no rows, an empty map is still published, so lookups return null instead of
            // using a previous batch's map.
            if(null!=mappings){
                for(SysCmImportMapping m:mappings){
                    // If two mappings share a source column, the one read later wins.
                    colMap.put(m.getSrc_col_name(), m.getTmp_field_name()) ;
                }
            }
            env.__setitem__("colmap", colMap);
            GetColumnMethodTemplate.setColumnMap(colMap);
        }catch(Exception ex){
            // Query failures surface as template errors for this render.
            throw new TemplateException(ex, env);
        }
    }
}
