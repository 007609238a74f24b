/*
 * Serializes an object graph as JSON text straight to a PrintWriter by recursive dispatch on the
 * value's type. Strings are escaped and quoted, numbers go through a shared DecimalFormat, dates
 * are quoted via a shared SimpleDateFormat, arrays and collections become JSON arrays, and maps
 * become objects. Any other object is written by reflection over its non-static declared fields.
 * The formatters are static and not thread-safe, so every use synchronizes on them. With
 * autoNewLine, each value starts on a new line indented by one space per depth level.
 */
package com.renletro.foundation.utils;

import com.renletro.framework.struts2.Header;
import com.renletro.framework.struts2.JsonObject;

import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * JSon数据构建工具,直接将JSON数据输出到输出流
 */
public class JSonUtil{
	/**
	 * Up to ten fraction digits, no grouping, and trailing zeros dropped: 123.01 prints 123.01 and
	 * 2.0 prints 2.
	 */
	private static DecimalFormat numFmt=new DecimalFormat("#.##########");
	private static SimpleDateFormat dateFmt=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Used for array elements, which carry no key.
	 */
	private static void fromBean(Object bean,PrintWriter out,int depth,boolean autoNewLine) throws Exception{
		fromBean(null,bean,out,depth,autoNewLine);
	}
	
	/**
	 * 构建JSON数据
	 * @param name 当前属性名称
	 * @param bean 当前属性值
	 * @param out 输出流
	 * @param autoNewLine 每个属性输出是否换行
	 * @throws Exception
	 */
	public static void fromBean(String name,Object bean,PrintWriter out,boolean autoNewLine) throws Exception{
		// A named value prints "name":, which needs an enclosing object, so braces are added only
		// then. fromBean("data","x",out,false) writes {"data":"x"}, while a null name emits the
		// bare value.
		if(!StringUtil.isNull(name)){out.print("{");}
		fromBean(name,bean,out,0,autoNewLine);
		if(autoNewLine){out.println();}
		if(!StringUtil.isNull(name)){out.print("}");}
		out.flush();
	}
	
	private static void fromBean(String name,Object bean,PrintWriter out,int depth,boolean autoNewLine) throws Exception{
		if(autoNewLine){
			out.println();
			printDepth(out,depth);
		}
		// Incremented before the nested writers run, so children indent one level deeper.
		depth++;
		if(!StringUtil.isNull(name)){
			out.print("\""+name+"\":");
		}
		
		if(bean!=null){
			// Object[] is checked before Map and Collection. Primitive arrays are not Object[], so
			// each gets its own branch.
			if(bean instanceof String){
				out.print("\"" + escape((String)bean)+"\"");
			}else if(bean instanceof Number){
				String num;
				synchronized(numFmt){num=numFmt.format((Number)bean);}
				out.print(num);
			}else if(bean instanceof Boolean){
				out.print(String.valueOf(bean));
			}else if(bean instanceof Date){
				String date;
				synchronized(dateFmt){date=dateFmt.format((Date)bean);}
				out.print("\""+date+"\"");
			}else if(bean instanceof Object[]){
				fromArrays(out,depth,autoNewLine,(Object[])bean);
			}else if(bean instanceof Map<?,?>){
				fromMap(out,depth,(Map<Object, Object>)bean,autoNewLine);
			}else if(bean instanceof Collection<?>){
				fromCollection(out,depth,(Collection<Object>)bean,autoNewLine);
			}else if(bean instanceof int[]){
				out.print("[");
				int[] ival=(int[])bean;
				for(int i=0;i<ival.length;i++){
					if(i>0){out.print(",");}
					out.print(ival[i]);
				}
				out.print("]");
			}else if(bean instanceof byte[]){
				out.print("[");
				byte[] ival=(byte[])bean;
				for(int i=0;i<ival.length;i++){
					if(i>0){out.print(",");}
					out.print(ival[i]);
				}
				out.print("]");
			}else if(bean instanceof short[]){
				out.print("[");
				short[] ival=(short[])bean;
				for(int i=0;i<ival.length;i++){
					if(i>0){out.print(",");}
					out.print(ival[i]);
				}
				out.print("]");
			}else if(bean instanceof float[]){
				out.print("[");
				float[] ival=(float[])bean;
				for(int i=0;i<ival.length;i++){
					if(i>0){out.print(",");}
					String num;
					synchronized(numFmt){num=numFmt.format(ival[i]);}
					out.print(num);
				}
				out.print("]");
			}else if(bean instanceof long[]){
				out.print("[");
				long[] ival=(long[])bean;
				for(int i=0;i<ival.length;i++){
					if(i>0){out.print(",");}
					out.print(ival[i]);
				}
				out.print("]");
			}else if(bean instanceof double[]){
				out.print("[");
				double[] ival=(double[])bean;
				for(int i=0;i<ival.length;i++){
					if(i>0){out.print(",");}
					String num;
					synchronized(numFmt){num=numFmt.format(ival[i]);}
					out.print(num);
				}
				out.print("]");
			}else if(bean instanceof boolean[]){
				out.print("[");
				boolean[] ival=(boolean[])bean;
				for(int i=0;i<ival.length;i++){
					if(i>0){out.print(",");}
					out.print(ival[i]);
				}
				out.print("]");
			}else{
				// Fallback for beans. getDeclaredFields excludes inherited fields and has no
				// guaranteed order. The comma counter idx counts only the fields actually written.
				if(autoNewLine){out.println();}
				
				Field[] fields=bean.getClass().getDeclaredFields();
				
				int idx=0;
				out.print("{");
				for(Field f:fields){
					if(Modifier.isStatic(f.getModifiers())){continue;}
					if(idx>0){
						out.print(",");
					}
					
					f.setAccessible(true);
					Object v=f.get(bean);
					
					// Passes the already incremented depth, so fields sit one level below the
					// bean.
					fromBean(f.getName(),v,out,depth,autoNewLine);
					idx++;
				}
				
				out.print("}");
			}
		}else{
			// Null is written as an empty string "", not as JSON null.
			out.print("\"\"");
		}
	}
	
	private static void fromArrays(PrintWriter out,int depth,boolean autoNewLine,Object...objs) throws Exception{
		out.print("[");
		for(int i=0;i<objs.length;i++){
			if(i>0){
				out.print(",");
			}
			fromBean(objs[i],out,depth,autoNewLine);
		}
		out.print("]");
	}
	
	private static void fromMap(PrintWriter out,int depth,Map<Object,Object> map,boolean autoNewLine) throws Exception{
		out.print("{");
		int idx=0;
		for(Object key:map.keySet()){
			// Keys are stringified; a null key becomes "null".
			String keyStr=String.valueOf(key);
			if(idx>0){
				out.print(",");
			}
			fromBean(keyStr,map.get(key),out,depth+1,autoNewLine);
			idx++;
		}
		// The closing brace goes on its own line, indented one level less than the entries.
		if(autoNewLine){
			out.println();
			printDepth(out,depth-1);
		}
		out.print("}");
	}
	
	private static void fromCollection(PrintWriter out,int depth,Collection<Object> coll,boolean autoNewLine) throws Exception{
		out.print("[");
		int idx=0;
		for(Object o:coll){
			if(idx>0){
				out.print(",");
			}
			fromBean(null,o,out,depth+1,autoNewLine);
			idx++;
		}
		if(autoNewLine){
			out.println();
			printDepth(out,depth-1);
		}
		out.print("]");
	}
	
	private static String escape(String s){
		StringBuilder sb=new StringBuilder();
		for(char c:s.toCharArray()){
			if(c=='"'||c=='\\'){sb.append('\\').append(c);}
			else if(c<0x20){sb.append(String.format("\\u%04x",(int)c));}
			else{sb.append(c);}
		}
		return sb.toString();
	}
	
	private static void printDepth(PrintWriter out,int depth){
		for(int i=0;i<depth;i++){
			out.print(" ");
		}
	}
	
	public static void main(String[] args) throws Exception{
		Map<String,Object> map=new StringHashMap<Object>(false);
		map.put("num",123.01);
		map.put("string","Hello");
		map.put("boolan",true);
		map.put("array",new String[]{"1","2","3"});
		
		Map subMap=new StringHashMap<Object>(false);
		subMap.put("s1","s1");
		subMap.put("ints",new int[]{1,2,3,4});
		subMap.put("longs",new long[]{1L,2L,3L,4L});
		
		map.put("map",subMap);
		
		List<Object> col=new ArrayList<Object>();
		col.add("haha");
		col.add(subMap);
		
		map.put("collection",col);
		
		JsonObject jsonObject=new JsonObject();
		jsonObject.setHeader(new Header(2000,"success",false));
		jsonObject.setBody(null);

		JSonUtil.fromBean(null,jsonObject,new PrintWriter(System.out),false);
	}
}
