/*
 * Checks a column value against a regular expression passed directly as the rule parameter,
 * returning a message on mismatch and null otherwise.
 */
package com.renletro.service.fileimport.checker;

import com.renletro.foundation.utils.StringUtil;
import com.renletro.service.fileimport.config.ColumnMapping;
import com.renletro.service.fileimport.config.ImportMapping;

import java.util.regex.Pattern;

/**
 * 基于正则表达式的检查器
 */
public class PatternColDataChecker extends AbstractColDataChecker{


	@Override
	public String checkColData(ImportMapping importMapping,
			ColumnMapping colMapping, Object obj, String param)
			throws Exception {
		
		// Pattern.matches must match the whole string form of the value, and an empty parameter
		// skips the check entirely.
		if(!StringUtil.isNull(param)&&!Pattern.matches(param, StringUtil.valueOf(obj))){
			return "数据格式不正确";
		}
		
		return null;
	}

}
