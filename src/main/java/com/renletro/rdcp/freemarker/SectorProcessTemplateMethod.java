/*
 * Template directive that renders a sector where it appears. It reads the sector parameter,
 * unwraps a StringModel, and accepts either a SectorConfig (using its element object) or an
 * ISector. The sector then writes into the template's current output using the thread's engine
 * Context. Any exception during processing is rethrown as a TemplateException carrying the cause.
 */
package com.renletro.rdcp.freemarker;

import com.renletro.rdcp.config.SectorConfig;
import com.renletro.rdcp.engine.Context;
import com.renletro.rdcp.sector.ISector;

import freemarker.core.Environment;
import freemarker.ext.beans.StringModel;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import java.io.IOException;
import java.util.Map;

/**
 * 在模板中引入tag，以处理Sector节点
 *
 */
public class SectorProcessTemplateMethod implements TemplateDirectiveModel {

	private SectorProcessTemplateMethod(){}
	
	private static SectorProcessTemplateMethod instance = new SectorProcessTemplateMethod();
	
	public static SectorProcessTemplateMethod getInstance(){
		return instance;
	}
	
	@SuppressWarnings("rawtypes")
	public void execute(Environment env, Map params, TemplateModel[] models, TemplateDirectiveBody body)
			throws TemplateException, IOException {
		//尝试从参数中获取
		Object o = params.get("sector");
		if(o == null )
			throw new TemplateException("必须指定sector参数",env);
		
		ISector sector = null;
		if(o instanceof StringModel){
			o = ((StringModel) o).getWrappedObject();
		}
		
		if(o instanceof SectorConfig){
			sector = ((SectorConfig)o).getElementObject();
		}else if(o instanceof ISector){
			sector = ((ISector)o);
		}else{
			throw new TemplateException("传入的参数不是一个 ISector 对象，也不是一个 SectorConfig 对象",env);
		}
		
		try{
			// Writing to env.getOut() puts the sector output at the directive's position; the
			// directive body and loop variables are not used.
			sector.process(Context.get(), env.getOut());
		}catch(Exception ex){
			throw new TemplateException("Sector处理失败",ex,env);
		}
	}

}
