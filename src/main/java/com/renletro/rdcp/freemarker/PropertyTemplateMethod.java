/*
 * Template method that resolves one or more named properties of an element config through the
 * engine Context. It also keeps a per-thread stack of the current element config, which other
 * template methods read. Callers push a config with setCurrent and pop it with removeCurrent, so a
 * nested element sees its own config and the outer one is back once the inner pops. exec uses an
 * element passed as its first argument, or else the top of the stack.
 */
package com.renletro.rdcp.freemarker;

import com.renletro.foundation.utils.StringUtil;
import com.renletro.rdcp.IElement;
import com.renletro.rdcp.config.TemplateElementConfig;
import com.renletro.rdcp.engine.Context;
import com.renletro.rdcp.property.IPropertyType;
import com.renletro.rdcp.property.Property;
import com.renletro.rdcp.property.PropertyTypeFactory;

import freemarker.ext.beans.StringModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * 模板函数，获取当前元素配置项指定属性值
 *
 */
public class PropertyTemplateMethod implements TemplateMethodModelEx {

	/**
	 * As an InheritableThreadLocal, a child thread started while a stack is set gets the same
	 * Stack object as its parent, so pushes and pops there are shared.
	 */
	private static ThreadLocal<Stack<TemplateElementConfig>> Current_Element = new InheritableThreadLocal<Stack<TemplateElementConfig>>();

	private PropertyTemplateMethod(){}

	private static PropertyTemplateMethod instance = new PropertyTemplateMethod();

	public static PropertyTemplateMethod getInstance(){
		return instance;
	}

	public static void setCurrent(TemplateElementConfig element){
		Stack<TemplateElementConfig> stack = Current_Element.get();
		if(stack == null){
			stack = new Stack<TemplateElementConfig>();
			Current_Element.set(stack);
		}

		stack.push(element);
	}

	public static TemplateElementConfig getCurrent(){
		Stack<TemplateElementConfig> stack = Current_Element.get();
		// Null when nothing was pushed on this thread or every push has been popped.
		if(stack == null || stack.isEmpty()){
			return null;
		}

		return stack.peek();
	}

	public static void removeCurrent(){
		Stack<TemplateElementConfig> stack = Current_Element.get();
		if(stack == null){
			return;
		}

		// Stack.pop throws EmptyStackException on an empty stack, so each call must follow a
		// matching setCurrent.
		stack.pop();
	}

	@SuppressWarnings("rawtypes")
	public Object exec(List list) throws TemplateModelException {
		List<Object> propertyValues = new ArrayList<Object>();

		if(list.size() < 1)
			throw new TemplateModelException("property至少要提供一个参数");

		Context cxt = Context.get();

		//以下是尝试获取元素对象的
		TemplateElementConfig config = null;
		boolean fromParam = false; //是否从参数提供

		Object firstParam = list.get(0);
		// FreeMarker passes wrapped Java beans as StringModel; unwrapping lets the IElement or
		// config type test below match.
		if(firstParam instanceof StringModel){
			firstParam = ((StringModel)firstParam).getWrappedObject();
		}

		if (firstParam instanceof IElement) {
			config = (TemplateElementConfig) ((IElement)firstParam).getConfig();
		}else if(firstParam instanceof TemplateElementConfig){
			config = (TemplateElementConfig) firstParam;
		}

		//是否传入了元素对象，以作为第一个参数
		if (config == null) { //未提供有效的第一个参数
			config = getCurrent(); //尝试获取当前的元素配置
		} else {
			fromParam = true;
		}

		//没有元素配置，抛出异常
		if(config == null){
			throw new TemplateModelException("当前没有设置模板配置元素且没有从模板中传入，无法获取属性");
		}

		//开始获取属性值
		int counter = 0;

		for (Object obj : list) {
			// counter rises on every pass, so only index 0 is skipped, and only when it held the
			// element. property(el,"a","b") looks up a and b; property("a") looks up a on the
			// current element.
			if(counter++ == 0 && fromParam) //提供的是配置元素参数，跳过第一个参数
				continue;

			if (obj == null) {
				propertyValues.add(null);
				continue;
			}

			String name = StringUtil.valueOf(obj);
			Property p = cxt.getProperty(config.getCode(), name);
			if(p == null){
				propertyValues.add(null);
				continue;
			}

			// A registered property type converts the stored value; without one the raw value is
			// returned.
			IPropertyType type = PropertyTypeFactory.getPropertyType(p.getType());
			if(type == null){
				propertyValues.add(p.getValue());
				continue;
			}

			propertyValues.add(type.processValue(p, cxt));
		}

		// One name gives the bare value, several give a list in argument order with null for
		// missing properties. An element argument with no names gives null.
		if (propertyValues == null || propertyValues.size() == 0)
			return null;
		else if (propertyValues.size() > 1)
			return propertyValues;
		else
			return propertyValues.get(0);
	}

}
