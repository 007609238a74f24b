package com.renletro.module.sign;

import com.renletro.module.bean.Module;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 子模块配置文件（&lt;模块名&gt;.cfg.xml）的 SAX 解析器，把模块名称、依赖模块、初始化处理器和
 * 初始化参数填入 Module：
 * 
 * <pre>
 * &lt;module_name name="crm"/&gt;
 * &lt;depend_module name="base"/&gt;
 * &lt;processor class="com.xxx.CrmModule"/&gt;
 * &lt;param name="key"&gt;value&lt;/param&gt;
 * </pre>
 * 
 * 元素名不区分大小写，外层元素名不限。
 */
public class SubModuleXmlHandler extends DefaultHandler {

	private Module module;

	private StringBuilder tmpContent = new StringBuilder();

	private String tmpParamKey = null;

	public SubModuleXmlHandler(Module module) {
		this.module = module;
	}

	public Module getModule() {
		return module;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (qName.equalsIgnoreCase("module_name")) {
			this.module.setModuleName(attributes.getValue("name"));
		}
		if (qName.equalsIgnoreCase("depend_module")) {
			this.module.addDependModule(attributes.getValue("name"));
		}
		if (qName.equalsIgnoreCase("processor")) {
			// 处理器类不存在时中止解析
			try {
				this.module.setModuleProcessor(attributes.getValue("class"));
			} catch (Exception e) {
				throw new SAXException(e);
			}
		}
		if (qName.equalsIgnoreCase("param")) {
			tmpParamKey = attributes.getValue("name");
		}
		tmpContent.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// 空的参数值不加入；每个结束标签后清空暂存内容
		String content = tmpContent.toString().trim();
		if (!content.equals("") && qName.equalsIgnoreCase("param")) {
			this.module.addInitParam(tmpParamKey, content);
		}
		tmpContent.setLength(0);
		tmpParamKey = null;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// 一段文本可能分多次送达（如含实体引用时），所以累加
		tmpContent.append(ch, start, length);
	}
}
