/*
 * Supplies Query definitions, either from generated XML cache files or straight from configuration
 * tables. getQuery picks the source from the "rdcp-cache-gen-policy" parameter. At "2", which is
 * the default, it reads a QueryConfig built once from the query cache directory. Otherwise
 * loadQueryBasic reads the query row, and loadQueryDetail adds its params, processors and
 * processor params through named statements in Q_CFG_QUERY.xml. generate loads each matching row
 * the same way and writes it as "<sysCode>_<code>.xml", the file name the cached lookup asks for.
 */
package com.renletro.rdcp.query.service;

import com.renletro.foundation.dbutil.BeanHandler;
import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.foundation.dbutil.ResultSetBeanConverter;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.ParamInfo;
import com.renletro.framework.commonquery.config.ProcessorInfo;
import com.renletro.framework.commonquery.config.Query;
import com.renletro.framework.commonquery.config.QueryConfig;
import com.renletro.framework.core.ApplicationManager;
import com.renletro.framework.core.FrameworkConfig;
import com.renletro.rdcp.engine.RDCPEngine;

import java.io.File;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RDCPQueryConfigService {
    
	/**
	 * Built on the first cached lookup and reused after that; nothing in this class rebuilds it.
	 */
	private static QueryConfig cacheConfig = null;
	
	public static Query getQuery(String sysCode, String queryCode) throws Exception {		
		if("2".equalsIgnoreCase(FrameworkConfig.getInstance().getParam("rdcp-cache-gen-policy", "2"))){			
			if(cacheConfig==null){
				cacheConfig = QueryConfig.createConfig(RDCPEngine.getCachPath(true, RDCPEngine.CACHE_QUERY));
			}
			
			// System "OA" with query "Q1" looks up "OA_Q1.xml", the same name generateQueryFile
			// writes.
			return cacheConfig.getQuery(sysCode+"_"+queryCode+".xml",queryCode,0);
		}
		
		Query qry =  loadQueryBasic(sysCode, queryCode);
		loadQueryDetail(qry);
		return qry;
	}
	
	
	@SuppressWarnings("unchecked")
	private static Query loadQueryBasic(String sysCode, String queryCode) throws Exception {
		// A null or empty system code falls back to the application code. The bean handler maps
		// the first row to a Query, and when there is no row the result is null, which raises the
		// exception below.
		Query qry = CommonQueryHelper.executeResQuery(
				"/com/renletro/rdcp/query/Q_CFG_QUERY.xml", 
				"Q_QUERY_INFO",
				ParamHelper.create(new String[] {"sys_code","code"},new Object[]{StringUtil.isNull(sysCode)?ApplicationManager.getSystemCode():sysCode,queryCode}),
				QueryContext.create(), 
				new BeanHandler<Query>(Query.class));
		if (qry == null) {
			throw new Exception("系统中不存在编码为 [" + queryCode + "] 的查询");
		}
		return qry;
	}
	
	
	/**
	 * All three lookups share one context. Processor params are loaded one query per processor,
	 * after the processor list has been read.
	 */
	private static void loadQueryDetail(final Query qry) throws Exception {
		final QueryContext cxt = QueryContext.create();

		CommonQueryHelper.executeResQuery(
				"/com/renletro/rdcp/query/Q_CFG_QUERY.xml", 
				"Q_QUERY_PARAM_LIST",
				ParamHelper.create(new String[]{"query_id"},new Object[]{qry.getId()}),
				cxt, new ResultSetHandler<Object>() {
					public Object handle(ResultSet rs) throws Exception {
						while(rs.next()){
							// A TEMPLATE_FLAG of 1 marks the param value as a template;
							// generateQueryFile later writes this as the freemarker attribute.
							qry.addParam(rs.getString("CODE"), rs.getString("VALUE"), rs.getInt("TEMPLATE_FLAG") == 1);
						}
						return null;
					}
				});
		
		@SuppressWarnings("unchecked")
		List<ProcessorInfo> processors = CommonQueryHelper.executeResQuery(
				"/com/renletro/rdcp/query/Q_CFG_QUERY.xml", 
				"Q_QUERY_PROCESSOR_LIST",
				ParamHelper.create(new String[]{"query_id"},new Object[]{qry.getId()}),
				cxt, new ResultSetHandler<List<ProcessorInfo>>() {
					// The list belongs to this handler instance, and a fresh instance is created
					// on each loadQueryDetail call.
					List<ProcessorInfo> processors = new ArrayList<ProcessorInfo>();
					
					public List<ProcessorInfo> handle(ResultSet rs) throws Exception {
						while(rs.next()){
							ProcessorInfo processorInfo = new ProcessorInfo();
							processorInfo.setId(rs.getLong("ID"));
							processorInfo.setName(rs.getString("NAME"));
							processorInfo.setClassName(rs.getString("CLASSNAME"));
							int type = rs.getInt("TYPE");
							// TYPE 0 becomes "before" and 1 becomes "after"; any other value
							// leaves the type unset.
							if(type == 0){
								processorInfo.setType("before");
							}else if(type == 1){
								processorInfo.setType("after");
							}
							processorInfo.setSeq(String.valueOf(rs.getInt("SEQ")));
							processorInfo.setBreakOnError(rs.getString("BREAKONERROR"));
							processors.add(processorInfo);
						}
						return processors;
					}
				});
		
		// Each processor gets its params before it is attached, and processors are attached in the
		// order the rows came back.
		if(processors != null){
			for(final ProcessorInfo p : processors){
				CommonQueryHelper.executeResQuery(
					"/com/renletro/rdcp/query/Q_CFG_QUERY.xml", 
					"Q_QUERY_PROCESSOR_PARAM_LIST",
					ParamHelper.create(new String[]{"processor_id"},new Object[]{p.getId()}),
					cxt, new ResultSetHandler<Object>() {
						public Object handle(ResultSet rs) throws Exception {
							while(rs.next()){
								p.addParam(rs.getString("CODE"), rs.getString("VALUE"));
							}
							return null;
						}
					});
				qry.addProcessor(p);
			}
		}
	}	

	 

	/**
	 * sysCode and the code array go to Q_QUERY_INFO unchanged. Each row is mapped to a new Query
	 * with a converter built from the result-set metadata, then gets its detail and a file. These
	 * steps run while the outer result set is still being read.
	 */
	@SuppressWarnings("unchecked")
	public static void generate(String sysCode,String[] queryCode) throws Exception {
		final String sysC = sysCode;
		
		CommonQueryHelper.executeResQuery(
				"/com/renletro/rdcp/query/Q_CFG_QUERY.xml", 
				"Q_QUERY_INFO",
				ParamHelper.create(new String[] {"sys_code","code"},new Object[]{sysCode,queryCode}),
				QueryContext.create(), 
				new ResultSetHandler<Query>(){

					public Query handle(ResultSet rs) throws Exception {
						ResultSetBeanConverter<Query> converter = new ResultSetBeanConverter<Query>(rs.getMetaData(), Query.class);
						while(rs.next()){
							Query qry = new Query();
							converter.convert(rs, qry);
							
							loadQueryDetail(qry);
							
							generateQueryFile(sysC,qry);
						}
						return null;
					}
			
		});
		
	}
	
	private static void generateQueryFile(String sysCode, Query qry) throws Exception{
		// Written into the same cache directory getQuery reads, under "<sysCode>_<code>.xml"; an
		// existing file is overwritten.
		File file = new File(RDCPEngine.getCachPath(true, RDCPEngine.CACHE_QUERY), sysCode+"_"+qry.getCode()+".xml");		
		// One encoding value feeds both the writer and the XML declaration, so the two always
		// agree.
		String encoding = FrameworkConfig.getInstance().getParam("rdcp-cache-xml-encoding", "UTF-8");
		PrintWriter out = new PrintWriter(file, encoding);
		out.println("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
		out.println("<query-config>");
		// A null result is written as an empty attribute instead of the text "null".
		out.println("    <query id=\""+qry.getCode()+"\" type=\""+qry.getExecutor()+"\" result=\""+(qry.getResult()==null?"":qry.getResult())+"\">");
		// The statement sits in CDATA, so SQL characters such as "<" need no escaping.
		out.println("        <stmt><![CDATA[");
		out.println(qry.getStmt());
		out.println("        ]]></stmt>");
		
		out.println();
		ProcessorInfo[] processors = qry.getProcessors();
		if(processors != null){
			for(ProcessorInfo p : processors){
				out.println("        <processor name=\""+p.getName()+"\" type=\""+p.getType()+"\" seq=\""+p.getSeq()+"\" break=\""+p.getBreakOnError()+"\">");
				for(Map.Entry<String, String> pa : p.getParamSet()){
					out.println("            <param name=\""+pa.getKey()+"\"><![CDATA["+pa.getValue()+"]]></param>");
				}
				out.println("        </processor>");
			}
		}
		
		out.println();
		
		// Query params are written after the processors, each with its freemarker flag and its
		// value in CDATA.
		for(Map.Entry<String, ParamInfo> p : qry.getParamMap().entrySet()){
			out.println("        <param name=\""+p.getKey()+"\" freemarker=\""+p.getValue().isFreemarker()+"\"><![CDATA["+p.getValue().getValue()+"]]></param>");
		}
		
		
		out.println("    </query>");
		out.println("</query-config>");
		out.flush();
		out.close();
	}
}
