/*
 * Checks a text column for an optional maximum length and then, through the parent, an optional
 * regex, both read from the rule string.
 */
package com.renletro.service.fileimport.checker;

import com.renletro.foundation.utils.SmartParamMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.service.fileimport.config.ColumnMapping;
import com.renletro.service.fileimport.config.ImportMapping;

/**
 * String类型字段的校验器
 */
public class StringColDataChecker extends PatternColDataChecker{

	@Override
	public String checkColData(ImportMapping importMapping, ColumnMapping colMapping, Object obj, String param)
			throws Exception {
		SmartParamMap parammap = getFmtParams(param);
		Integer length = parammap.getIntParameter("length");
		
		String pattern = parammap.getParameter("pattern");
		
		String realval = StringUtil.valueOf(obj);
		//长度校验
		if(length!=null&&StringUtil.length(realval)>length){
			return new StringBuilder().append("文本长度不能超过[").append(length).append("]字节").toString();
		}
		
		
		// Only the "pattern" entry of the parsed rule string reaches the regex check, not the
		// whole rule string.
		return super.checkColData(importMapping, colMapping, obj, pattern);
	}

}
