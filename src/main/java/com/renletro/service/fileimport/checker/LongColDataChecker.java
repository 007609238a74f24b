/*
 * Checks a column value as a long against optional inclusive min and max bounds from the rule
 * string, returning a message on failure and null on success.
 */
package com.renletro.service.fileimport.checker;

import com.renletro.foundation.utils.SmartParamMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.service.fileimport.config.ColumnMapping;
import com.renletro.service.fileimport.config.ImportMapping;

/**
 * Long类型的计算类型检查器
 */
public class LongColDataChecker extends NumberColDataChecker<Long>{

	@Override
	public String checkColData(ImportMapping mapping, ColumnMapping colmapping,
			Object obj, String param) throws Exception {
		SmartParamMap parammap = getFmtParams(param);
		Long maxval = parammap.getLongParameter("max");
		Long minval = parammap.getLongParameter("min");

		Long realval;
		
		// A Long is used as is; other values are parsed from their string form, and null means the
		// text was not a long.
		if(obj instanceof Long){
			realval = (Long)obj;
		}
		else{
			realval = StringUtil.getLong(StringUtil.valueOf(obj));
		}
		
		if(realval==null){
			return "数字格式不正确";
		}
		else{
			// Only max set, e.g. max 100 with value 150, gives max-value = -50 < 0, so the
			// upper-bound message is returned.
			if(minval!=null&&maxval!=null){
				if((minval-realval)>0||(maxval-realval)<0){
					return new StringBuilder().append("数值必需在区间[").append(minval).append(",").append(maxval).append("]内").toString();
				}
			}
			else if(minval!=null){
				if((minval-realval)>0){
					return new StringBuilder().append("数值不能小于[").append(minval).append("]").toString();
				}
			}
			else if(maxval!=null){
				if((maxval-realval)<0){
					return new StringBuilder().append("数值不能大于[").append(maxval).append("]").toString();
				}
			}
		
		}
		return null;
	}

	
}
