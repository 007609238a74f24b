package com.renletro.service.report.config;

import com.alibaba.fastjson.JSON;
import com.renletro.foundation.utils.ToString;
import com.renletro.service.report.engine.IReportDataSource;

import java.util.HashMap;
import java.util.Map;

/**
 * 报表配置类.
 */
public class ReportConfig {
	/**
	 * Provider, renderer and datasource fields hold class names; the report engine instantiates
	 * each one per report run.
	 */
	private String name;
	private String title;
	private String renderer;
	private String xaxisName;
	private String xaxisProvider;
	private String seriesProvider;
	private String seriesGroupProvider;
	private String datasource;
	/**
	 * addParam, addParams and getParam use this map directly, so setParams must not be given null.
	 */
	private Map<String, Object> params = new HashMap<String, Object>();

	/**
	 * @return name 返回配置的名称
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            设置要配置的名称
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return title 返回标题
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title
	 *            设置标题
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return renderer 返回报表渲染的类名
	 */
	public String getRenderer() {
		return renderer;
	}

	/**
	 * @param renderer
	 *            设置 报表渲染类的名称
	 */
	public void setRenderer(String renderer) {
		this.renderer = renderer;
	}

	/**
	 * @return xaxisProvider 返回x轴提供类的名称
	 */
	public String getXaxisProvider() {
		return xaxisProvider;
	}

	/**
	 * @param xaxisProvider
	 *            设置 x轴提供类的名称
	 */
	public void setXaxisProvider(String xaxisProvider) {
		this.xaxisProvider = xaxisProvider;
	}

	/**
	 * @return seriesProvider 返回指标提供类的名称
	 */
	public String getSeriesProvider() {
		return seriesProvider;
	}

	/**
	 * @param seriesProvider
	 *            设置 指标提供类的名称
	 */
	public void setSeriesProvider(String seriesProvider) {
		this.seriesProvider = seriesProvider;
	}

	/**
	 * @return datasource 返回数据源类的名称
	 */
	public String getDatasource() {
		return datasource;
	}

	/**
	 * @param datasource
	 *            设置 数据源类的名称
	 */
	public void setDatasource(String datasource) {
		this.datasource = datasource;
	}

	/**
	 * @return seriesGroupProvider 返回指标分组类的名称
	 */
	public String getSeriesGroupProvider() {
		return seriesGroupProvider;
	}

	/**
	 * @param seriesGroupProvider
	 *            设置 指标分组类的名称
	 */
	public void setSeriesGroupProvider(String seriesGroupProvider) {
		this.seriesGroupProvider = seriesGroupProvider;
	}

	/**
	 * @return params 返回附加参数
	 */
	public Map<String, Object> getParams() {
		// Returns the live map, so changes made by callers show up in this config and in toJson
		// output.
		return params;
	}

	/**
	 * @param params
	 *            设置 附加参数
	 */
	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	/**
	 * 添加单个参数
	 * 
	 * @param name
	 *            参数名称
	 * @param value
	 *            参数值
	 */
	public void addParam(String name, Object value) {
		this.params.put(name, value);
	}

	/**
	 * 添加多个参数
	 * 
	 * @param params
	 *            参数集合
	 */
	public void addParams(Map<String, ? extends Object> params) {
		this.params.putAll(params);
	}

	/**
	 * 返回附加参数中指定名称的参数
	 * 
	 * @param name
	 *            参数名称
	 * @return 参数值
	 */
	public Object getParam(String name) {
		return this.params.get(name);
	}

	/**
	 * @return xaxisName 返回x轴名称
	 */
	public String getXaxisName() {
		return xaxisName;
	}

	/**
	 * @param xaxisName
	 *            设置 x轴名称
	 */
	public void setXaxisName(String xaxisName) {
		this.xaxisName = xaxisName;
	}

	/**
	 * 将实体转换成json
	 * 
	 * @return json字符串
	 */
	public String toJson() {
		return JSON.toJSONString(this);
	}

	/**
	 * 将json转换成报表配置实体
	 * @param json json字符串
	 * @return 配置实例
	 */
	public static ReportConfig fromJson(String json) {
		// Values under params come back as generic JSON objects and arrays rather than their
		// original types; the String[] in main returns as a JSON array.
		return JSON.parseObject(json, ReportConfig.class);
	}
	
	/**
	 * 测试
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		// Round trip demo: builds a config, prints its JSON, parses it back and prints the bean
		// fields for comparison.
		ReportConfig config = new ReportConfig();
		config.setName("TestReport");
		config.setTitle("测试报表");
		Map<String,String[]> map = new HashMap<String, String[]>();
		map.put("values", new String[] { "1", "2", "3", "4" });
		config.addParam("xaxis", map);
		config.setDatasource(IReportDataSource.class.getName());
		
		String json = JSON.toJSONString(config, true);
		System.out.println(json);
		
		config = JSON.parseObject(json, ReportConfig.class);
		String str = ToString.bean(config);
		System.out.println();
		System.out.println(str);
	}

}
