/*
 * Web action that drives code generation. Request parameters bound through the setters pick a
 * table by TABLE_ID and supply column and search arrays. generate() merges these into the TableObj
 * loaded by the service and hands a map built from it to CodegenHelper. prase() instead parses the
 * PDM model named by PDM_NAME and has the object-info service store its tables and columns. Each
 * action instance creates its own services, and setService can replace the default
 * ICodeGenService.
 */
package com.renletro.framework.codegen.action;

import com.renletro.framework.codegen.CodegenHelper;
import com.renletro.framework.codegen.entity.TableObj;
import com.renletro.framework.codegen.service.ICodeGenService;
import com.renletro.framework.codegen.service.IObjInfoService;
import com.renletro.framework.codegen.service.impl.CodeGenServiceImpl;
import com.renletro.framework.codegen.service.impl.ObjInfoServiceImpl;
import com.renletro.framework.pdm.Parser;
import com.renletro.rdcp.dbdesign.entity.PDM;
import com.renletro.framework.struts2.BaseAction;

import java.util.Map;

public class CodegenAction extends BaseAction
{
	/**
	 * Id of the core_b_obj_info row whose name, code and attributes generate() loads through the
	 * service.
	 */
	private long TABLE_ID;
	private String [] COL_NAME;
	private String [] COL_CODE;
	/**
	 * Search arrays from the request are passed unchanged to TableObj's SEARCH_* properties.
	 */
	private String [] search_name;
	private String [] search_code;
	private String [] search_type;
	private String PDM_NAME;
	private ICodeGenService service = new CodeGenServiceImpl();
	private IObjInfoService gen = new ObjInfoServiceImpl();
	public CodegenAction() throws Exception
	{
		super();
	}
	@Override
	protected Object defaultAction() throws Exception
	{
		return null;
	}
	
	public void generate() throws Exception 
	{
		// The service loads the stored metadata first, and the request arrays are then assigned
		// onto it. A parameter missing from the request passes null into the matching TableObj
		// property.
		TableObj t = service.getInfo(TABLE_ID);
		t.setSEARCH_NAME(search_name);
		t.setSEARCH_CODE(search_code);
		t.setSEARCH_TYPE(search_type);
		t.setCols_code(COL_CODE);
		t.setCols_name(COL_NAME);
		Map params = CodegenHelper.generateMap(t);
		CodegenHelper.generate(params);
	}
	
	public String prase() throws Exception
	{
		// The model is parsed before prepare runs, so a parse failure throws before any row is
		// inserted.
		PDM pdm = Parser.pdmParser(PDM_NAME);
		gen.prepare(pdm);
		return "success";
	}
	public long getTABLE_ID()
	{
		return TABLE_ID;
	}
	public void setTABLE_ID(long table_id)
	{
		TABLE_ID = table_id;
	}
	public String[] getCOL_NAME()
	{
		return COL_NAME;
	}
	public void setCOL_NAME(String[] col_name)
	{
		COL_NAME = col_name;
	}
	public String[] getCOL_CODE()
	{
		return COL_CODE;
	}
	public void setCOL_CODE(String[] col_code)
	{
		COL_CODE = col_code;
	}
	public String getPDM_NAME()
	{
		return PDM_NAME;
	}
	public void setPDM_NAME(String pdm_name)
	{
		PDM_NAME = pdm_name;
	}
	public ICodeGenService getService()
	{
		return service;
	}
	public void setService(ICodeGenService service)
	{
		this.service = service;
	}
	public String[] getSearch_name()
	{
		return search_name;
	}
	public void setSearch_name(String[] search_name)
	{
		this.search_name = search_name;
	}
	public String[] getSearch_code()
	{
		return search_code;
	}
	public void setSearch_code(String[] search_code)
	{
		this.search_code = search_code;
	}
	public String[] getSearch_type()
	{
		return search_type;
	}
	public void setSearch_type(String[] search_type)
	{
		this.search_type = search_type;
	}
}
