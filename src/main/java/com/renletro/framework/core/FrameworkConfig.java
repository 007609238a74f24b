/*
 * Loads the framework XML settings file into a single shared instance and watches the data source
 * mapping directories for changes. The private constructor parses the file with a SAX handler. The
 * handler copies the trimmed text of known elements into fields and collects param elements into a
 * map. The constructor then registers this object with FileMonitor for each comma-separated
 * mapping location, and when a watched .xml file changes, fileModified reloads it through
 * DataSourceMappingConfig. One of the getInstance calls that take a file must run before the
 * no-argument one, which throws otherwise.
 */
package com.renletro.framework.core;

import com.renletro.foundation.file.FileMonitor;
import com.renletro.foundation.file.FileMonitorAdapter;
import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.foundation.utils.ToString;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 框架配置对象
 * <p>
 * 此工具类将配置文件加载成为 FrameworkConfig 对象
 * 
 */
public class FrameworkConfig implements FileMonitorAdapter{
    private org.apache.commons.logging.Log log = LogFactory.getLog(getClass());
	private String rootDir;
	private String mapping_location;
	/**
	 * Stays true unless the file has an auto-reload element; any text other than true, in any
	 * case, makes it false.
	 */
	private boolean auto_reload = true;
    private boolean recursive;
    private String datasource_type;
    private String file_location;
    private String accessChecker;
    private String validateOutput;

    private String validateOuttype;
    private String validateField;
    private String errorHandlerType;
	/**
	 * Set once by getInstance when the instance is created; while false, setParam ignores every
	 * write.
	 */
	private boolean paramWritable = false;
    /**
     * Filled from param elements during parsing and returned directly by getParams, so callers
     * share this map.
     */
    private Map < String, String> params = new StringHashMap<>(true);
    
    /**
     * Collects element text between tags and assigns it at each end tag, writing straight into the
     * enclosing config's fields.
     */
    private class ConfigHandler extends DefaultHandler {
		private String tmpContent = null;
		private String paramName = null;
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if("param".equalsIgnoreCase(qName)){
				// A param without a name attribute leaves paramName null, so its text is dropped
				// at the end tag.
				paramName = attributes.getValue("name");
			}
		}
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// An element with no collected text yields an empty string rather than null, so an
			// empty mapping-location is stored as an empty string.
			tmpContent = tmpContent == null ? "":tmpContent.trim();
			if("mapping-location".equalsIgnoreCase(qName)){
				mapping_location = tmpContent;
			}else if("auto-reload".equalsIgnoreCase(qName)){
				auto_reload = "true".equalsIgnoreCase(tmpContent);
			}else if("recursive".equalsIgnoreCase(qName)){
				recursive = "true".equalsIgnoreCase(tmpContent);
			}else if("datasource-type".equalsIgnoreCase(qName)){
				datasource_type = tmpContent;
			}else if("file-location".equalsIgnoreCase(qName)){
				file_location = tmpContent;
			}else if("access-checker".equalsIgnoreCase(qName)){
				accessChecker = tmpContent;
			}else if("validate-output".equalsIgnoreCase(qName)){
				validateOutput = tmpContent;
			}else if("validate-outtype".equalsIgnoreCase(qName)){
				validateOuttype = tmpContent;
			}else if("validate-field".equalsIgnoreCase(qName)){
				validateField = tmpContent;
			}else if("error-handlertype".equalsIgnoreCase(qName)){
				errorHandlerType = tmpContent;
			}else if("param".equalsIgnoreCase(qName)){
				if(paramName != null){
					params.put(paramName, tmpContent);
				}
				paramName = null;
			}
			// Cleared after every end tag so that text from one element never carries into the
			// next.
			tmpContent = null;
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			String str = new String(ch, start, length);
			// Leading chunks that StringUtil.isNull rejects are skipped, so whitespace between
			// tags does not start a value; once text has begun, every chunk is appended.
			if(tmpContent == null && StringUtil.isNull(str)){
				return;
			}
			// Chunks received before an end tag are joined; endElement trims the result.
			tmpContent = tmpContent == null ? str : tmpContent + str;
		}
	}
	
	/**
	 * rootDir is recorded only when the file exists. A missing path or a directory throws before
	 * any parsing or monitoring.
	 */
	private FrameworkConfig(String rootDir, String file) throws Exception{
		File f = new File(rootDir, file);
		if(f.exists() && f.isFile()){
			this.rootDir = rootDir;
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// 禁止解析外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Parsing fills the fields through ConfigHandler and must finish before the loop
			// below, which reads mapping_location.
			factory.newSAXParser().parse(f, new ConfigHandler());
			// Each comma-separated location is watched relative to rootDir for .xml files. For
			// example, "a,b" watches rootDir/a and rootDir/b.
			for(String cacheDirStr : getMapping_location()){
				FileMonitor.monitor(new File(rootDir, cacheDirStr), this, ".xml");
			}
		}else{
			throw new Exception("配置文件 [" + file + "] 不存在，无法初始化数据资源配置");
		}
	}

	private static FrameworkConfig _config;
	
	/**
	 * 对系统属性进行初始化
	 * 
	 * @param rootDir 应用的绝对路径
	 * @param file 指定 framework 配置所在文件
	 * @param paramWritable 用于指定框架的参数信息是否能够被更新
	 * @return 配置信息 FrameworkConfig 的实例
	 * @throws Exception
	 */
	public static FrameworkConfig getInstance(String rootDir, String file, boolean paramWritable) throws Exception {
		// Only the first call builds the instance. Later calls return it and ignore their rootDir,
		// file and paramWritable arguments.
		if(_config == null){
			_config = new FrameworkConfig(rootDir, file);
			_config.paramWritable = paramWritable;
		}
		return _config;
	}
	
    /**
     * Defaults to read-only parameters.
     */
    public static FrameworkConfig getInstance(String rootDir, String file) throws Exception {
    	return getInstance(rootDir, file, false);
    }
	
	/**
	 * 用于获取系统的关键参数配置
	 * 
	 * @return 已初始化的 FrameworkConfig 实例
	 */
	public static FrameworkConfig getInstance(){
		if(_config == null){
			throw new RuntimeException("框架未初始化，请尝试重新启动");
		}
		return _config;
	}

	/**
	 * Walks dir depth-first, adding each regular file whose name ends in .xml, in any case, to
	 * files.
	 */
	private void getSubMappingFiles(File dir, List < File> files){
		File[] f = dir.listFiles();
		for(int i = 0; i < f.length; i++){
			if(f[i].isFile()){
				if(f[i].getName().toLowerCase().endsWith(".xml")){
					files.add(f[i]);
				}
			}else{
				getSubMappingFiles(f[i], files);
			}
		}
	}
	
	@Override
	public void fileModified(File file) {
		try {
			log.debug("装置数据资源配置 " + file.getName());
			DataSourceMappingConfig.loadMapping(file);
		} catch (Exception ex) {
			log.error("装载配置文件失败", ex);
		}
	}
	
	public String[] getMapping_location() {
		// Splits on commas without trimming, so "a, b" yields "a" and " b".
		String[] cacheDir = mapping_location.split(",");
		return cacheDir;
	}
	public boolean getAuto_reload() {
		return auto_reload;
	}
	public boolean getRecursive() {
		return recursive;
	}
	public String getDatasource_type() {
		return datasource_type;
	}
	public String getFile_location() {
		return file_location;
	}
	
	public String getAccessChecker() {
		return accessChecker;
	}
	
	public String getValidateOuttype() {
		return validateOuttype;
	}
	public String getValidateOutput() {
		return validateOutput;
	}

    public String getValidateField() {
        return validateField;
    }

    public String getErrorHandlerType() {
        return errorHandlerType;
    }

    /**
     * 获取参数值，参数为空时返回默认值
     */
    public String getParam(String name, String defaultValue){
		// Any value that StringUtil.isNull rejects, including a missing name, falls back to
		// defaultValue.
		String v = params.get(name);
		return StringUtil.isNull(v) ? defaultValue : v;
	}
	
	/**
	 * 设置参数的值
	 * 
	 * @param name 参数的名称
	 * @param value 参数的值
	 */
	public void setParam(String name, String value){
		if(paramWritable){
			params.put(name, value);
		}
	}

	/**
	 * 获取参数信息
	 */
    public Map < String, String> getParams() {
		return params;
	}

    /**
     * Manual check: loads WebRoot/WEB-INF/framework.xml relative to the working directory, then
     * prints the config and one mapping.
     */
    public static void main(String[] args) throws Exception {
       FrameworkConfig config = FrameworkConfig.getInstance("WebRoot", "WEB-INF/framework.xml");
       System.out.println(ToString.bean(config));
       DataSourceMapping dsm = DataSourceMappingConfig.getDSMapping(null, "DS_VALID_RULE3");
       System.out.println(ToString.bean(dsm));
    }
}
