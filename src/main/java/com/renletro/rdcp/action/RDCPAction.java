/*
 * Handles page-designer requests: it runs or regenerates pages, rebuilds a page layout from a JSON
 * tree, serves element properties and template configs, switches the session's system and reloads
 * menus. Request parameters arrive through the setters into the fields, and each action method
 * reads them. runPage either forwards to a cached JSP or asks RDCPEngine to generate one. saveJson
 * parses stored XML definitions, overrides them with values from the posted JSON, serializes the
 * result back to XML and updates the page. The jsonTemplate field carries a built template from
 * generateJson or saveJson to the "jsonTemplate" view through its getter.
 */
package com.renletro.rdcp.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.foundation.jsonpath.JsonPath;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.core.ApplicationManager;
import com.renletro.framework.core.FrameworkConfig;
import com.renletro.framework.core.LoginUserSession;
import com.renletro.framework.struts2.BaseAction;
import com.renletro.framework.struts2.Header;
import com.renletro.framework.struts2.JsonObject;
import com.renletro.rdcp.config.SectorConfig;
import com.renletro.rdcp.config.TemplateConfig;
import com.renletro.rdcp.config.TemplateConfigParser;
import com.renletro.rdcp.config.TemplateElementConfig;
import com.renletro.rdcp.config.TemplateElementConfigJson;
import com.renletro.rdcp.engine.Context;
import com.renletro.rdcp.engine.RDCPEngine;
import com.renletro.rdcp.entity.RDCCfgContainer;
import com.renletro.rdcp.entity.RDCCfgPage;
import com.renletro.rdcp.entity.RDCCfgSector;
import com.renletro.rdcp.property.Property;
import com.renletro.service.security.FunctionHelper;
import com.renletro.service.security.MenuHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DEMO
 */
public class RDCPAction extends BaseAction {
	
	/**
	 * Page id. When set, runPage, generateJson, getElementProperties and getTemplateConfig use it
	 * as the page key, and runPage prefers it over page_code.
	 */
	private Long page_id;
	
	/**
	 * Page code. runPage uses it only when page_id is absent, joined to the system code as
	 * "<sysCode>_<page_code>".
	 */
	private String page_code;
	
	private String element_id;
	
	private String templateId;
	
	/**
	 * Raw JSON tree of container and sectors posted to saveJson. Each node carries id, code,
	 * orientation, name and child sectors.
	 */
	private String templateStructs;
	
	/**
	 * Template built by generateJson or saveJson, read by the view through getJsonTemplate.
	 */
	private TemplateElementConfig jsonTemplate;
	
	/**
	 * DEMO 启动多系统
	 * @return
	 * @throws Exception
	 */
	public String startDemo() throws Exception {
		// The code is stored in the session as it was received, and it is also the key for the
		// name lookup below.
		String code = request.getParameter("code");
		String name = (String) CommonQueryHelper.executeResQuery(
				"/com/renletro/rdcp/system/Q_SYSTEM.xml", 
				"Q_GET_SYSTEM_NAME_BY_CODE", ParamHelper.create(
						new String[]{"code"}, new Object[]{code}), 
						QueryContext.create());
		// exitDemo removes these two session keys, so the key strings in both methods must stay
		// the same.
		request.getSession().setAttribute("_sunrise_framework_system_code", code);
		request.getSession().setAttribute("_sunrise_framework_system_name", name);
		return "_system_Index";
	}
	
	/**
	 * DEMO 退出多系统
	 * @return
	 */
	public String exitDemo(){
		request.getSession().removeAttribute("_sunrise_framework_system_code");
		request.getSession().removeAttribute("_sunrise_framework_system_name");
		return "_system_Index";
	}
	
	@Override
	protected Object defaultAction() throws Exception {
		return null;
	}
	
	/**
	 * 运行页面
	 * @return
	 * @throws Exception
	 */
	public String runPage() throws Exception{
		String path = null;
		String sysCode = request.getParameter("_sysCode");
		if (StringUtil.isNull(sysCode))
			sysCode = ApplicationManager.getSystemCode();
		
		// When the parameter is missing it defaults to "2", so by default pages are served from
		// the cache without regeneration.
		if ("2".equalsIgnoreCase(FrameworkConfig.getInstance().getParam("rdcp-cache-gen-policy", "2"))){
			//直接运行 不重新生成新页面
			if (page_id != null){
				// A numeric page_id becomes the file name directly, for example 42 gives
				// "<cache>/42.jsp", so no path check is needed here.
				path = RDCPEngine.getCachPath(false, RDCPEngine.CACHE_PAGE)
						.concat("/").concat(page_id.toString()).concat(".jsp");
			}else{
				if (StringUtil.isNull(page_code))
					throw new Exception("请指定页面ID或者页面编码来生成页面");
				// The code comes from the request, so it goes through cachePagePath, which
				// confirms the resulting file stays inside the cache directory.
				path = cachePagePath(sysCode.concat("_").concat(page_code));
			}
		}else{
			Context cxt = Context.create();
			cxt.setObject("request", request);
			cxt.setObject("session", request.getSession());
			// The engine gets the live response writer in this context, unlike genPage, which
			// supplies only the request and session.
			cxt.setObject("writer", response.getWriter());
			// The parameter map is copied so that adding _CurrUser does not change the request's
			// own map.
			Map params = new HashMap(request.getParameterMap());
			//处理部分参数
			params.put("_CurrUser", LoginUserSession.getLoginUserInfo());
			cxt.setParams(params);
			if (page_id != null){
				path = RDCPEngine.generate(page_id, cxt);
			}else{
				if (StringUtil.isNull(page_code))
					throw new Exception("请指定页面ID或者页面编码来生成页面");
				path = RDCPEngine.generate(sysCode, page_code, cxt);
			}
		}
		request.setAttribute("page_path", path);
		// Forwarding writes the response itself, so the method returns null and Struts renders no
		// result.
		request.getRequestDispatcher(path).forward(request, response);
		return null;
	}
	
	/**
	 * Builds "<cacheBase>/<fileName>.jsp" and refuses any name whose normalized path leaves the
	 * cache base. Backslashes are turned into slashes before URI normalization so Windows paths
	 * are checked too. Example: base "/cache/page" with fileName "A_x/../../../y" normalizes to
	 * "/y.jsp", which lacks the prefix "/cache/page/", so it is rejected. A remaining "../" shows
	 * that normalization could not resolve the path.
	 */
	private static String cachePagePath(String fileName) throws Exception {
		String base = RDCPEngine.getCachPath(false, RDCPEngine.CACHE_PAGE);
		String path = base.concat("/").concat(fileName).concat(".jsp");
		String normalizedBase = new URI(null, null, base.replace('\\', '/'), null).normalize().getPath();
		String normalized = new URI(null, null, path.replace('\\', '/'), null).normalize().getPath();
		String prefix = normalizedBase.endsWith("/") ? normalizedBase : normalizedBase.concat("/");
		if (!normalized.startsWith(prefix) || normalized.startsWith("../") || normalized.contains("/../"))
			throw new Exception("页面编码不合法");
		return path;
	}
	
	/**
	 * 生成页面缓存
	 * @return
	 * @throws Exception
	 */
	public JsonObject genPage() throws Exception {
		String sysCode = request.getParameter("_sysCode");
		if (StringUtil.isNull(sysCode))
			sysCode = ApplicationManager.getSystemCode();
		// page_code may hold several codes separated by commas. When it is empty, codes stays null
		// and that null is passed on to the engine.
		String codesStr = request.getParameter("page_code");
		String[] codes = null;
		if(!StringUtil.isNull(codesStr))
			codes = codesStr.split(",");
		Context cxt = Context.create();
		cxt.setObject("request", request);
		cxt.setObject("session", request.getSession());
		RDCPEngine.generate(sysCode,cxt,codes);
		return new JsonObject(new Header(0, "页面生成成功"), "");
	}
	
	/**
	 * 获取JSON模板
	 * @return
	 * @throws Exception
	 */
	public String generateJson() throws Exception{
		RDCCfgPage page = RDCPEngine.getPage(page_id);
		TemplateConfig template = (TemplateConfig) TemplateConfigParser.parse(page.getDefination());
		this.jsonTemplate = template;
		return "jsonTemplate";
	}
						
	public TemplateElementConfig getJsonTemplate() throws Exception {
		return this.jsonTemplate;
	}
	
	public String saveJson() throws Exception{
		
		// Everything below relies on this parsed tree: its root id picks the container, and its
		// nested sectors drive the rebuild.
		TemplateElementConfigJson jsonStruct = JSON.parseObject(templateStructs, TemplateElementConfigJson.class);
		
		//获取所有子元素ID 查找配置表信息
		JSONArray array = (JSONArray) JsonPath.read(templateStructs, "$..code");
		String[] element_id = new String[array.size()];
		for (int i = 0 ; i < array.size() ; i++){
			element_id[i] =  array.getString(i);
		}
		
		RDCCfgContainer container = RDCPEngine.getContainer(jsonStruct.getId());
		// The container's stored definition is the base. Only code, orientation and name are
		// overridden from the JSON, and other stored settings are kept.
		TemplateConfig template = (TemplateConfig) TemplateConfigParser.parse(container.getDefination());
		
		template.setCode(jsonStruct.getCode());
		template.setOrientation(jsonStruct.getOrientation());
		template.setName(jsonStruct.getName());
		
		// Top-level sectors are rebuilt here the same way fillSectors handles deeper levels, each
		// one being attached to the template.
		for(TemplateElementConfigJson jsonChild:jsonStruct.getSectors()){
			RDCCfgSector child= RDCPEngine.getSector(jsonChild.getId());
			SectorConfig sector = (SectorConfig) TemplateConfigParser.parse(child.getDefination());
			sector.setCode(jsonChild.getCode());
			sector.setOrientation(jsonChild.getOrientation());
			sector.setName(jsonChild.getName());
			
			fillSectors(jsonChild,sector);
			
			template.addSector(sector);
		}

		jsonTemplate = template;
		
		// The page update runs before the drop query, so the stored XML already reflects the new
		// tree when unused components are removed.
		String xml = TemplateConfigParser.serialize(template);
		
		//更新page
		CommonQueryHelper.executeResQuery(
				"/com/renletro/rdcp/engine/Q_CFG_PAGE.xml", 
				"Q_CFG_PAGE_DEF_UPDATE", ParamHelper.create(
						new String[]{"xml","page_id"}, new Object[]{xml,page_id}), 
						QueryContext.create());
		
		//删除未使用的组件
		CommonQueryHelper.executeResQuery(
				"/com/renletro/rdcp/engine/Q_CFG_PAGE.xml", 
				"Q_CFG_PAGE_DEF_UPDATE_DROP", ParamHelper.create(
						new String[]{"element_id","page_id"}, new Object[]{element_id,page_id}), 
						QueryContext.create());
		
		return "jsonTemplate";
	}
	
	/**
	 * Depth-first rebuild. For each JSON child it loads that sector's stored definition by id,
	 * overrides code, orientation and name, attaches it to the given parent, then recurses into
	 * its children. It returns the same config it received, now filled.
	 */
	public SectorConfig fillSectors(TemplateElementConfigJson jsonStructChild,SectorConfig config) throws Exception{
		for(TemplateElementConfigJson json:jsonStructChild.getSectors()){
			RDCCfgSector child= RDCPEngine.getSector(json.getId());
			SectorConfig sector = (SectorConfig) TemplateConfigParser.parse(child.getDefination());
			sector.setCode(json.getCode());
			sector.setOrientation(json.getOrientation());
			sector.setName(json.getName());
			
			config.addSector(sector);
			
			if(json.getSectors().size()!=0){
				fillSectors(json,sector);
			}
		}
		return config;
	}
	
	/**
	 * 显示元素属性面板
	 * @return
	 * @throws Exception
	 */
	public String properties() throws Exception {
		return "properties";
	}
	
	/**
	 * Errors are logged and replaced by an empty list, so the properties view still renders when
	 * the lookup fails.
	 */
	public List<Property> getElementProperties(){
		try{
			return RDCPEngine.getPropertis(page_id, element_id);
		}catch(Exception ex){
			log.error("获取元素属性失败", ex);
			return new ArrayList<Property>();
		}
	}
	
	/**
	 * 获取动态模版和静态模版的Config
	 * @return
	 * @throws Exception
	 */
	public TemplateConfig getTemplateConfig() throws Exception{
		// A non-empty templateId takes precedence. Otherwise the config is resolved from page_id.
		if(!StringUtil.isNull(templateId)){
			return RDCPEngine.getTemplateConfig(templateId);
		}
		return RDCPEngine.getTemplateConfig(page_id);
	}
	
	/**
	 * 根据element_id 获取配置
	 * @return
	 * @throws Exception
	 */
	public TemplateElementConfig getElement() throws Exception{
		// Only ele_type "container", in any case, selects a container. Any other value, or a
		// missing one, is treated as a sector id.
		if ("container".equalsIgnoreCase(request.getParameter("ele_type")))
			return TemplateConfigParser.parse(RDCPEngine.getContainer(element_id).getDefination());
		return TemplateConfigParser.parse(RDCPEngine.getSector(element_id).getDefination());
	}
	
	/**
	 * 生成菜单
	 * @return
	 * @throws Exception
	 */
	public JsonObject genMenu() throws Exception {
		// Modules, functions, menus and data-source functions are reloaded into FunctionHelper
		// before MenuHelper.loadMenus runs.
		FunctionHelper.loadAllModules();
		FunctionHelper.loadAllFunctions();
		FunctionHelper.loadAllMenus();
		FunctionHelper.loadAllDataSourceFunctions();
		MenuHelper.loadMenus();
		return new JsonObject(new Header(0, "菜单刷新完成"), "");
	}

	public void setPage_id(Long page_id) {
		this.page_id = page_id;
	}

	public void setElement_id(String element_id) {
		this.element_id = element_id;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public String getPage_code() {
		return page_code;
	}

	public void setPage_code(String page_code) {
		this.page_code = page_code;
	}

	public String getTemplateStructs() {
		return templateStructs;
	}

	public void setTemplateStructs(String templateStructs) {
		this.templateStructs = templateStructs;
	}
	
}
