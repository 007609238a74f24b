/*
 * Lazily created singleton that builds a report from a context. generateReport turns each class
 * name in the config into an instance and stores the providers and renderer on the context. It
 * then passes the data source's data set to the renderer. A ReportException passes through
 * unchanged, and any other exception is wrapped in a new ReportException.
 */
package com.renletro.service.report.engine;

import com.renletro.foundation.utils.ClassUtils;
import com.renletro.service.report.config.ReportConfig;

/**
 * 报表生成引擎.
 */
public class ReportEngine {
	private static ReportEngine engine = null;

	public static ReportEngine instance() {
		if (engine == null) {
			engine = new ReportEngine();
		}
		return engine;
	}
	private ReportEngine(){}
	
	/**
	 * 生成报表
	 * @param context 报表生成上下文
	 * @return 报表内容
	 * @throws ReportException 报表产生错误
	 */
	@SuppressWarnings("unchecked")
	public <T> T generateReport(ReportContext context) throws ReportException {
		try{
			// 将配置文件中的各实例对象加载到上下文中
			ReportConfig config = context.getConfig();
			IReportDataSource rptDs = ClassUtils.instanceObj(IReportDataSource.class,config.getDatasource());
			context.setReportDataSource(rptDs);
			
			IXAxisProvider xPrv = ClassUtils.instanceObj(IXAxisProvider.class,config.getXaxisProvider());
			context.setXaxiProvider(xPrv);
			
			ISeriesProvider sPrv = ClassUtils.instanceObj(ISeriesProvider.class,config.getSeriesProvider());
			context.setSeriesProvider(sPrv);
			
			ISeriesGroupProvider sgPrv = ClassUtils.instanceObj(ISeriesGroupProvider.class,config.getSeriesGroupProvider());
			context.setSeriesGroupProvider(sgPrv);

			// Every provider is set on the context before the data source runs, so the data source
			// and the renderer can reach them through the context.
			IReportRenderer<T> renderer = ClassUtils.instanceObj(IReportRenderer.class,config.getRenderer());
			context.setRenderer(renderer);
			
			// 请求数据结构
			ReportDataSet dataSet = rptDs.getReportDataSet(context);
			
			return renderer.renderReport(dataSet, context);
		}catch(ReportException rex){
			throw rex;
		}catch(Exception ex){
			throw new ReportException("生成报表失败",ex);
		}
	}
}
