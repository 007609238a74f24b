package com.renletro.service.fileimport.checker;

import com.renletro.service.fileimport.config.ColumnMapping;
import com.renletro.service.fileimport.config.ImportMapping;

/**
 * 字段检查器接口
 */
public interface IColDataChecker {

	/**
	 * 检查器初始化
	 * @param mapping 导入映射配置
	 * @param colmapping 列配置
	 * @throws Exception
	 */
	public void init(ImportMapping mapping, ColumnMapping colmapping) throws Exception;
	
	/**
	 * AbstractColDataChecker implements this and init as no-ops. The shown checkers return null on
	 * success and a message on failure.
	 */
	public void finalized();

	/**
	 * 校验字段
	 * @param mapping 导入映射配置
	 * @param colmapping 列配置
	 * @param obj 字段值
	 * @param param 规则参数
	 * @return 校验信息,为空表示校验通过
	 * @throws Exception
	 */
	public String checkColData(ImportMapping mapping, ColumnMapping colmapping, Object obj, String param) throws Exception;
}
