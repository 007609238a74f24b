package com.renletro.rdcp.engine;

import com.renletro.rdcp.config.TemplateConfig;
import com.renletro.rdcp.entity.RDCCfgPage;
import com.renletro.rdcp.property.Property;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>Title: 元素的运行上下文环境</p>
 * <p>Description: 下面记录了一些专用名词<br/>
 * 属性：属性是元素配置的具体数据，每一种元素可配置的属性是固定的，<br/>
 *      页面元素配置时会将元素具体的属性配置发生在数据库中记录，属性是运行时最基本的载体，建议使用项目中会使用大量的属性去控制元素对象。
 * <p>
 * 参数：是基于属性之上的另一层的数据载体，但是参数是用户在运行前就配置好的静态数据.
 * <p>
 * 对象：是运行时生成的对象，建议不同元素间的关联通过标记性对象来关联，这样会降低元素间的耦合度
 */
public class Context {
	/**
	 * Each thread has at most one current context; create() replaces it, and get() sees only the
	 * one made on the same thread.
	 */
	private final static ThreadLocal<Context> Current_Context = new ThreadLocal<Context>();
	private Map<String,Map<String,Property>> properties=new HashMap<String,Map<String,Property>>();
	private Map<String,?> params=new HashMap<String,Object>();
	private TemplateConfig templateConfig = null;
	private Map<String,Object> objects=new HashMap<String,Object>();
	private RDCCfgPage page=null;
	private Context(){}
	/**
	 * 取当前线程中的上下文环境
	 * @return
	 */
	public static Context get(){
		// Null on a thread where create() has not run.
		return Current_Context.get();
	}
	/**
	 * 创建一个新的上下文环境
	 * @return
	 */
	public static Context create(){
		Context cxt=new Context();
		Current_Context.set(cxt);
		return cxt;
	}
	/**
	 * 取处理的模板配置
	 * @return
	 */
	public TemplateConfig getTemplateConfig(){
		return this.templateConfig;
	}
	/**
	 * 取元素 id 中编码为 name 的属性
	 * @param id
	 * @param name
	 * @return
	 */
	public Property getProperty(String id,String name){
		Map<String,Property> p=properties.get(id);
		return p==null?null:p.get(name);
	}
	/**
	 * 取参数
	 * @param name
	 * @return
	 */
	public Object getParam(String name){
		return params.get(name);
	}
	/**
	 * 设置请求中的属性
	 * @param id
	 * @param property
	 * @return
	 */
	Context setProperty(String id,Property property){
		Map<String,Property> pm=properties.get(id);
		if(pm==null){
			pm=new HashMap<String,Property>();
			properties.put(id, pm);
		}
		// A property with the same name replaces the earlier one.
		pm.put(property.getName(), property);
		return this;
	}
	/**
	 * 设置请求中的属性
	 * @param id
	 * @param propertyList List<Property>
	 * @return
	 */
	Context setProperties(String id,List<Property> propertyList){
		// 如果为空，则直接返回当前上下文
		if(propertyList == null){
			return this;
		}
		// The inner map is created only once a property is present, so an empty list adds no entry
		// for id.
		for(Property p:propertyList){
			Map<String,Property> pm=properties.get(id);
			if(pm==null){
				pm=new HashMap<String,Property>();
				properties.put(id, pm);
			}
			pm.put(p.getName(), p);
		}
		return this;
	}
	Context setProperties(Map<String,List<Property>> properties){
		// Clears every element's properties first, so this replaces rather than merges; an entry
		// with a null list leaves no map for that id.
		this.properties.clear();
		Set<Map.Entry<String,List<Property>>> pSet=properties.entrySet();
		for(Map.Entry<String,List<Property>> entry:pSet){
			this.setProperties(entry.getKey(), entry.getValue());
		}
		return this;
	}
	/**
	 * 设置当前上下文中的参数集
	 * @param params
	 * @return
	 */
	public Context setParams(Map<String,?> params){
		// Keeps the caller's map itself, so later changes to it show here.
		this.params=params;
		return this;
	}
	/**
	 * 取当前上下文中的参数集
	 * @return
	 */
	public Map<String,?> getParams(){
		return this.params;
	}
	/**
	 * 设置当前处理的模板配置信息
	 * @return
	 */
	Context setTemplateConfig(TemplateConfig template){
		this.templateConfig = template;
		return this;
	}
	/**
	 * 取在上下文环境中绑定的对象
	 * @param name
	 * @return
	 */
	public Object getObject(String name){
		return this.objects.get(name);
	}
	/**
	 * 设置上下文中的对象值
	 * @param name
	 * @param obj
	 */
	public Context setObject(String name,Object obj){
		this.objects.put(name, obj);
		return this;
	}
	/**
	 * 取上下文中的所有对象
	 * @return
	 */
	public Map<String,Object> getObjects(){
		return this.objects;
	}
	/**
	 * 尝试取机遇指定类型的对象，如果没有找到，则返回NULL
	 * @param <T>
	 * @param clz
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <T> T getObject(Class<T> clz){
		// Returns the first non-null instance of clz in HashMap iteration order, so with several
		// matches which one comes back is unspecified.
		for(Object o:objects.values()){
			if(o != null && clz.isInstance(o)){
				return (T) o;
			}
		}
		return null;
	}
	/**
	 * 取页面配置的属性信息
	 * @return
	 */
	public Map<String, Map<String, Property>> getProperties() {
		return properties;
	}
	/**
	 * 取在整个上下文环境中唯一的页面配置对象
	 * @return
	 */
	public RDCCfgPage getPage() {
		return page;
	}
	/**
	 * 设置在整个上下文环境中唯一的页面配置信息
	 * @param page
	 */
	public void setPage(RDCCfgPage page) {
		this.page = page;
	}
}
