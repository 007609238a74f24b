package com.renletro.framework.commonquery;

import com.renletro.foundation.utils.StringHashMap;
import com.renletro.framework.commonquery.config.Query;
import com.renletro.framework.commonquery.config.QueryConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * 查询的运行上下文。
 * <p>
 * 保存一次查询运行所需的全部信息：使用的查询配置（QueryConfig）、当前执行的查询、调用方传入的参数、
 * 查询配置中 &lt;param&gt; 处理后的查询参数，以及运行时绑定的对象（如 _Sunrise_Request、
 * _Sunrise_Response、_Sunrise_PageInfo、_Sunrise_ResultHandler、_Sunrise_Writer 等）。
 * <p>
 * 每个线程有一个“当前”上下文（{@link #current()}）：由 {@link #create()} 创建的上下文，或最近一次
 * 在本线程中开始执行查询（{@link #setQuery(Query)}）的上下文。
 */
public class QueryContext {
	/**
	 * 当前线程中的查询上下文
	 */
	private final static ThreadLocal<QueryContext> CURRENT = new ThreadLocal<QueryContext>();

	/**
	 * 查询配置，未设置时使用 QueryConfig.defaultConfig()
	 */
	private QueryConfig config = null;

	/**
	 * 当前执行的查询
	 */
	private Query query = null;

	/**
	 * 调用方传入的查询参数
	 */
	private Map<String, Object> params = new HashMap<String, Object>();

	/**
	 * 查询配置中定义的参数（已经过 freemarker 处理），名称不区分大小写
	 */
	private Map<String, String> queryParams = new StringHashMap<String>(true);

	/**
	 * 运行时绑定的对象
	 */
	private Map<String, Object> objects = new HashMap<String, Object>();

	private QueryContext() {
	}

	/**
	 * 创建一个使用默认查询配置的上下文，并设为当前线程的上下文
	 * 
	 * @return
	 */
	public static QueryContext create() {
		return create(null);
	}

	/**
	 * 创建一个使用指定查询配置的上下文，并设为当前线程的上下文
	 * 
	 * @param config
	 *            查询配置，为null时使用默认配置
	 * @return
	 */
	public static QueryContext create(QueryConfig config) {
		QueryContext cxt = new QueryContext();
		cxt.config = config;
		CURRENT.set(cxt);
		return cxt;
	}

	/**
	 * 取当前线程中的上下文，没有时返回null
	 * 
	 * @return
	 */
	public static QueryContext current() {
		return CURRENT.get();
	}

	/**
	 * 复制上下文：复制查询配置和运行时绑定的对象（请求、响应、分页信息等）
	 * 
	 * @param withParams
	 *            为true时同时复制当前的查询、参数和查询参数；为false时新上下文的参数为空，留给执行的查询设置
	 * @return 新的上下文（不改变当前线程的上下文）
	 */
	public QueryContext copy(boolean withParams) {
		QueryContext cxt = new QueryContext();
		cxt.config = this.config;
		cxt.objects.putAll(this.objects);
		if (withParams) {
			cxt.query = this.query;
			cxt.params.putAll(this.params);
			cxt.queryParams.putAll(this.queryParams);
		}
		return cxt;
	}

	/**
	 * 取查询配置，未设置时返回默认配置
	 * 
	 * @return
	 */
	public QueryConfig getConfig() {
		return config == null ? QueryConfig.defaultConfig() : config;
	}

	public void setConfig(QueryConfig config) {
		this.config = config;
	}

	public Query getQuery() {
		return query;
	}

	/**
	 * 设置当前执行的查询，同时将本上下文设为当前线程的上下文
	 * 
	 * @param query
	 */
	public void setQuery(Query query) {
		this.query = query;
		CURRENT.set(this);
	}

	/**
	 * 取查询参数，返回的就是上下文中保存的Map，对它的修改在后续处理中可见
	 * 
	 * @return
	 */
	public Map<String, Object> getParams() {
		return params;
	}

	/**
	 * 设置查询参数（保存传入的Map本身），null时使用空Map
	 * 
	 * @param params
	 * @return
	 */
	public QueryContext setParams(Map<String, Object> params) {
		this.params = params == null ? new HashMap<String, Object>() : params;
		return this;
	}

	public Object getParam(String name) {
		return params.get(name);
	}

	public QueryContext setParam(String name, Object value) {
		params.put(name, value);
		return this;
	}

	/**
	 * 取查询配置中定义的参数
	 * 
	 * @param name
	 * @return
	 */
	public String getQueryParam(String name) {
		return queryParams.get(name);
	}

	/**
	 * 添加查询参数，同名的参数被替换
	 * 
	 * @param name
	 * @param value
	 */
	public void addQueryParam(String name, String value) {
		queryParams.put(name, value);
	}

	public Map<String, String> getQueryParams() {
		return queryParams;
	}

	/**
	 * 取绑定的对象
	 * 
	 * @param name
	 * @return
	 */
	public Object get(String name) {
		return objects.get(name);
	}

	/**
	 * 取第一个为指定类型实例的绑定对象，没有时返回null
	 * 
	 * @param clz
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(Class<T> clz) {
		for (Object o : objects.values()) {
			if (o != null && clz.isInstance(o)) {
				return (T) o;
			}
		}
		return null;
	}

	/**
	 * 绑定对象，同名的对象被替换
	 * 
	 * @param name
	 * @param obj
	 * @return
	 */
	public QueryContext set(String name, Object obj) {
		objects.put(name, obj);
		return this;
	}

	/**
	 * 移除绑定的对象
	 * 
	 * @param name
	 * @return 被移除的对象
	 */
	public Object remove(String name) {
		return objects.remove(name);
	}
}
