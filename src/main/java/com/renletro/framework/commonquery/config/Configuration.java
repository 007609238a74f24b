/*
 * Gathers the class names of custom executors, functions and processors from an XML resource, and
 * creates instances of them on request. defaultConfiguration builds a single shared instance under
 * the class lock and reuses it on every later call. It also does this when the resource is
 * missing, in which case all three lists stay empty. load only appends names found by a SAX
 * handler. Each get method creates fresh objects through ClassUtils on every call, in the order
 * the elements appeared in the document.
 */
package com.renletro.framework.commonquery.config;

import com.renletro.foundation.utils.ClassUtils;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.func.IQueryFunction;
import com.renletro.framework.commonquery.proc.IQueryProcessor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 通用查询的自定义扩展配置：非内置的查询执行器、函数和预/后处理器。
 * <p>
 * 默认配置从类路径资源 {@value #DEFAULT_RESOURCE} 读取，格式：
 * 
 * <pre>
 * &lt;commonquery-config&gt;
 *     &lt;executor class="实现 IQueryExecutor 的类名"/&gt;
 *     &lt;function class="实现 IQueryFunction 的类名"/&gt;
 *     &lt;processor class="实现 IQueryProcessor 的类名"/&gt;
 * &lt;/commonquery-config&gt;
 * </pre>
 * 
 * 类名也可以写成元素的内容。资源不存在时没有任何自定义扩展。
 */
public class Configuration {
	private static Log log = LogFactory.getLog(Configuration.class);

	/**
	 * 默认配置的类路径资源
	 */
	public final static String DEFAULT_RESOURCE = "/commonquery-config.xml";

	/**
	 * Stays null until the first successful defaultConfiguration call.
	 */
	private static Configuration DEFAULT = null;

	/**
	 * These lists only grow: calling load twice on the same instance registers each name twice.
	 */
	private List<String> executorClasses = new ArrayList<String>();
	private List<String> functionClasses = new ArrayList<String>();
	private List<String> processorClasses = new ArrayList<String>();

	private Configuration() {
	}

	/**
	 * 取默认配置（只装载一次）
	 * 
	 * @return
	 * @throws Exception
	 *             配置资源格式错误
	 */
	public static synchronized Configuration defaultConfiguration() throws Exception {
		if (DEFAULT == null) {
			Configuration cfg = new Configuration();
			InputStream in = Configuration.class.getResourceAsStream(DEFAULT_RESOURCE);
			if (in != null) {
				try {
					cfg.load(in);
				} finally {
					// The stream is closed in a finally block, so it is closed even when parsing
					// throws.
					in.close();
				}
			} else {
				log.debug(new StringBuilder("未找到通用查询扩展配置 [").append(DEFAULT_RESOURCE).append("]，不加载自定义扩展").toString());
			}
			// Assigned only after load returns normally, so a parse error leaves DEFAULT null and
			// the next call reads the resource again.
			DEFAULT = cfg;
		}
		return DEFAULT;
	}

	/**
	 * 从流中读取配置
	 * 
	 * @param in
	 * @throws Exception
	 */
	public void load(InputStream in) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// These features stop the parser from resolving external entities declared in the
			// document. If the parser rejects a feature, it keeps its own default setting.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// 解析器不支持这些特性时沿用默认设置
		}
		factory.newSAXParser().parse(in, new DefaultHandler() {
			// Holds the class attribute and the accumulated text of the element that is currently
			// open. Both are reset at every start and end tag, so text from one element never
			// leaks into the next.
			private String clz = null;
			private StringBuilder text = new StringBuilder();

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				clz = attributes.getValue("class");
				text.setLength(0);
			}

			@Override
			public void characters(char[] ch, int start, int length) throws SAXException {
				text.append(ch, start, length);
			}

			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				// The class attribute wins over the element text. For example, <function
				// class="a.B">x.Y</function> registers "a.B". Tag names match case-insensitively,
				// and any other element, including the root, adds nothing.
				String name = StringUtil.isNull(clz) ? text.toString().trim() : clz.trim();
				if (!StringUtil.isNull(name)) {
					if ("executor".equalsIgnoreCase(qName)) {
						executorClasses.add(name);
					} else if ("function".equalsIgnoreCase(qName)) {
						functionClasses.add(name);
					} else if ("processor".equalsIgnoreCase(qName)) {
						processorClasses.add(name);
					}
				}
				clz = null;
				text.setLength(0);
			}
		});
	}

	/**
	 * 实例化配置的查询执行器
	 * 
	 * @return
	 * @throws Exception
	 */
	public IQueryExecutor[] getExecutors() throws Exception {
		// Any class that fails to instantiate makes the whole call throw, and no partial array is
		// returned.
		return instances(IQueryExecutor.class, executorClasses).toArray(new IQueryExecutor[0]);
	}

	/**
	 * 实例化配置的函数
	 * 
	 * @return
	 * @throws Exception
	 */
	public IQueryFunction[] getFunctions() throws Exception {
		return instances(IQueryFunction.class, functionClasses).toArray(new IQueryFunction[0]);
	}

	/**
	 * 实例化配置的预/后处理器
	 * 
	 * @return
	 * @throws Exception
	 */
	public IQueryProcessor[] getProcessors() throws Exception {
		return instances(IQueryProcessor.class, processorClasses).toArray(new IQueryProcessor[0]);
	}

	/**
	 * Keeps the order of names, so the instances appear in the same order as the configuration
	 * lists them.
	 */
	private <T> List<T> instances(Class<T> clz, List<String> names) throws Exception {
		List<T> list = new ArrayList<T>();
		for (String name : names) {
			list.add(ClassUtils.instanceObj(clz, name));
		}
		return list;
	}
}
