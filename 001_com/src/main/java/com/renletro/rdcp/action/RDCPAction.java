/*
 * Action behind the page-development center. It enters or leaves a system in the session, and
 * renders or generates pages from stored definitions through RDCPEngine. It also converts stored
 * template definitions to and from a JSON structure for editing, exposes element properties and
 * template configs, and reloads module, function and menu data. Request values arrive through the
 * setters into page_id, page_code, element_id and templateStructs. Methods that return a result
 * name such as jsonTemplate or properties leave their data in fields or getters for the view to
 * read.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RDCPAction extends BaseAction
{
	/**
	 * Identifies a page; when set it takes precedence over page_code in runPage.
	 */
	private Long page_id;
	private String page_code;
	/**
	 * Container or sector id used by getElement and getElementProperties.
	 */
	private String element_id;
	
	//模板id，用来单独获取本地的模板
	private String templateId;
	
	//模板结构，记录json结构的模板
	private String templateStructs;
	/**
	 * Set by generateJson and saveJson and read back through getJsonTemplate.
	 */
	private TemplateElementConfig jsonTemplate;
	
	@Override
	protected Object defaultAction() throws Exception
	{
		return null;
	}

	/**
	 * 进入开发中心时的初始化操作
	 * @return
	 * @throws Exception
	 */
	public String startDemo() throws Exception
	{
		String code = request.getParameter("code");
		
		String name = (String)CommonQueryHelper.executeResQuery(
				"/com/renletro/rdcp/system/Q_SYSTEM.xml", 
				"Q_GET_SYSTEM_NAME_BY_CODE", 
				ParamHelper.create(new String[]{"code"}, new Object[]{code}), 
				QueryContext.create());
		
		// The system code and the name returned by the query are stored under the two session keys
		// that exitDemo removes.
		request.getSession().setAttribute("_sunrise_framework_system_code",code);
		request.getSession().setAttribute("_sunrise_framework_system_name", name);
		
		return "_system_Index";
	}

	/**
	 * 退出
	 * @return
	 */
	public String exitDemo()
	{
		request.getSession().removeAttribute("_sunrise_framework_system_code");
		request.getSession().removeAttribute("_sunrise_framework_system_name");
		
		return "_system_Index";
	}
	
	/**
	 * 根据RDCPage的ID生成对应的JSP页面
	 * @return
	 * @throws Exception
	 */
	public String runPage() throws Exception
	{
		String path = null;
		// The _sysCode parameter overrides the application's own system code; an empty value falls
		// back to ApplicationManager.getSystemCode().
		String sysCode = request.getParameter("_sysCode");
		if(StringUtil.isNull(sysCode))
			sysCode = ApplicationManager.getSystemCode();
		
		// When rdcp-cache-gen-policy is 2, which is also the default if it is unset, nothing is
		// generated here and the path points at an already cached JSP. Example: page_id 42 gives
		// the cache directory plus /42.jsp, while sysCode SYS with page_code home gives
		// /SYS_home.jsp. Any other value generates the page on this request.
		if("2".equalsIgnoreCase(FrameworkConfig.getInstance().getParam("rdcp-cache-gen-policy","2")))
		{
			if(page_id != null)
				path = 
					RDCPEngine.getCachPath(false, RDCPEngine.CACHE_PAGE)
						.concat("/")
						.concat(page_id.toString())
						.concat(".jsp");
			else
			{
				if(StringUtil.isNull(page_code))
					throw new Exception("请指定页面ID或者页面编码来生成页面");
				
				// Both parts become part of a file name, so they are checked for slashes before
				// being joined.
				checkFileNamePart(sysCode);
				checkFileNamePart(page_code);
				
				path = 
					RDCPEngine.getCachPath(false, RDCPEngine.CACHE_PAGE)
						.concat("/")
						.concat(sysCode)
						.concat("_")
						.concat(page_code)
						.concat(".jsp");
			}
		}
		else
		{
			// The engine's context carries the request, the session, the response writer and the
			// request parameters plus the current login user under _CurrUser.
			Context cxt = Context.create();
			cxt.setObject("request", request);
			cxt.setObject("session", request.getSession());
			cxt.setObject("writer", response.getWriter());
			
			// Copied so _CurrUser can be added without writing into the request's parameter map,
			// which the servlet API returns unmodifiable.
			Map params = new HashMap(request.getParameterMap());
			params.put("_CurrUser", LoginUserSession.getLoginUserInfo());
			cxt.setParams(params);
			
			if(page_id != null)
				path = RDCPEngine.generate(page_id,cxt);
			else
			{
				if(StringUtil.isNull(page_code))
					throw new Exception("请指定页面ID或者页面编码来生成页面");
				
				path = RDCPEngine.generate(sysCode, page_code,cxt);
			}
		}
		
		// The chosen path is exposed as page_path and the request is forwarded to it, so no result
		// name is returned.
		request.setAttribute("page_path", path);
		request.getRequestDispatcher(path)
		   .forward(request, response);
		return null;
	}
	
	/**
	 * 缓存页面文件名的组成部分不能包含路径分隔符
	 * @param part
	 * @throws Exception
	 */
	private static void checkFileNamePart(String part) throws Exception
	{
		// Either slash kind rejects the part.
		if(part.indexOf('/') >= 0 || part.indexOf('\\') >= 0)
			throw new Exception("无效的页面编码: " + part);
	}
	
	/**
	 * 产生对应的界面文件,如果page_code为空，则生成当前系统所有的界面
	 * @return
	 * @throws Exception
	 */
	public JsonObject genPage() throws Exception
	{
		String sysCode = request.getParameter("_sysCode");
		if(StringUtil.isNull(sysCode))
			sysCode = ApplicationManager.getSystemCode();

		// A comma-separated value such as a,b yields codes [a, b]; an empty parameter leaves codes
		// null.
		String codesStr = request.getParameter("page_code");
		String codes[] = null;
		if(!StringUtil.isNull(codesStr))
			codes = codesStr.split(",");
		
		Context cxt = Context.create();
		cxt.setObject("request", request);
		
		cxt.setObject("session", request.getSession());
		RDCPEngine.generate(sysCode, cxt,codes);
		      
		return new JsonObject(new Header(0,"页面生成成功"),"");
	}
	
	/**
	 * 获取对应的JsonTemplate
	 * @return
	 * @throws Exception
	 */
	public String generateJson() throws Exception
	{
		// Parses the stored page definition into a TemplateConfig and keeps it for the
		// jsonTemplate result.
		RDCCfgPage page = RDCPEngine.getPage(page_id);
		
		TemplateConfig template = (TemplateConfig)TemplateConfigParser.parse(page.getDefination());
		jsonTemplate = template;
		
		return "jsonTemplate";
	}
	
	/**
	 * 获取对应的JsonTemplate
	 * @return
	 * @throws Exception
	 */
	public TemplateElementConfig getJsonTemplate() throws Exception
	{
		return jsonTemplate;
	}
	
	/**
	 * 保存对应的Json结构的Template
	 * @return
	 * @throws Exception
	 */
	public String saveJson() throws Exception
	{
		TemplateElementConfigJson jsonStruct = 
				JSON.parseObject(
						templateStructs,
						TemplateElementConfigJson.class);
		
		//构建要删除的元素id
		JSONArray array = (JSONArray)JsonPath.read(templateStructs, "$..code");
		// This local array hides the element_id field. It holds every code value found at any
		// depth of the posted JSON; a template coded t with sectors s1 and s2 yields the three
		// values t, s1 and s2.
		String element_id[] = new String[array.size()];
		for(int arrayIndex = 0;arrayIndex<array.size();arrayIndex++)
			element_id[arrayIndex] = array.getString(arrayIndex);

		// Rebuilt from the stored definition; the posted JSON only overrides code, orientation
		// and name.
		RDCCfgContainer container = RDCPEngine.getContainer(jsonStruct.getId());
		TemplateConfig template = (TemplateConfig)TemplateConfigParser.parse(container.getDefination());
		template.setCode(jsonStruct.getCode());
		template.setOrientation(jsonStruct.getOrientation());
		template.setName(jsonStruct.getName());
		
		// Each top-level sector is rebuilt from its own stored definition and given the posted
		// code, orientation and name. It is filled recursively with its nested sectors and only
		// then attached to the template.
		for(TemplateElementConfigJson jsonChild : jsonStruct.getSectors())
		{
			RDCCfgSector child = RDCPEngine.getSector(jsonChild.getId());
			SectorConfig sector = (SectorConfig)TemplateConfigParser.parse(child.getDefination());
			sector.setCode(jsonChild.getCode());
			sector.setOrientation(jsonChild.getOrientation());
			sector.setName(jsonChild.getName());
			
			fillSectors(jsonChild,sector);
			template.addSector(sector);
		}
		
		//保存原始xml,返回json给前台
		jsonTemplate = template;
		// The rebuilt template is serialized and written back as the page definition first. Then
		// the collected codes are passed with page_id to the second query.
		String xml = TemplateConfigParser.serialize(template);
		
		//更新首层模板
		CommonQueryHelper.executeResQuery(
				"/com/renletro/rdcp/engine/Q_CFG_PAGE.xml", 
				"Q_CFG_PAGE_DEF_UPDATE", 
				ParamHelper.create(new String[]{"xml" ,"page_id"}, new Object[]{xml,page_id}), 
				QueryContext.create());

		CommonQueryHelper.executeResQuery(
				"/com/renletro/rdcp/engine/Q_CFG_PAGE.xml",
				"Q_CFG_PAGE_DEF_UPDATE_DROP", 
				ParamHelper.create(new String[]{"element_id","page_id"}, new Object[]{element_id,page_id}), 
				QueryContext.create());
		
		return "jsonTemplate";
	}
	
	/**
	 * 对子元素的处理
	 * @param jsonStructChild
	 * @param config
	 */
	public SectorConfig fillSectors(
			TemplateElementConfigJson jsonStructChild,
			SectorConfig config) throws Exception
	{
		// Depth-first: each posted child is loaded by id, renamed from the JSON and attached to
		// config before its own children are filled. The same config object is returned.
		for(TemplateElementConfigJson json : jsonStructChild.getSectors())
		{
			RDCCfgSector child = RDCPEngine.getSector(json.getId());
			SectorConfig sector = (SectorConfig)TemplateConfigParser.parse(child.getDefination());
			sector.setCode(json.getCode());
			sector.setOrientation(json.getOrientation());
			sector.setName(json.getName());
			
			config.addSector(sector);
		
			if(json.getSectors().size()!=0)
				fillSectors(json,sector);
		}
		
		return config;
	}

	/**
	 * 获取element的属性
	 * @return
	 * @throws Exception
	 */
	public String properties() throws Exception
	{
		return "properties";
	}
	
	/**
	 * 获取element的属性
	 * @return
	 */
	public List<Property> getElementProperties() 
	{
		try
		{
			// Any failure is logged and turned into an empty list, so the properties view receives
			// no entries instead of an error.
			return RDCPEngine.getPropertis(page_id,element_id);
		}
		catch(Exception ex)
		{
			log.error("获取元素属性失败",ex);
			return new ArrayList<Property>();
		}
	}
	
	/**
	 * 获取模板配置
	 * @return
	 * @throws Exception
	 */
	public TemplateConfig getTemplateConfig() throws Exception
	{
		// A non-empty templateId takes precedence over page_id.
		if(!StringUtil.isNull(templateId))
		{
			return RDCPEngine.getTemplateConfig(templateId);
		}
		else
			return RDCPEngine.getTemplateConfig(page_id);
	}
	
	/**
	 *获取element
	 * @return
	 * @throws Exception
	 */
	public TemplateElementConfig getElement() throws Exception
	{
		// Only ele_type equal to container, ignoring case, loads a container; any other value,
		// including none, loads a sector with the same element_id.
		if("container".equalsIgnoreCase(request.getParameter("ele_type")))
			return TemplateConfigParser.parse(RDCPEngine.getContainer(element_id).getDefination());
		else
			return TemplateConfigParser.parse(RDCPEngine.getSector(element_id).getDefination());
	}

	/**
	 * 重新加载模块、功能和菜单信息
	 * @return
	 * @throws Exception
	 */
	public JsonObject genMenu() throws Exception
	{
		// Reloads in a fixed order: modules, functions, menus and data-source functions through
		// FunctionHelper, then MenuHelper's menus last.
		FunctionHelper.loadAllModules();
		FunctionHelper.loadAllFunctions();
		FunctionHelper.loadAllMenus();
		FunctionHelper.loadAllDataSourceFunctions();
		
		MenuHelper.loadMenus();
		
		return new JsonObject(new Header(0,"菜单刷新完成"),"");
	}

	public void setPage_id(Long page_id)
	{
		this.page_id = page_id;
	}

	public void setElement_id(String element_id)
	{
		this.element_id = element_id;
	}

	public String getPage_code()
	{
		return page_code;
	}

	public void setPage_code(String page_code)
	{
		this.page_code = page_code;
	}

	public String getTemplateStructs()
	{
		return templateStructs;
	}

	public void setTemplateStructs(String templateStructs)
	{
		this.templateStructs = templateStructs;
	}
}
