/*
 * Base for column checkers that gives empty init and finalized hooks, so subclasses only implement
 * checkColData.
 */
package com.renletro.service.fileimport.checker;

import com.renletro.foundation.utils.ParamStringUtil;
import com.renletro.foundation.utils.SmartParamMap;
import com.renletro.service.fileimport.config.ColumnMapping;
import com.renletro.service.fileimport.config.ImportMapping;

/**
 * 字段校验基类
 */
public abstract class AbstractColDataChecker implements IColDataChecker {

	@Override
	public void init(ImportMapping mapping, ColumnMapping colMapping)
			throws Exception {
	}
	
	@Override
	public void finalized() {
	}

	/**
	 * 解析fmt，获取规则配置参数
	 * @param fmt
	 * @return
	 */
	protected SmartParamMap getFmtParams(String fmt){
		// Splits the rule string into pairs on "," and each pair into key and value on ":", e.g.
		// "min:1,max:10" gives min=1 and max=10.
		return ParamStringUtil.parseParamString(fmt, ",", ":");
	}
}
