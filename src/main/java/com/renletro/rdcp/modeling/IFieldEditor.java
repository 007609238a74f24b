package com.renletro.rdcp.modeling;

import com.renletro.rdcp.property.PropertyInfo;

import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Pluggable renderer and converter for one kind of field. FieldFactory creates instances from
 * IMPL_CLASS and passes INIT_PARAMS to init before storing them. init is called once per reload,
 * before any other method is reached through getEditor.
 */
public interface IFieldEditor {
	/**
	 * 初始化
	 * @param initParams
	 */
	public void init(String initParams);
	
	/**
	 * 获取编辑器支持的属性
	 * @return
	 */
	public List<PropertyInfo> getProperties(Properties defaultValues);
	
	/**
	 * 提供编辑器的HTML片断 <br/>
	 * 用于字段编辑时的界面产生
	 * @param props
	 * @param params
	 * @param output
	 */
	public void design(Field field,
			Properties props,
			Map<String, Object> params,
			Writer output);
	
	/**
	 * 提供编辑器的HTML片断 <br/>
	 * 用于字段录入或查询录入
	 * @param name
	 * @param fld
	 * @param version
	 * @param required
	 * @param props
	 * @param params
	 * @param output
	 */
	public void input(String name, 
			Field fld, 
			boolean version, 
			boolean required, 
			Properties props, 
			Map<String, Object> params, 
			Writer output);
	
	/**
	 * 提供编辑器的HTML片断 <br/>
	 * 用于字段查询或查询结果展现
	 * @param value
	 * @param field
	 * @param version
	 * @param props
	 * @param params
	 * @param output
	 */
	public void view(Object value,
			Field field,
			boolean version,
			Properties props,
			Map<String, Object> params,
			Writer output);
	
	/**
	 * 对字段值进行转换，并返回之以供存入数据库 <br/>
	 * value: 用户在页面上输入的信息 <br/>
	 * fld: 字段信息 <br/>
	 * model：从数据库查出来的原始记录 <br/>
	 * props：绑定信息（数据库的ID还有来源）<br/>
	 * @param value
	 * @param fld
	 * @param form
	 * @param model
	 * @param props
	 * @param params
	 * @return
	 */
	public Object process(Object value,
			Field fld,
			Object form,
			Object model,
			Properties props,
			Map<String, Object> params);
}
