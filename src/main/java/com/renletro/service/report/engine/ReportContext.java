package com.renletro.service.report.engine;

import com.renletro.service.report.config.ReportConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * 报表生成引擎的上下文.
 */
public class ReportContext {
	/**
	 * The config is set by the caller; the provider and data source fields are filled by
	 * ReportEngine through the package-level setters before the data source runs.
	 */
	private ReportConfig config;
	private IReportDataSource reportDataSource;
	private IXAxisProvider xaxiProvider;
	private ISeriesProvider seriesProvider;
	private ISeriesGroupProvider seriesGroupProvider;
	private IReportRenderer   renderer;
	private Map<String, Object> cache = new HashMap<String, Object>();

	/**
	 * @return config 返回配置对象
	 */
	public ReportConfig getConfig() {
		return config;
	}

	/**
	 * @param config
	 *            设置 配置对象
	 */
	public void setConfig(ReportConfig config) {
		this.config = config;
	}


	/**
	 * @return reportDataSource 返回报表数据源
	 */
	public IReportDataSource getReportDataSource() {
		return reportDataSource;
	}

	/**
	 * @param reportDataSource
	 *            设置 报表数据源
	 */
	protected void setReportDataSource(IReportDataSource reportDataSource) {
		this.reportDataSource = reportDataSource;
	}

	/**
	 * @return xaxiProvider 返回X轴提供者实例
	 */
	public IXAxisProvider getXaxiProvider() {
		return xaxiProvider;
	}

	/**
	 * @param xaxiProvider
	 *            设置 X轴提供者实例
	 */
	protected void setXaxiProvider(IXAxisProvider xaxiProvider) {
		this.xaxiProvider = xaxiProvider;
	}

		/**
	 * @return seriesProvider 返回指标提供者实例
	 */
	public ISeriesProvider getSeriesProvider() {
		return seriesProvider;
	}

	/**
	 * @param seriesProvider
	 *            设置 指标提供者实例
	 */
	protected void setSeriesProvider(ISeriesProvider seriesProvider) {
		this.seriesProvider = seriesProvider;
	}

	/**
	 * @return renderer 返回报表渲染实现类实例
	 */
	public IReportRenderer getRenderer() {
		return renderer;
	}

	/**
	 * @param renderer 设置 报表渲染实现类实例
	 */
	protected void setRenderer(IReportRenderer renderer) {
		this.renderer = renderer;
	}

	/**
	 * @return seriesGroupProvider 返回指标分组提供实例
	 */
	public ISeriesGroupProvider getSeriesGroupProvider() {
		return seriesGroupProvider;
	}

	/**
	 * @param seriesGroupProvider 设置 指标分组提供实例
	 */
	protected void setSeriesGroupProvider(ISeriesGroupProvider seriesGroupProvider) {
		this.seriesGroupProvider = seriesGroupProvider;
	}

	/**
	 * 将对象存入缓存.
	 * @param key 缓存键值
	 * @param obj 缓存对象
	 */
	public void cache(String key,Object obj){
		// A null value is ignored, so caching null under a key keeps any earlier value for it.
		if(obj==null) return;
		this.cache.put(key,obj);
	}
	
	/**
	 * 从缓存中取出存储的对象
	 * @param key 缓存键值
	 * @return 缓存对象
	 */
	public <T> T getCache(String key,Class<T> clz){
		// The class argument is not checked; a wrong type fails with ClassCastException where the
		// result is assigned.
		return  (T)this.cache.get(key);
	}
	
	/**
	 * 取出指定类存入的缓存对象.
	 */
	public <T> T getCache(Class<T> clz){
		// HashMap order is unspecified, so when several cached values match the class, which one
		// is returned is not fixed.
		for(Map.Entry<String, Object> e:this.cache.entrySet()){
			if(e.getValue()!=null && clz.isInstance(e.getValue())){
				return (T)e.getValue();
			}
		}
		return null;
	}
}
