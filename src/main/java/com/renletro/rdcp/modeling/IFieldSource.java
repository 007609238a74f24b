package com.renletro.rdcp.modeling;

import java.util.Map;

/**
 * Created by FieldFactory from its stored class, then initialised with INIT_PARAMS.
 */
public interface IFieldSource {
	/**
	 * Possible results of getEvalType.
	 */
	public static final int EVAL_DATA = 0;
	public static final int EVAL_SQL = 1;
	
	/**
	 * 初始化
	 * @param initParams
	 */
	public void init(String initParams);
	
	/**
	 * 提供默认的设置信息
	 * @return
	 */
	public String getDefaultConfig();
	
	/**
	 * 获取字段的评估类型
	 * @param fld
	 * @return
	 */
	public int getEvalType(Field fld);
	
	/**
	 * 获取字段值
	 * @param field
	 * @param params
	 * @return
	 */
	public Object getValue(Field field, Map<String, Object> params) throws Exception;
}
