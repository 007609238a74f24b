/*
 * Fills HTML form markup with values from a map by scanning it with regular expressions for input,
 * select and textarea tags, then rewriting their value, checked or selected attributes or their
 * body text. It also offers attribute get, set and remove on single tag strings, tag stripping,
 * and character-entity escaping. fillFormItems chains three passes, inputs first, then selects,
 * then textareas, and each pass reads the previous pass's output. Every pass copies the text
 * between matches unchanged into a buffer and appends the rewritten tag in place of the match. The
 * entity tables are static state filled once by the class initializer: an array indexed by
 * character code, used by htmlEscape, and a map from entity name to character.
 */
package com.renletro.foundation.utils;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTML相关工具
 */
public class HtmlUtil {
	/**
	 * Matches an opening input tag with any attributes; a trailing "/" is absorbed by [^>]*.
	 */
	private static final String INPUT_REG="<input\\s*[^>]*>";

	/**
	 * The body may not contain '<', so a textarea whose text holds '<' is not matched and is left
	 * untouched.
	 */
	private static final String TEXTAREA_REG="<textarea\\s*[^>]*>[^<]*</textarea>";

	private static final String OPTION_REG="<option\\s*[^>]*>[^<]*</option>";

	/**
	 * A select matches only when its options follow one another with nothing between them, not
	 * even whitespace, and no option text contains '<'; formatted selects are copied unchanged.
	 */
	private static final String SELECT_REG="<select\\s*[^>]*>(<option\\s*[^>]*>[^<]*</option>)*</select>";

	public static Properties htmlCharacterReferencesProperties;

	/**
	 * Slots 0–999 hold codes below 1000 and slots 1000–2999 hold codes 8000–9999 shifted down by
	 * 7000; each entry is the complete "&name;" text.
	 */
	public static String[] htmlCharacterReferenceArray=new String[3000];

	/**
	 * Keyed by the bare entity name without '&' and ';'.
	 */
	public static Map<String,Character> htmlCharacterReferenceMap=new HashMap<String,Character>(252);

	/**
	 * 初始化HTML字符实体对照表
	 * <br>1、反向对照：把字符转换为对应的字符实体
	 * <br>2、正向对照：把字符实体转换为对应的字符
	 */
	static{
		// Each key must parse as a decimal character code, or parseInt throws here and class
		// initialization fails.
		htmlCharacterReferencesProperties=ResourceConfig.getConfig("htmlCharacterReferences.properties").getParams();
		Enumeration keys=htmlCharacterReferencesProperties.propertyNames();
		while(keys.hasMoreElements()){
			String key=(String)keys.nextElement();
			int referredChar=Integer.parseInt(key);

			// Only codes below 1000 or from 8000 to 9999 fit the array, so every other code is
			// skipped.
			if(referredChar>=1000&&!(referredChar>=8000&&referredChar<10000)){
				continue;
			}

			// Worked example: code 38 goes to slot 38, and code 8200 goes to slot 1200.
			int index=referredChar<1000?referredChar:referredChar-7000;
			String reference=htmlCharacterReferencesProperties.getProperty(key);
			htmlCharacterReferenceArray[index]="&"+reference+";";
			// If two codes share a name, whichever the Properties enumeration yields last wins.
			htmlCharacterReferenceMap.put(reference,new Character((char)referredChar));
		}
	}

	/**
	 * 填充表单数据
	 * @param formHtml 表单HTML
	 * @param itmeValues 数据Map
	 * @return String 填充后的表单HTML
	 */
	public static String fillFormItems(String formHtml,Map<String,String> itmeValues){
		String tmpStr=null;

		tmpStr=fillInputItems(formHtml,itmeValues);

		tmpStr=fillSelectItems(tmpStr,itmeValues);

		tmpStr=fillTextAreaItems(tmpStr,itmeValues);
		return tmpStr;
	}

	/**
	 * 从HTML标签属性字符串中获取指定的属性值
	 * @param html HTML标签属性字符串(示例：<span id='123' title="this is span"/>)
	 * @param attr 属性名(如：title)
	 * @return String 属性值(如属性名在原始属性中存在，返回原始属性值，否则返回""),如在HTML字符串中有多个属性定义，则只返回出现的第一个属性值
	 */
	public static String getAttribute(String html,String attr){
		// The value may be double-quoted, single-quoted, or an unquoted run that ends at
		// whitespace, '^' or '>'. At least one whitespace must come before the name, and matching
		// is case-sensitive.
		String attributePattern="\\s+"+attr+"=(\"[^\"]*\"|'[^']*'|[^\\s^>]*)";
		Pattern p=Pattern.compile(attributePattern);
		Matcher mtch=p.matcher(html);

		// 定位属性在HTML字符串中的位置
		String attribute=null;
		if(mtch.find()){
			attribute=mtch.group();
		}
		String attrVal="";
		if(attribute!=null){
			// Splits the match on '=', quotes and apostrophes, then takes the first trimmed piece
			// that is nonblank, differs from the name and has no '>'. Example: ` title="this is
			// span"` gives "this is span". An empty value, or one equal to the name such as
			// checked="checked", yields "".
			String[] strs=(attribute.split("=|'|\""));
			for(int i=0;i<strs.length;i++){
				if(strs[i]!=null&&strs[i].trim().length()!=0&&!attr.equalsIgnoreCase(strs[i].trim())&&strs[i].trim().indexOf(">")==-1){
					attrVal=strs[i].trim();
					break;
				}
			}
		}
		return attrVal;
	}

	/**
	 * 根据参数设置标签的属性值
	 * @param params 参数列表，设置检查是否符合的参数，其中key表示标签属性名，值表示标签属性值
	 */
	public static String setAttribute(String html,String tagName,String attrName,Object attrValue,Map<String,String> params){
		// Because \s* can match nothing, tagName "a" also matches "<abbr ...>".
		String pattern="<"+tagName+"\\s*[^>]*>";

		Pattern p=Pattern.compile(pattern);
		Matcher mtch=p.matcher(html);

		int startIndex=-1;
		int endIndex=-1;
		int lastIndex=0;

		// Every matched tag starts as a candidate; with null params, every matched tag is updated.
		boolean flag=false;

		StringBuffer sb=new StringBuffer();
		while(mtch.find()){
			String tag=mtch.group();
			flag=true;

			if(params!=null){
				Iterator<String> keys=params.keySet().iterator();
				String key;
				String val;
				while(keys.hasNext()){
					key=keys.next();
					val=HtmlUtil.getAttribute(tag,key);
					// The first criterion whose attribute value fails the StringUtil comparison
					// rejects the tag.
					if(!StringUtil.isEquals(val,params.get(key),true)){
						flag=false;
						break;
					}
				}
			}

			if(flag){
				tag=HtmlUtil.setAttribute(tag,attrName,attrValue);
			}
			startIndex=mtch.start();
			endIndex=mtch.end();
			sb.append(html.substring(lastIndex,startIndex));
			sb.append(tag);

			lastIndex=endIndex;
		}
		// Appends the tail after the last tag; with no match, the input comes back unchanged.
		sb.append(html.substring(lastIndex));
		return sb.toString();
	}

	/**
	 * 设置标签属性值
	 * @param html 标签字符串(不包含闭合标签或字符的HTML字符串)(示例：<span id='123' title="this is span"/>或<span/>)
	 * @param attrName 新增属性名(示例：title)
	 * @param attrValue 新增属性值(如新增属性名在原始属性中存在，将覆盖原属性值)
	 * @return String 填充属性后的新字符串
	 */
	public static String setAttribute(String html,String attrName,Object attrValue){
		// Uses the same pattern as getAttribute, so the attribute that gets replaced is the same
		// one getAttribute reads.
		String attributePattern="\\s+"+attrName+"=(\"[^\"]*\"|'[^']*'|[^\\s^>]*)";

		Pattern p=Pattern.compile(attributePattern);
		Matcher mtch=p.matcher(html);

		// Null becomes "", so the attribute is written as attr="". The value is not escaped here;
		// fillInputItems escapes before calling.
		attrValue=attrValue==null?"":String.valueOf(attrValue);

		// 定位标签在HTML字符串中的位置
		String attribute=null;
		int startIndex=-1;
		int endIndex=-1;
		int index=-1;
		if(mtch.find()){// 更新原有属性，属性在HTML字符串中已经存在，则更新该属性值
			attribute=mtch.group();
			startIndex=mtch.start();
			endIndex=mtch.end();
			// The whole existing attribute is rewritten with one leading space and double quotes:
			// `<input value='a'>` set to "b" becomes `<input value="b">`.
			return html.substring(0,startIndex)+" "+attrName+"=\""+attrValue+"\""+html.substring(endIndex);
		}else{// 无此属性，新增属性
			// A new attribute goes before the first "/>", or else before the first ">": `<span/>`
			// with title x becomes `<span title="x"/>`.
			index=html.indexOf("/>");
			index=index==-1?html.indexOf(">"):index;
			if(index==-1){
				// With no '>' at all, the attribute is appended at the end.
				return html+" "+attrName+"=\""+attrValue+"\"";
			}else{
				return html.substring(0,index)+" "+attrName+"=\""+attrValue+"\""+html.substring(index);
			}
		}
	}

	/**
	 * 从标签字符串中删除属性
	 * @param html 标签字符串(示例：<span id='123' title="this is span"/>)
	 * @param attrName 属性名(如：title)
	 * @return String 删除属性后的新字符串
	 */
	public static String removeAttribute(String html,String attrName){
		// The first alternative consumes quoted strings, so names inside values are not matched.
		// The lookahead requires the name to end at whitespace, '/', '>' or the end of the text.
		// Example: removing selected from `<option title="selected" selected>` leaves `<option
		// title="selected">`.
		String attributePattern="(\"[^\"]*\"|'[^']*')|\\s+"+attrName+"(=(\"[^\"]*\"|'[^']*'|[^\\s^>]*))?(?=[\\s/>]|$)";

		Pattern p=Pattern.compile(attributePattern);
		Matcher mtch=p.matcher(html);

		// 定位标签在HTML字符串中的位置
		String attribute=null;
		int startIndex=-1;
		int endIndex=-1;
		int index=-1;
		// Only the first unquoted occurrence is removed.
		if(findUnquoted(mtch)){// 属性在HTML字符串中已经存在，则删除该属性
			attribute=mtch.group();
			startIndex=mtch.start();
			endIndex=mtch.end();
			return html.substring(0,startIndex)+html.substring(endIndex);
		}else{// 无此属性，返回原字符串
			return html;
		}
	}

	/**
	 * 查找不在引号内的匹配项(第1组为引号内容)
	 */
	private static boolean findUnquoted(Matcher mtch){
		// Matches that took the quoted-string branch, where group 1 is non-null, are skipped.
		while(mtch.find()){
			if(mtch.group(1)==null){
				return true;
			}
		}
		return false;
	}

	/**
	 * 填充文本框类型数据项
	 * @param formHtml
	 * @param values
	 * @return String 填充后的表单HTML
	 */
	public static String fillInputItems(String formHtml,Map<String,String> values){
		Pattern pattern=Pattern.compile(INPUT_REG);
		Matcher matcher=pattern.matcher(formHtml);
		StringBuffer sb=new StringBuffer();
		String group=null;
		int startIndex=-1;
		int endIndex=-1;
		int lastIndex=0;

		String paramId=null;
		String type=null;
		while(matcher.find()){
			group=matcher.group();
			startIndex=matcher.start();
			endIndex=matcher.end();

			sb.append(formHtml.substring(lastIndex,startIndex));

			// A missing name or type reads as "".
			paramId=HtmlUtil.getAttribute(group,"name");
			type=HtmlUtil.getAttribute(group,"type");

			String value=values.get(paramId);
			// Only inputs whose type is text, compared ignoring case, take values. An input
			// without a type attribute falls through and is kept unchanged. A key mapped to null
			// gives value="", because escapeFormValue returns null and setAttribute turns that
			// into "".
			if("text".equalsIgnoreCase(type)&&values.containsKey(paramId)){
				sb.append(HtmlUtil.setAttribute(group,"value",escapeFormValue(values.get(paramId))));
			}else if("checkbox".equalsIgnoreCase(type)){
				// 暂未处理，原样保留
				sb.append(group);
			}else if("radio".equalsIgnoreCase(type)){
				// The radio whose value matches is checked, and checked is stripped from every
				// other radio, so the previous selection is cleared.
				if(StringUtil.isEquals(value,HtmlUtil.getAttribute(group,"value"),true)){
					sb.append(HtmlUtil.setAttribute(group,"checked","checked"));
				}else{
					sb.append(HtmlUtil.removeAttribute(group,"checked"));
				}
			}else{
				sb.append(group);
			}
			lastIndex=endIndex;
		}
		sb.append(formHtml.substring(lastIndex));
		return sb.toString();
	}

	/**
	 * 填充选择框类型数据项
	 * @param formHtml
	 * @param values
	 * @return String 填充后的表单HTML
	 */
	public static String fillSelectItems(String formHtml,Map<String,String> values){
		Pattern pattern=Pattern.compile(SELECT_REG);
		Matcher matcher=pattern.matcher(formHtml);
		String group=null;
		String itemId=null;

		int startIndex=-1;
		int endIndex=-1;
		int lastIndex=0;
		int index=-1;

		StringBuffer sb=new StringBuffer();

		while(matcher.find()){
			group=matcher.group();
			startIndex=matcher.start();
			// The select's name is read only from its opening tag, so option attributes cannot be
			// mistaken for it.
			index=group.indexOf(">");
			itemId=HtmlUtil.getAttribute(group.substring(0,index+1),"name");

			if(values.containsKey(itemId)){// 更新选项值，只处理可获取值的选择框
				sb.append(formHtml.substring(lastIndex,startIndex));
				String itemValue=values.get(itemId);
				// A null value becomes "", which selects options whose value is "" or missing,
				// since getAttribute returns "" for both.
				itemValue=itemValue==null?"":itemValue;

				// 解析下拉选项数据
				Pattern optionPattern=Pattern.compile(OPTION_REG);
				Matcher optionMatcher=optionPattern.matcher(group);
				// lastIndex and startIndex are reused as offsets inside group; the outer loop
				// resets lastIndex from matcher.end() afterward, so this reuse must stay before
				// that line.
				lastIndex=0;
				while(optionMatcher.find()){
					String option=optionMatcher.group();
					startIndex=optionMatcher.start();
					// Given SELECT_REG, this copies the opening select tag before the first
					// option, and nothing between later options.
					sb.append(group.substring(lastIndex,startIndex));

					String optionValue=HtmlUtil.getAttribute(option,"value");
					index=option.indexOf(">");
					// Compared exactly and case-sensitively, unlike the radio comparison.
					if(itemValue.equals(optionValue)){
						sb.append(HtmlUtil.setAttribute(option.substring(0,index+1),"selected","selected"));
					}else{
						sb.append(HtmlUtil.removeAttribute(option.substring(0,index+1),"selected"));
					}
					sb.append(option.substring(index+1));

					endIndex=optionMatcher.end();
					lastIndex=endIndex;
				}
				// The option loop stops at the last option's end, and SELECT_REG guarantees that
				// only "</select>" follows it.
				sb.append("</select>");
			}else{
				sb.append(formHtml.substring(lastIndex,startIndex));
				sb.append(group);
			}

			endIndex=matcher.end();
			lastIndex=endIndex;
		}

		sb.append(formHtml.substring(lastIndex));
		return sb.toString();
	}

	/**
	 * 填充多行文本框类型数据项
	 * @param formHtml
	 * @param values
	 * @return String 填充后的表单HTML
	 */
	public static String fillTextAreaItems(String formHtml,Map<String,String> values){
		Pattern pattern=Pattern.compile(TEXTAREA_REG);
		Matcher matcher=pattern.matcher(formHtml);
		StringBuffer sb=new StringBuffer();

		int startIndex=-1;
		int endIndex=-1;
		int index=-1;
		int lastIndex=0;

		while(matcher.find()){
			String group=matcher.group();
			startIndex=matcher.start();
			endIndex=matcher.end();
			sb.append(formHtml.substring(lastIndex,startIndex));

			// Splits the opening tag from the body; the body is replaced by the escaped value, or
			// emptied when the value is null.
			index=group.indexOf(">");
			String tmp=group.substring(0,index+1);
			String paramId=HtmlUtil.getAttribute(tmp,"name");
			if(values.containsKey(paramId)){
				sb.append(tmp);
				String dataValue=values.get(paramId);
				sb.append(dataValue==null?"":escapeFormValue(dataValue));
				sb.append("</textarea>");
			}else{
				sb.append(group);
			}
			lastIndex=endIndex;
		}
		sb.append(formHtml.substring(lastIndex));
		return sb.toString();
	}

	/**
	 * 将表单数据值中的HTML特殊字符转换为字符实体
	 * @param value
	 * @return String
	 */
	private static String escapeFormValue(String value){
		if(value==null){
			return null;
		}
		// Example: a"b<c becomes a&quot;b&lt;c. The result is safe to place both inside a
		// double-quoted attribute and in textarea text.
		StringBuilder sb=new StringBuilder(value.length()+16);
		for(int i=0;i<value.length();i++){
			char c=value.charAt(i);
			switch(c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 从HTML字符串中删除指定的标签
	 * @param html
	 * @param tags 需要清除的标签列表
	 * @return String 清除HTML标签后的新字符串
	 */
	public static String clearTags(String html,String... tags){
		// Builds an alternation of the names that StringUtil.isNull does not reject; tags "a" and
		// "t" give ((a)|(t)), which matches both opening and closing tags.
		String patterns="";
		for(String t:tags){
			if(StringUtil.isNull(t)){
				continue;
			}
			if(StringUtil.isNull(patterns)){
				patterns="("+t+")";
			}else{
				patterns+="|("+t+")";
			}
		}
		// With no usable names, the group is empty, so the opening branch matches any '<...>'
		// sequence and every tag is removed.
		patterns="("+patterns+")";
		Pattern p=Pattern.compile("<"+patterns+"\\s*[^>]*>|</"+patterns+">");
		Matcher matcher=p.matcher(html);
		int startIndex=-1;
		int endIndex=-1;
		int lastIndex=0;

		StringBuffer sb=new StringBuffer();
		while(matcher.find()){
			String group=matcher.group();
			startIndex=matcher.start();
			endIndex=matcher.end();
			// Text before each removed tag is trimmed, but the text after the last tag is kept as
			// is.
			sb.append(html.substring(lastIndex,startIndex).trim());
			lastIndex=endIndex;
		}
		sb.append(html.substring(lastIndex));
		return sb.toString();
	}

	/**
	 * 将字符串中的字符按HTML字符实体进行转义
	 * @param html
	 * @return String
	 */
	public static String htmlEscape(String html){
		if(html==null){
			return null;
		}
		StringBuilder escaped=new StringBuilder(html.length()*2);
		for(int i=0;i<html.length();i++){
			char character=html.charAt(i);
			String reference=null;

			// Uses the same ranges and slot mapping as the static initializer; a character outside
			// them, or with an empty slot, is copied unchanged.
			if(character<1000||(character>=8000&&character<10000)){
				int index=character<1000?character:(character-7000);
				String entityReference=htmlCharacterReferenceArray[index];
				if(entityReference!=null){
					reference=entityReference;
					System.out.println("参数转义：【"+html+"】");
				}

			}
			if(reference!=null){
				escaped.append(reference);
			}else{
				escaped.append(character);
			}
		}
		return escaped.toString();
	}

	/**
	 * 将HTML格式的字符串反转义为普通字符类型
	 * @param html
	 * @return String 反转义后的字符串
	 */
	public static String htmlUnescape(String html){
		if(html==null){
			return null;
		}else{
			return new HtmlCharacterEntityDecoder(html).decode();
		}
	}

	public static void main(String[] args) throws Exception{
		String html="aa<a a=123>fff</a>a<t name=\"123123\">                                           123                                                                </t>";
		System.out.println(clearTags(html));
		System.out.println(htmlEscape(html));
		System.out.println(htmlUnescape(htmlEscape(html)));
	}
}
