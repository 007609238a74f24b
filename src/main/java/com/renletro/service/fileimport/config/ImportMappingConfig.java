package com.renletro.service.fileimport.config;

import com.renletro.foundation.dbutil.meta.ColumnInfo;
import com.renletro.foundation.dbutil.meta.MetaDataHelper;
import com.renletro.foundation.dbutil.meta.TableInfo;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.core.Constants;

import java.io.File;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析文件导入的xml配置信息. 相关的配置文件的DTD文件如下：
 * <p>
 * 
 * <pre>
 * &lt;?xml version=&quot;1.0&quot; encoding=&quot;UTF-8&quot;?&gt;
 * &lt;!DOCTYPE import-mapping [
 * &lt;!ELEMENT import-mapping (mapping)+&gt;
 * &lt;!ELEMENT mapping (col)+&gt;
 * &lt;!ATTLIST mapping id CDATA #REQUIRED&gt;
 * &lt;!ATTLIST mapping name CDATA #IMPLIED&gt;
 * &lt;!ATTLIST mapping type CDATA #IMPLIED&gt;
 * &lt;!ATTLIST mapping transize CDATA #IMPLIED&gt;
 * &lt;!ELEMENT distinct-cols (#PCDATA)&gt;
 * &lt;!COL col-list col*&gt;
 * &lt;!ATTLIST col srcfield CDATA #REQUIRED&gt;
 * &lt;!ATTLIST col disttable CDATA #REQUIRED&gt;
 * &lt;!ATTLIST col distfield CDATA #REQUIRED&gt;
 * &lt;!ATTLIST col iskey (true|false) false&gt; # 是否是关键字
 * &lt;!ATTLIST col default (true|false) false&gt;
 * &lt;!ATTLIST col isnull (true | false) true&gt;
 * &lt;!ATTLIST col require (true | false) true&gt; # 是否必须提供
 * &lt;!ATTLIST col valid (true | false) false&gt;
 * &lt;!ATTLIST col defeval (temp|data) temp&gt; # 表达式求值类型
 * &lt;!ATTLIST col deftype (common|sql) common&gt; # 默认数据类型
 * &lt;!ATTLIST col checker CDATA #OPTIONAL&gt;  # 数据检查器
 * &lt;!ATTLIST col fmt CDATA #OPTIONAL&gt;  # 字段格式
 * &lt;!ATTLIST col sequence CDATA #OPTIONAL&gt;
 * &lt;!ELEMENT col (#PCDATA)&gt;
 * &lt;!ELEMENT mask-col (#PCDATA)&gt;
 * &lt;!ATTLIST mask-col srcfield CDATA #REQUIRED&gt;
 * &lt;!ATTLIST mask-col disttable CDATA #REQUIRED&gt;
 * &lt;!ATTLIST mask-col distfield CDATA #REQUIRED&gt;
 * &lt;!ATTLIST mask-col require (true | false) false&gt;
 * &lt;!ATTLIST mask-col checker CDATA #OPTIONAL&gt;  # 数据检查器
 * &lt;!ATTLIST mask-col fmt CDATA #OPTIONAL&gt;  # 字段格式
 * &lt;!ATTLIST mask-col defeval (temp|data) temp&gt; # 表达式求值类型
 * &lt;!ATTLIST mask-col deftype (common|sql) common&gt; # 默认数据类型
 * &lt;!ELEMENT listener (#PCDATA)&gt;
 * ]&gt;
 * 
 * </pre>
 * 
 * </p>
 * 
 */
public class ImportMappingConfig{
	private Log log=LogFactory.getLog(getClass());
	private String configPath;
	private SAXParserFactory saxParserFactory=null;
	private static ImportMappingConfig defaultConfig=null;	
	/**
	 * External general and parameter entities are switched off on the factory before any parser is
	 * made. Every parser this config creates inherits that setting.
	 */
	public ImportMappingConfig(String configPath) throws Exception{
		saxParserFactory=SAXParserFactory.newInstance();
		// 禁止解析外部实体，内部DTD子集不受影响
		saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		this.configPath=configPath;
	}
	
	/**
	 * Replaces any existing default. Call this before getDefault, otherwise getDefault falls back
	 * to the web-root path.
	 */
	public static void initDefault(String configPath) throws Exception{
		defaultConfig = new ImportMappingConfig(configPath);
	}
	
	/**
	 * The first call without initDefault builds a config reading from WEB-INF/imports under the
	 * web root. Later calls reuse that instance.
	 */
	public static ImportMappingConfig getDefault() throws Exception{
		if(defaultConfig==null){
			defaultConfig = 
				new ImportMappingConfig(Constants.getWebRoot()+"/WEB-INF/imports/");
		}
		return defaultConfig;
	}
	/**
	 * Collects only the mapping whose id matches, ignoring case. A later matching mapping element
	 * starts a fresh ImportMapping and replaces the earlier one. If nothing matches, the result
	 * stays null.
	 */
	private class ConfigHandler extends DefaultHandler{
		private ImportMapping mapping;
		private String tmpContent=null;
		private boolean found=false;
		private String id;
		private ColumnMapping currentCol=null;
		
		public ConfigHandler(String id){
			this.id=id;
		}
		public void startElement( String uri, String localName, String qName, Attributes attrs) throws SAXException {
			if("mapping".equals(qName)){
				// id must be non-null here. A mapping with no id attribute never matches.
				if(id.equalsIgnoreCase(attrs.getValue("id"))){
					mapping=new ImportMapping();
					mapping.setId(id);
					mapping.setName(attrs.getValue("name"));
					mapping.setType(attrs.getValue("type"));
					mapping.setTranSize(StringUtil.getInt(attrs.getValue("transize")));
					found=true;
				}
			}
			else if("col".equals(qName) && found){
				if(mapping!=null){
					currentCol =new ColumnMapping();
					currentCol.setSrcField(attrs.getValue("srcfield"));
					currentCol.setDistTable(attrs.getValue("disttable"));
					currentCol.setDistField(attrs.getValue("distfield"));
					// Defaults differ per flag. iskey and default are true only for an explicit
					// "true". isnull and require are true unless given as "false", so a col
					// without require is required.
					currentCol.setKey("true".equalsIgnoreCase(attrs.getValue("iskey")));
					currentCol.setSequence(attrs.getValue("sequence"));
					currentCol.setNull(!"false".equalsIgnoreCase(attrs.getValue("isnull")));
					currentCol.setDefault("true".equalsIgnoreCase(attrs.getValue("default")));
					currentCol.setRequire("false".equalsIgnoreCase(attrs.getValue("require"))?false:true);
					currentCol.setChecker(attrs.getValue("checker"));
					currentCol.setFmt(attrs.getValue("fmt"));
					currentCol.setDefEval(attrs.getValue("defeval"));
					currentCol.setDefType(attrs.getValue("deftype"));
					
					// Reads database metadata for every column while parsing. A lookup failure
					// aborts the whole parse.
					currentCol.setFieldTypeName(getFieldType(currentCol));
					currentCol.setColCate(0);//设置为正常字段
					mapping.addColumnMapping(currentCol);
				}
			}else if("mask-col".equals(qName) && found) {
				if(mapping!=null){
					currentCol =new ColumnMapping();
					currentCol.setSrcField(attrs.getValue("srcfield"));
					currentCol.setDistTable(attrs.getValue("disttable"));
					currentCol.setDistField(attrs.getValue("distfield"));
					currentCol.setChecker(attrs.getValue("checker"));
					currentCol.setFmt(attrs.getValue("fmt"));
					currentCol.setSequence(attrs.getValue("sequence"));
					
					currentCol.setDefEval(attrs.getValue("defeval"));
					currentCol.setDefType(attrs.getValue("deftype"));
					
					currentCol.setFieldTypeName(getFieldType(currentCol));
					currentCol.setColCate(1);//设置为屏蔽字段
					mapping.addColumnMapping(currentCol);
				}
			}
		}
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Ends of elements outside the matched mapping only clear tmpContent.
			tmpContent = tmpContent == null ? null : tmpContent.trim();
			if(mapping!=null && found) {
				if("col".equalsIgnoreCase(qName)
					|| "mask-col".equalsIgnoreCase(qName)) {
					
					// A column element with no text gets "" rather than null.
					if(currentCol != null)
						currentCol.setDefValue( tmpContent==null ? "" : tmpContent );
					currentCol =null;
				} else if("mapping".equals(qName)){
					// Returns before tmpContent is cleared. Text is reset again at the next
					// element end.
					found=false;
					return;
				}
				else if("distinct-cols".equals(qName)){
					// Splits on commas without trimming, so "a, b" gives "a" and " b". An element
					// with no text gives an empty array.
					mapping.setDistinctCols(
							tmpContent==null?new String[0]:tmpContent.split(","));
				}
				else if("listener".equals(qName)){
					// A listener element with no text adds null.
					mapping.addListener(tmpContent);
				}
			}
			tmpContent=null;
		}
		/**
		 * The chunks of one text (a parser may split it, e.g. around an entity) are joined; blank
		 * chunks before any text are skipped, and endElement trims the result.
		 */
		public void characters(char[] ch, int start, int length) throws SAXException {
			String str = new String(ch, start, length);
			if(tmpContent != null || !StringUtil.isNull(str)){
				tmpContent = tmpContent == null ? str : tmpContent + str;
			}
		}
		ImportMapping getImportMapping(){
			return mapping;
		}
		
		/**
		 * Returns "" when the table or field is blank or unknown to the metadata. A metadata error
		 * becomes a SAXException that stops parsing.
		 */
		private String getFieldType(ColumnMapping col) throws SAXException{
			if(StringUtil.isNull(col.getDistTable()) || 
				StringUtil.isNull(col.getDistField())){
				return "";
			}
			try{
				TableInfo tableInfo = MetaDataHelper.getTableInfo(null, null, col.getDistTable());
				if(tableInfo == null){
					return "";
				}
				ColumnInfo dbCol = tableInfo.getColumnInfo(col.getDistField());
				if(dbCol == null){
					return "";
				}
				return dbCol.getType_Name();
			}
			catch(Exception e){
				log.error("获取字段类型失败", e);
				throw new SAXException("获取数据库信息出错: 不能获取"
						+ col.getDistTable() + "表" + col.getDistField()
						+ "字段的类型");
			}
		}
	}
	
	/**
	 * file is resolved against configPath. A fresh parser is made per call, so calls share no
	 * handler state. Returns null when no mapping has the given id.
	 */
	public ImportMapping getImportMapping(String file, String id) throws Exception{
		File f=new File(configPath, file);
		if(!f.exists() || !f.isFile()){
			throw new Exception("配置文件 ["+f.getAbsolutePath()+"] 不存在，无法读取配置信息");
		}		
		ConfigHandler handler=new ConfigHandler(id);
		SAXParser parser = saxParserFactory.newSAXParser();
		parser.parse(f, handler);
		return handler.getImportMapping();
	}
	public static void main(String[] arg) throws Exception{
	}
}
