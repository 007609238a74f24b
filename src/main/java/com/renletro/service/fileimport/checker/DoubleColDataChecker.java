/*
 * Checks a column value as a double against optional inclusive min and max bounds from the rule
 * string, returning a message on failure and null on success.
 */
package com.renletro.service.fileimport.checker;

import com.renletro.foundation.utils.SmartParamMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.service.fileimport.config.ColumnMapping;
import com.renletro.service.fileimport.config.ImportMapping;

/**
 * Double类型的计算类型检查器
 */
public class DoubleColDataChecker extends NumberColDataChecker<Double>{

	@Override
	public String checkColData(ImportMapping maping, ColumnMapping colMapping,
			Object obj, String fmt) throws Exception {
			SmartParamMap param = getFmtParams(fmt);
			Double max = param.getDoubleParameter("max");
			Double min = param.getDoubleParameter("min");

			Double doubleVal;
			
			// A Double is used as is; anything else goes through its string form and is parsed,
			// with null meaning it did not parse.
			if(obj instanceof Double){
				doubleVal = (Double)obj;
			}
			else{
				doubleVal = StringUtil.getDouble(StringUtil.valueOf(obj));
			}
			
			if(doubleVal==null){
				return "数字格式不正确";
			}
			else{
				// With both bounds, min 1 and max 10 with value 12 give max-value = -2 < 0, so the
				// interval message is returned; 10 itself passes.
				if(min!=null&&max!=null){
					if((min-doubleVal)>0||(max-doubleVal)<0){
						return new StringBuilder().append("数值必需在区间[").append(min).append(",").append(max).append("]内").toString();
					}
				}
				else if(min!=null){
					if((min-doubleVal)>0){
						return new StringBuilder().append("数值不能小于[").append(min).append("]").toString();
					}
				}
				else if(max!=null){
					if((max-doubleVal)<0){
						return new StringBuilder().append("数值不能大于[").append(max).append("]").toString();
					}
				}
			}
		
		return null;
	}
}
