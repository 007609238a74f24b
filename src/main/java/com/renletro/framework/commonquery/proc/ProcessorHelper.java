/*
 * Keeps a name-keyed registry of query pre/post processors and runs the ones attached to a query.
 * The static block fills the registry with the built-in processors and then with those from the
 * default configuration. before and after pick processors by type, sort them by sequence and call
 * each one, collecting any failures into a ProcessResult. A processor is found by name in the
 * registry or, when no name is given, created from a class name.
 */
package com.renletro.framework.commonquery.proc;

import com.renletro.foundation.utils.ClassUtils;
import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.Configuration;
import com.renletro.framework.commonquery.config.ProcessorInfo;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 查询预/后处理器帮助类
 */
public class ProcessorHelper {

	/**
	 * Orders processor entries by their seq text parsed as an integer; an entry whose seq parses
	 * to null counts as -1. Example: seqs "2", none and "1" run in the order none, "1", "2".
	 */
	static class ProcessorInfoComparator implements Comparator<ProcessorInfo> {

		/** (非 Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(ProcessorInfo o1, ProcessorInfo o2) {
			Integer i1 = StringUtil.getInt(o1.getSeq());
			Integer i2 = StringUtil.getInt(o2.getSeq());
			if (i1 == null) {
				i1 = -1;
			}
			if (i2 == null) {
				i2 = -1;
			}
			return i1 - i2;
		}

	}

	/** 保存所有的处理器 */
	private static Map<String, IQueryProcessor> processorMap = new StringHashMap<>(true);

	/**
	 * One comparator instance is shared because it holds no state.
	 */
	private static ProcessorInfoComparator comparator = new ProcessorInfoComparator();

	private static Log log = LogFactory.getLog(ProcessorHelper.class);

	static {

		// 注册默认处理器
		registerProcessor(new CheckCountProcessor());
		registerProcessor(new QueryRefProcessor());
		registerProcessor(new ScriptProcessor());
		registerProcessor(new SetValueProcessor());

		// 初始化默认配置文件中的预/后处理器
		try {
			// Configured processors are registered after the built-ins, so a configured processor
			// with the same name replaces the built-in map entry.
			for (IQueryProcessor processor : Configuration.defaultConfiguration().getProcessors()) {
				registerProcessor(processor);
			}
		} catch (Exception ex) {
			log.error("初始化自定义预/后处理器失败", ex);
		}
	}

	public static ProcessResult before(QueryContext cxt) {
		return process(cxt, 0);
	}

	public static ProcessResult after(QueryContext cxt) {
		return process(cxt, 1);
	}

	private static ProcessResult process(QueryContext cxt, int type) {
		ProcessResult result = new ProcessResult();
		ProcessorInfo[] infos = cxt.getQuery().getProcessors();
		// Arrays.sort on objects is stable, so entries with equal seq keep their configured order.
		Arrays.sort(infos, comparator);
		IQueryProcessor p = null;
		int errorCount = 0;// 发生错误数
		ProcessorInfo currentInfo = null;
		for (ProcessorInfo info : infos) {
			try {
				// Type 0 runs only entries whose type is "before", and type 1 runs only "after"
				// entries; entries of any other type are skipped by both.
				if (type == 0 && "before".equalsIgnoreCase(info.getType()) || type == 1 && "after".equalsIgnoreCase(info.getType())) {
					currentInfo = info;
					p = ProcessorHelper.getProcessor(currentInfo);
					if (p != null) {
						p.process(cxt, currentInfo);
					} else {
						log.warn(new StringBuilder("查询[").append(cxt.getQuery().getCode()).append("]中不存在名称为[").append(info.getName())
								.append("]的QueryProcessor，忽略执行").toString());
					}
				}
			} catch (Exception ex) {
				// After a failure the loop moves on unless break-on-error is "true". The result
				// keeps code 1 and the latest exception, and the success code is set only when no
				// processor failed.
				errorCount++;
				log.error(new StringBuilder("执行预/后处理器[").append(currentInfo.getName()).append("]失败").toString(), ex);
				result.setResult(1);
				result.setException(ex);
				result.setMessage("执行QueryProcessor失败");
				if ("true".equalsIgnoreCase(currentInfo.getBreakOnError())) {
					result.setBreak("true".equalsIgnoreCase(currentInfo.getBreakOnError()));
					return result;
				}
			}
		}
		if (errorCount == 0) {
			result.setResult(0);
			result.setMessage("执行QueryProcessor成功");
		}
		return result;
	}

	/**
	 * 获取某一个预/后处理器操作
	 * 
	 * @param info
	 * @return
	 */
	public static IQueryProcessor getProcessor(ProcessorInfo info) {
		// A non-empty name wins over the class name. A class-name lookup creates a new instance on
		// every call without adding it to the registry. If creation fails it returns null, which
		// the caller logs as a missing processor.
		if (!StringUtil.isNull(info.getName())) {
			return processorMap.get(info.getName());
		} else if (!StringUtil.isNull(info.getClassName())) {
			try {
				return ClassUtils.instanceObj(IQueryProcessor.class, info.getClassName());
			} catch (Exception ex) {
				log.error(new StringBuilder("初始化 QueryProcessor [").append(info.getClassName()).append("] 失败").toString(), ex);
				return null;
			}
		}
		return null;
	}

	/**
	 * 注册预/后处理器
	 * 
	 * @param qp
	 */
	public static void registerProcessor(IQueryProcessor qp) {
		processorMap.put(qp.getName(), qp);
	}

	/**
	 * 注册预/后处理器
	 * 
	 * @param className
	 *            预/后处理器类名
	 */
	public static void registerProcessor(String name, String className) {
		try {
			// The presence check uses the given name, but the instance is stored under its own
			// getName(), so the two keys can differ.
			if (!processorMap.containsKey(name)) {
				log.info(new StringBuilder("外部注册查询处理器:[").append(className).append("]").toString());
				IQueryProcessor gp = ClassUtils.instanceObj(IQueryProcessor.class, className);
				registerProcessor(gp);
			}
		} catch (Exception ex) {
			log.error(new StringBuilder("外部注册查询处理器类名:[").append(className).append("]时出错.").toString(), ex);
		}
	}
}
