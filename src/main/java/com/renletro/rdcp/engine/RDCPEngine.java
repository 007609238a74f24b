/*
 * Turns stored page configurations into cached JSP or HTML files under the web root, and supplies
 * the lookups that feed this. A page's definition is parsed into a TemplateConfig, and
 * getProperties merges each element's declared PropertyInfos with the values stored for the page.
 * Both are put into a Context together with the page, and the template's root element then writes
 * its output through process into a file in the pages cache directory. The static initializer
 * fixes the cache directories and the cache policy once per class load. The generate overloads by
 * code or by id all end in generate(RDCCfgPage, Context), while the array-based generate writes
 * one file per matching page.
 */
package com.renletro.rdcp.engine;

import com.renletro.foundation.dbutil.BeanHandler;
import com.renletro.foundation.dbutil.ClobUtil;
import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.foundation.dbutil.ResultSetBeanConverter;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.file.FileUtil;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.foundation.utils.ToString;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.core.ApplicationManager;
import com.renletro.framework.core.Constants;
import com.renletro.framework.core.FrameworkConfig;
import com.renletro.rdcp.config.TemplateConfig;
import com.renletro.rdcp.config.TemplateConfigParser;
import com.renletro.rdcp.config.TemplateElementConfig;
import com.renletro.rdcp.entity.RDCCfgContainer;
import com.renletro.rdcp.entity.RDCCfgPage;
import com.renletro.rdcp.entity.RDCCfgSector;
import com.renletro.rdcp.entity.RDCCfgTemplate;
import com.renletro.rdcp.property.Property;
import com.renletro.rdcp.property.PropertyInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Title: 动态内容生成RDC引擎</p>
 * <p>Description: 动态内容生成引擎提供了基础的操作</p>
 */
public class RDCPEngine {
	/**
	 * 缓存中的页面目录
	 */
	public static String CACHE_PAGE = "pages";
	/**
	 * 缓存中的查询目录
	 */
	public static String CACHE_QUERY = "query";
	
	/**
	 * Subdirectory name under the cache root for data service files.
	 */
	public static String CACHE_DATA_SERVICE = "dataservice";

	// 缓存目录跟目录
	private static File cacheDir = null;
	/**
	 * Subdirectories of cacheDir, created by the static block when absent.
	 */
	private static File pageCacheDir = null;
	private static File queryCacheDir = null;
	private static File dataServiceCacheDir = null;
	// 缓存策略，为0时每次都重新生成页面
	private static Integer cachePolicy = 0;		
	static{
		// Any exception here is ignored, so fields assigned after the failing step keep their
		// initial values.
		try{
			// 初始化缓存目录
			cacheDir = new File(Constants.getWebRoot(), FrameworkConfig.getInstance().getParam("rdcp-cache-location", "page_cache"));
			pageCacheDir = new File(cacheDir, CACHE_PAGE);
			if(!pageCacheDir.exists() || !pageCacheDir.isDirectory()){
				pageCacheDir.mkdirs();
			}
			queryCacheDir = new File(cacheDir, CACHE_QUERY);
			if(!queryCacheDir.exists() || !queryCacheDir.isDirectory()){
				queryCacheDir.mkdirs();
			}
			dataServiceCacheDir = new File(cacheDir, CACHE_DATA_SERVICE);
			if(!dataServiceCacheDir.exists() || !dataServiceCacheDir.isDirectory()){
				dataServiceCacheDir.mkdirs();
			}
			// 初始化缓存策略，读取参数rdcp-cache-gen-policy
			cachePolicy = StringUtil.getInt(FrameworkConfig.getInstance().getParam("rdcp-cache-gen-policy", "0"));
			// A null from getInt falls back to 0, which makes every generate call rewrite the
			// page.
			if(cachePolicy == null){
				cachePolicy = 0;
			}
		}catch(Exception ignore){}
	}
	/**
	 * 根据文件名，取缓存目录中文件的路径
	 * @param absolute 是否为绝对路径
	 * @param fileName
	 * @return
	 */
	public static String getCachPath(boolean absolute, String fileName){
		// With the default location and fileName a.jsp, the relative form is /page_cache/a.jsp;
		// the absolute form prefixes the real directory path instead.
		if(absolute){
			return new StringBuilder(cacheDir.getAbsolutePath()).append("/").append(fileName).toString();
		}else{
			return new StringBuilder("/").append(cacheDir.getName()).append("/").append(fileName).toString();
		}
	}
	/**
	 * 根据一个page id取指定的组件ID的属性集合
	 * @param pageId
	 * @param elementId
	 * @return
	 * @throws Exception
	 */
	public static List<Property> getPropertis(Long pageId,String elementId) throws Exception{
		// The page's own definition is parsed here, not the template row that
		// getTemplateConfig(Long) reads.
		RDCCfgPage page = getPage(pageId);
		TemplateConfig config = (TemplateConfig)TemplateConfigParser.parse(page.getDefination());
		// An elementId equal to the template id means the root element: properties of all elements
		// are loaded and the entry under the root's code is returned.
		if(elementId.equals(page.getTemplate_id())){
			return getProperties(pageId, config, "").get(config.getCode());
		}
		return getProperties(pageId, config, elementId).get(elementId);
	}
	/**
	 * 取指定page编号的属性配置，属性的节点使用它的编码作为节点放入Property中
	 * @param pageId
	 * @param template
	 * @param elementId 为空时取模板中全部元素的属性
	 * @return
	 * @throws Exception
	 */
	public static Map<String,List<Property>> getProperties(Long pageId,TemplateConfig template,final String elementId) throws Exception{
		Collection<TemplateElementConfig> eleList=null;
		// A non-empty elementId narrows both the element list and the query to that one element;
		// otherwise all template elements and all stored values of the page are used.
		if(!StringUtil.isNull(elementId)){
			eleList=new ArrayList<TemplateElementConfig>();
			eleList.add(template.getElement(elementId));
		}else{
			eleList=template.getElements();
		}
		Map<String,Object> params = StringUtil.isNull(elementId)?ParamHelper.create(new String[] { "page_id"},
				new Object[] { pageId }):ParamHelper.create(
				new String[] { "page_id", "element_id" }, new Object[] { pageId, elementId });
		Map<String,String> propertyValues = CommonQueryHelper.executeResQuery("/com/renletro/rdcp/engine/Q_CFG_PAGE.xml",
				"Q_CFG_PAGE_PROPERTY_LIST",
				params,
				QueryContext.create(),
				new ResultSetHandler<Map<String,String>>() {

					public Map<String,String> handle(ResultSet rs) throws Exception {
						Map<String,String> pm=new HashMap<String,String>();
						while(rs.next()){
							// Keys join element id and property name with an underscore, e.g.
							// grid1 and title give grid1_title, matching the key built in the loop
							// below.
							pm.put(rs.getString("ELEMENT_ID")+"_"+rs.getString("NAME"), ClobUtil.readClob(rs.getClob("VALUE")));
						}
						return pm;
					}
		});
		Map<String,List<Property>> properties = new HashMap<String,List<Property>>();
		for(TemplateElementConfig ele:eleList){
			// 必须重新取属性，与全局的属性不一致
			List<PropertyInfo> propertyInfos = ele.getElementObject().getInfo().getPropertyInfos();
			List<Property> propertyList = new ArrayList<Property>();
			for(PropertyInfo info:propertyInfos){
				String key=ele.getCode()+"_"+info.getCode();
				// Because containsKey is used, a stored row wins even when its value is null; the
				// declared default applies only when no row exists.
				String value = propertyValues.containsKey(key)?propertyValues.get(key):info.getDefaultValue();
				Property p = new Property();
				p.setName(info.getCode());
				p.setValue(value);
				p.setType(info.getType().getCode());
				p.setInfo(info);
				propertyList.add(p);
			}
			// The result is keyed by element code, and each list follows the order of that
			// element's PropertyInfos.
			properties.put(ele.getCode(), propertyList);
		}
		return properties;
	}
	/**
	 * 取指定page id的模板配置信息
	 * @param pageId id为RDCCfgPage中的ID
	 * @return
	 * @throws Exception
	 */
	public static TemplateConfig getTemplateConfig(Long pageId) throws Exception{
		RDCCfgPage inst = getPage(pageId);
		if(inst == null){
			throw new Exception("页面配置 [ID:"+pageId+"] 不存在");
		}
		// The template is loaded by the page's template id rather than parsed from the page
		// definition.
		return getTemplateConfig(inst.getTemplate_id());
	}
	/**
	 * 取页面配置
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public static RDCCfgPage getPage(Long id) throws Exception{
		// The generate methods treat a null result from this lookup as a missing page.
		return CommonQueryHelper.executeResQuery("/com/renletro/rdcp/engine/Q_CFG_PAGE.xml",
				"Q_CFG_PAGE_INFO",
				ParamHelper.create(new String[] { "id" }, new Object[] { id }),
				QueryContext.create(),
				new BeanHandler<RDCCfgPage>(RDCCfgPage.class));		
	}
	/**
	 * 按编码和所属子系统取页面配置
	 * @param sysCode
	 * @param code
	 * @return
	 * @throws Exception
	 */
	public static RDCCfgPage getPage(String sysCode,String code) throws Exception{
		return CommonQueryHelper.executeResQuery("/com/renletro/rdcp/engine/Q_CFG_PAGE.xml",
				"Q_CFG_PAGE_INFO",
				ParamHelper.create(new String[] { "sys_code", "code" }, new Object[] { sysCode, code }),
				QueryContext.create(),
				new BeanHandler<RDCCfgPage>(RDCCfgPage.class));		
	}
	/**
	 * 取指定ID的模板 TemplateConfig
	 * @param templateId 
	 * @return
	 * @throws Exception
	 */
	public static TemplateConfig getTemplateConfig(String templateId) throws Exception{
		RDCCfgTemplate configData = CommonQueryHelper.executeResQuery("/com/renletro/rdcp/engine/Q_CFG_TEMPLATE.xml",
				"Q_CFG_TEMPLATE_INFO",
				ParamHelper.create(new String[] { "id" },
				new Object[] { templateId }),
				QueryContext.create(),
				new BeanHandler<RDCCfgTemplate>(RDCCfgTemplate.class));
		// Unlike getPage, a missing template raises an exception instead of returning null.
		if(configData == null){
			throw new Exception("模板 [ID:"+templateId+"] 不存在");
		}
		return (TemplateConfig)TemplateConfigParser.parse(configData.getTemplate_content());
	}
	/**
	 * 取指定ID的容器配置 
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public static RDCCfgContainer getContainer(String id) throws Exception{
		return CommonQueryHelper.executeResQuery("/com/renletro/rdcp/engine/Q_CFG_TEMPLATE.xml",
				"Q_CFG_CONTAINER_INFO",
				ParamHelper.create(new String[] { "id" }, new Object[] { id }),
				QueryContext.create(),
				new BeanHandler<RDCCfgContainer>(RDCCfgContainer.class));		
	}
	/**
	 * 取指定ID的分区配置
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public static RDCCfgSector getSector(String id) throws Exception{
		return CommonQueryHelper.executeResQuery("/com/renletro/rdcp/engine/Q_CFG_TEMPLATE.xml",
				"Q_CFG_SECTOR_INFO",
				ParamHelper.create(new String[] { "id" }, new Object[] { id }),
				QueryContext.create(),
				new BeanHandler<RDCCfgSector>(RDCCfgSector.class));		
	}
	/**
	 * 生成指定编码的页面配置
	 * @throws Exception
	 */
	public static void generate(final String sysCode,final Context cxt,String[] pageCode) throws Exception{
		// pageCode is passed as an array so one query can match several pages of the system.
		CommonQueryHelper.executeResQuery("/com/renletro/rdcp/engine/Q_CFG_PAGE.xml",
				"Q_CFG_PAGE_INFO",
				ParamHelper.create(new String[] { "sys_code","code" }, new Object[] { sysCode,pageCode }),
				QueryContext.create(),
				new ResultSetHandler<Object>() {
					public Object handle(ResultSet rs) throws Exception {
						ResultSetBeanConverter<RDCCfgPage> converter = new ResultSetBeanConverter<RDCCfgPage>(rs.getMetaData(),
								RDCCfgPage.class);
						// One bean is reused for every row: each convert overwrites it, and that
						// same object is set into the Context.
						RDCCfgPage page = new RDCCfgPage();
						while(rs.next()){
							converter.convert(rs, page);
							TemplateConfig template = (TemplateConfig)TemplateConfigParser.parse(page.getDefination());
							// setProperties(Map) clears the context's properties first, so each
							// page starts without the previous page's values.
							cxt.setTemplateConfig(template).setProperties(getProperties(page.getId(), template, null));
							// 设置为全局
							cxt.setPage(page);
							// The file is named from system code plus page code, then copied to a
							// page-id name so both names serve the same content.
							File f = new File(pageCacheDir, sysCode+"_"+page.getCode()+".jsp");
							Writer out = new OutputStreamWriter(new FileOutputStream(f),
									FrameworkConfig.getInstance().getParam("rdcp-cache-jsp-encoding", "UTF-8"));
							try{
							// The JSP page directive must come before any template output.
							out.write("<%@ page language=\"java\" import=\"java.util.*\" pageEncoding=\""
									+ FrameworkConfig.getInstance().getParam("encoding", "UTF-8") + "\" %>\n");
							template.getElementObject().process(cxt, out);
							out.flush();
							}finally{
							out.close();							
							}
							FileUtil.copy(f, new File(pageCacheDir, page.getId()+".jsp"));
						}
						return null;
					}					
		});
	}
	
	/**
	 * 生成指定编码的页面
	 * @param sysCode 为空时使用当前系统编码
	 * @param code
	 * @param cxt
	 * @return 返回生成的页面的访问地址，可以直接在浏览器中访问它
	 * @throws Exception
	 */
	public static String generate(String sysCode,String code,Context cxt) throws Exception{
		if(StringUtil.isNull(sysCode)){
			sysCode = ApplicationManager.getSystemCode();
		}
		RDCCfgPage page = getPage(sysCode,code);
		if(page == null){
			throw new Exception("系统 ["+ApplicationManager.getSystemName()+"] 中不存在编码为 ["+code+"] 的页面配置");
		}
		return generate(page, cxt);
	}
	/**
	 * 生成页面，缓存策略为0或缓存文件不存在时重新生成，否则直接使用缓存页面；
	 * 动态页面生成为jsp文件，其它生成为html文件
	 * @param page
	 * @param cxt
	 * @return
	 * @throws Exception
	 */
	public static String generate(RDCCfgPage page,Context cxt) throws Exception{
		if(page == null){
			return null;
		}
		// The context is filled on every call, even when the cached file is reused below.
		TemplateConfig template = (TemplateConfig)TemplateConfigParser.parse(page.getDefination());
		cxt.setTemplateConfig(template).setProperties(getProperties(page.getId(), template, null));
		cxt.setPage(page);
		File pageFile = null;
 		// cache目录下的文件名为 系统编码_页面编码_更新时间
		pageFile = new File(pageCacheDir, 
				page.getSys_code()+"_"+page.getCode()
				+"_"+(page.getLast_edit_date()==null?"":ToString.date(page.getLast_edit_date(),"yyyyMMddkkmmss"))
				+(page.getDyna_flag()==0?".html":".jsp"));
		// The file name includes the last edit time (kk is hour 1-24), so editing a page gives a
		// new name and the old file is not reused; e.g. system S, page home, no edit date and
		// dynamic gives S_home_.jsp. The file is rewritten when it is absent, is not a regular
		// file, or cachePolicy is 0.
		if(!pageFile.exists() 
				|| !pageFile.isFile() 
				|| cachePolicy == 0){
			Writer out = null;
			try{
			// A non-zero dyna_flag produces a JSP with a page directive and the JSP encoding; 0
			// produces plain HTML with the HTML encoding.
			if(page.getDyna_flag()!=0){
				out=new OutputStreamWriter(
						new FileOutputStream(pageFile),
						FrameworkConfig.getInstance().getParam("rdcp-cache-jsp-encoding", "UTF-8"));
				out.write("<%@ page language=\"java\" import=\"java.util.*\" pageEncoding=\""
						+ FrameworkConfig.getInstance().getParam("encoding", "UTF-8") + "\" %>\n");
			}
			else{
				out=new OutputStreamWriter(
						new FileOutputStream(pageFile),
						FrameworkConfig.getInstance().getParam("rdcp-cache-html-encoding", "UTF-8"));
			}
			template.getElementObject().process(cxt, out);
			out.flush();
			}finally{
				if(out != null){
					out.close();
				}
			}
		}
		// Returns a web path such as /page_cache/pages/S_home_.jsp under the default location.
		return new StringBuilder("/").append(cacheDir.getName()).append("/").append(
							pageCacheDir.getName()).append("/").append(pageFile.getName()).toString();
	}
	/**
	 * 按ID生成页面
	 * @param pageId
	 * @param cxt
	 * @return
	 * @throws Exception
	 */
	public static String generate(Long pageId,Context cxt) throws Exception{
		// A missing page raises an exception here, whereas generate(RDCCfgPage) returns null.
		RDCCfgPage page = getPage(pageId);
		if(page == null){
			throw new Exception("系统 ["+ApplicationManager.getSystemName()+"] 中不存在编号为 ["+pageId+"] 的页面配置");
		}
		return generate(page, cxt);
	}
	/**
	 * Renders the classpath sample template to standard output with a context holding only the
	 * template config, then prints each root property's name, code and type name separated by
	 * tabs.
	 */
	public static void main(String[] args) throws Exception{
		TemplateConfig templateConfig = (TemplateConfig)TemplateConfigParser.parse(RDCPEngine.class.getResourceAsStream("/com/renletro/rdcp/config/sample.xml"));
		Context cxt = Context.create().setTemplateConfig(templateConfig);
		Writer stdOut = new OutputStreamWriter(System.out);
		templateConfig.getElementObject().process(cxt, stdOut);
		stdOut.flush();
		List<PropertyInfo> propertyInfos = templateConfig.getElementObject().getInfo().getPropertyInfos();
		for(PropertyInfo pi:propertyInfos){
			System.out.println(pi.getName()+"\t"+pi.getCode()+"\t"+pi.getType().getName());
		}
	}
}
