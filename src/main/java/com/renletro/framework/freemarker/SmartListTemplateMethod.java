package com.renletro.framework.freemarker;

import com.renletro.foundation.utils.StringUtil;

import freemarker.core.Environment;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * 将数组或对象转换成list
 *
 */
public class SmartListTemplateMethod implements TemplateDirectiveModel {

	@Override
	public void execute(Environment env, Map param, TemplateModel[] args, TemplateDirectiveBody body) throws TemplateException, IOException {
		
		if(param.containsKey("name") == false){
			throw new TemplateException("aslist 指令必需传入 name 参数",env);
		}
		String name = param.get("name").toString();
		
		String var = null;
		if(param.containsKey("var")){
			var = param.get("var").toString();
		}else{
			var = name;
		}
		
		/**
		 * 目标list的大小，如果原list小于此值
		 * 则list的元素以null填充到size的元素个数
		 */
		Integer size = null;
		if(param.containsKey("size")){
			// Read from its string form; a null result means no padding.
			size = StringUtil.getInt(StringUtil.valueOf(param.get("size")));
		}
		
		// The source is looked up as a template variable, and the result is set as one.
		Object obj = env.__getitem__(name);
		env.__setitem__(var,process(obj,size));
	}
	
	/**
	 * Null becomes an empty list and a Collection is used as the same instance unless padded. An Object[] is
	 * wrapped with Arrays.asList. int, float, short, long, double and byte arrays are boxed.
	 * Anything else, including char[] and boolean[], becomes a one-element list.
	 */
	private Collection process(Object obj,Integer minSize){
		Collection newList = null;
		if(obj == null){
			newList = new ArrayList();
		}else if(obj instanceof Collection){
			newList = (Collection)obj;
		}else if(obj instanceof Object[]){
			newList = Arrays.asList(((Object[])obj));
		}else{
			newList = new ArrayList();
			
			if(obj instanceof int[]){
				for(int e : ((int[])obj)){
					newList.add(e);
				}
			}else if(obj instanceof float[]){
				for(float e : ((float[])obj)){
					newList.add(e);
				}
			}else if(obj instanceof short[]){
				for(short e : ((short[])obj)){
					newList.add(e);
				}
			}else if(obj instanceof long[]){
				for(long e : ((long[])obj)){
					newList.add(e);
				}
			}else if(obj instanceof double[]){
				for(double e : ((double[])obj)){
					newList.add(e);
				}
			}else if(obj instanceof byte[]){
				for(byte e : ((byte[])obj)){
					newList.add(e);
				}
			}else{
				newList.add(obj);
			}
		}
		
		// Pads a copy with nulls up to minSize: 3 elements with size 5 gets two nulls. A longer list is
		// never cut.
		if(minSize != null && newList.size() < minSize){
			newList = new ArrayList(newList);
			int missing = minSize - newList.size();
			for(int i = 0;i<missing;i++){
				newList.add(null);
			}
		}else{
			return newList;
		}
		
		return newList;
	}
	
    public static void main(String[] args) throws Exception {
    	Map<String,Object> root = new HashMap<>();
        FreeMarkerUtil.process("<@aslist name=\"test\"/><#list test as i>${i}</#list>", root, new PrintWriter(System.out));
    }

}
