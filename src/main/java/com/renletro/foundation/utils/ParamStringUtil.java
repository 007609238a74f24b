/*
 * Parses parameter strings such as aa=12;bb=12;cc;dd into key/value pairs: the string is split on
 * the parameter delimiter, then each piece is split at the first value delimiter. One overload
 * trims keys and values, collects repeated keys into value lists and builds a SmartParamMap. The
 * other passes each raw pair, untrimmed and ungrouped, to a callback in string order.
 */
package com.renletro.foundation.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 参数串语言
 * aa=12;bb=12;cc;dd  返回key-value键值对参数
 */
public class ParamStringUtil{
	
	/**
	 * 解析参数串
	 * @param paramStr 参数串
	 * @param paramDelim 参数分隔符
	 * @param valueDelim 参数值分隔符
	 * @return SmartParamMap key-value键值对参数
	 */
	public static SmartParamMap parseParamString(String paramStr,String paramDelim,String valueDelim){
		Map<String,List<String>> params=new StringHashMap<List<String>>(true);
		
		if(paramStr!=null){
			// String.split treats the delimiter as a regular expression and drops trailing empty
			// pieces. An empty paramStr still yields one piece, which becomes key "" with value
			// "". A null paramStr yields an empty map.
			String[] strs=paramStr.split(paramDelim);
			for(int i=0;i<strs.length;i++){
				String tmp=strs[i];
				int idx=tmp.indexOf(valueDelim);
				
				// A piece without the value delimiter becomes a key with value "": "cc" gives
				// cc=[""].
				if(idx==-1){
					if(params.containsKey(tmp.trim())){
						List<String> pl=params.get(tmp.trim());
						pl.add("");
					}else{
						List<String> pl=new ArrayList<String>();
						pl.add("");
						params.put(tmp.trim(),pl);
					}
				}else{
					// Limit 2 splits only at the first delimiter: "a=b=c" gives key a with value
					// "b=c".
					String[] kv=tmp.split(valueDelim,2);
					
					// Repeated keys append in order: "aa=1;aa=2" gives aa=["1","2"].
					if(params.containsKey(kv[0].trim())){
						List<String> pl=params.get(kv[0].trim());
						if(kv.length==1){
							pl.add("");
						}else{
							pl.add(kv[1].trim());
						}
					}else{
						List<String> pl=new ArrayList<String>();
						if(kv.length==1){
							pl.add("");
						}else{
							pl.add(kv[1].trim());
						}
						params.put(kv[0].trim(),pl);
					}
				}
			}
		}
		
		return SmartParamMap.buildByStringList(params);
	}
	
	/**
	 * 解析参数串，每解析出一个参数即回调适配器
	 * @param paramStr 参数串
	 * @param paramDelim 参数分隔符
	 * @param valueDelim 参数值分隔符
	 * @param adp 参数解析回调适配器
	 */
	public static void parseParamString(String paramStr,String paramDelim,String valueDelim,ParamStringAdapter adp){
		if(paramStr!=null){
			String[] strs=paramStr.split(paramDelim);
			for(int i=0;i<strs.length;i++){
				String tmp=strs[i];
				int idx=tmp.indexOf(valueDelim);
				
				if(idx==-1){
					// Pieces are reported untrimmed, and blank ones are reported too.
					adp.paramParsed(tmp,"");
				}else{
					String[] kv=tmp.split(valueDelim,2);
					adp.paramParsed(kv[0],kv.length>1?kv[1]:"");
				}
			}
		}
	}
	
	/**
	 * 参数串解析适配器，用于直接回调
	 */
	public static interface ParamStringAdapter{
		
		/**
		 * 参数解析后的回调，回调该方法时已经区分了参数名称和参数值
		 * @param key 参数名称
		 * @param value 参数值
		 */
		public void paramParsed(String key,String value);
		
	}
}
