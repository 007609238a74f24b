/*
 * Holds one template or sector node: identity attributes, ordered params, child sector configs,
 * custom child tags and a lazily created element object. The object is instantiated from className
 * on the first getElementObject call, given this config, and handed every custom tag added so far.
 * Later addCustomElement calls forward to it directly, so each tag reaches the object once either
 * way. setClassName drops the cached object so the next call builds one of the new class, and
 * collectElements supplies the depth-first flattening that TemplateConfig uses.
 */
package com.renletro.rdcp.config;

import com.alibaba.fastjson.annotation.JSONField;
import com.renletro.rdcp.IElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 模板元素（模板/容器、分区）的配置节点，对应定义XML中的一个 template 或 sector 节点：
 * <pre>
 * &lt;sector id="分区配置ID" code="页面中唯一的编码" name="名称" orientation="horizontal|vertical" class="ISector实现类"&gt;
 *     &lt;param name="ftlResource"&gt;/com/xx/a.ftl&lt;/param&gt;
 *     &lt;property name="宽度" code="width" type="float" ...&gt;说明&lt;/property&gt;
 *     &lt;sector .../&gt;
 * &lt;/sector&gt;
 * </pre>
 * 元素对象（class 指定的实现类）按配置节点各建一个实例，以便各自保存自定义属性
 */
public abstract class TemplateElementConfig implements IConfigElement {
	private String id;
	private String code;
	private String name;
	private String orientation;
	private String className;
	/**
	 * Insertion order is kept so serialize writes params back in the order they were read.
	 */
	private Map<String,String> params = new LinkedHashMap<String,String>();
	private List<SectorConfig> sectorConfigs = new ArrayList<SectorConfig>();
	private List<CustomElement> customElements = new ArrayList<CustomElement>();
	/**
	 * transient keeps it out of Java serialization; after deserialization it is null and is
	 * rebuilt on the next getElementObject call.
	 */
	private transient IElement elementObject = null;
	
	/**
	 * 节点标签名：template 或 sector
	 * @return
	 */
	@JSONField(serialize=false)
	public abstract String getTagName();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 子分区的排列方向，如 horizontal
	 * @return
	 */
	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	/**
	 * 元素实现类的类名
	 * @return
	 */
	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
		// Clearing the cache makes the next getElementObject create an instance of the new class
		// and hand it all custom tags again.
		this.elementObject = null;
	}
	
	/**
	 * 取静态参数，不存在时返回null
	 * @param name
	 * @return
	 */
	public String getParam(String name) {
		return params.get(name);
	}
	
	public void setParam(String name,String value) {
		// An existing name is overwritten; the map holds one value per name.
		params.put(name, value);
	}
	
	public Map<String,String> getParams() {
		return params;
	}

	/**
	 * 直接子分区
	 * @return
	 */
	@JSONField(serialize=false)
	public List<SectorConfig> getSectorConfigs() {
		// Same live list as getSectors; only this accessor is excluded from JSON, so sectors
		// appear once, under "sectors".
		return sectorConfigs;
	}
	
	/**
	 * 直接子分区（设计器JSON中的名称，与 TemplateElementConfigJson.getSectors 对应）
	 * @return
	 */
	public List<SectorConfig> getSectors() {
		return sectorConfigs;
	}
	
	public void addSector(SectorConfig sector) {
		sectorConfigs.add(sector);
	}
	
	/**
	 * 自定义子标签
	 * @return
	 */
	public List<CustomElement> getCustomElements() {
		return customElements;
	}
	
	/**
	 * 添加自定义子标签；元素对象已创建时同时交给它处理
	 * @param ele
	 */
	public void addCustomElement(CustomElement ele) {
		customElements.add(ele);
		// Before the object exists the tag is only stored; it is handed over later when
		// getElementObject replays the list.
		if(elementObject != null)
			elementObject.addCustomElement(ele);
	}
	
	/**
	 * 取元素对象，首次调用时按类名创建，设置本配置并交给它已有的自定义子标签
	 * @return
	 */
	@JSONField(serialize=false)
	public IElement getElementObject() {
		if(elementObject == null) {
			// A null or blank class name fails here with the node's code in the message.
			if(className == null || className.trim().length() == 0)
				throw new IllegalStateException("元素 ["+code+"] 没有指定实现类(class)");
			IElement obj;
			try {
				// Needs a public no-argument constructor; loading, construction and the cast to
				// IElement all fail inside the try and are wrapped in IllegalStateException.
				obj = (IElement) Class.forName(className.trim()).newInstance();
			} catch(Exception ex) {
				throw new IllegalStateException("无法创建元素 ["+code+"] 的实现类 ["+className+"]", ex);
			}
			// The config is set before the tags are replayed, so the object can read its params
			// while handling them.
			obj.setConfig(this);
			for(CustomElement ce : customElements) {
				obj.addCustomElement(ce);
			}
			// Cached only after creation succeeds, so a failure leaves the field null and the next
			// call tries again.
			elementObject = obj;
		}
		return elementObject;
	}
	
	/**
	 * 本节点及其下所有分区，按文档顺序
	 * @param list
	 */
	protected void collectElements(List<TemplateElementConfig> list) {
		// Pre-order: each node is added before its sectors, for example template, left, left's
		// children, then right.
		list.add(this);
		for(SectorConfig s : sectorConfigs) {
			s.collectElements(list);
		}
	}
}
