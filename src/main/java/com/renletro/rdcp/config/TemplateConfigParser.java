/*
 * Converts template definition XML to and from a tree of TemplateElementConfig objects. Parsing
 * builds a DOM with external entities and DTDs turned off, picks TemplateConfig or SectorConfig
 * from the root tag, and fill recursively copies attributes, params, nested sectors and custom
 * tags. While doing so it asks each node's element object which child tags it allows.
 * Serialization walks the tree the other way, writing attributes, then params, then custom tags,
 * then sectors, and pretty-prints the result as UTF-8.
 */
package com.renletro.rdcp.config;

import com.renletro.rdcp.IElement;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 模板定义XML的解析与生成。根节点为 template（容器、模板，也接受 container）或 sector，格式：
 * <pre>
 * &lt;template id="1" code="main" name="主模板" orientation="horizontal" class="com.renletro.rdcp.template.FreeMarkerTemplate"&gt;
 *     &lt;param name="ftlResource"&gt;/com/renletro/rdcp/template/main.ftl&lt;/param&gt;
 *     &lt;property name="标题" code="title" type="text" required="true" group="基本"&gt;页面标题&lt;/property&gt;
 *     &lt;description&gt;...&lt;/description&gt;
 *     &lt;sector id="2" code="left" name="左侧" class="com.renletro.rdcp.sector.FreeMarkerSector"&gt;
 *         &lt;param name="sector-allowed"&gt;true&lt;/param&gt;
 *         &lt;sector .../&gt;
 *     &lt;/sector&gt;
 * &lt;/template&gt;
 * </pre>
 * param 子节点为元素的静态参数（值取 value 属性，没有时取文本）；其它子节点须经元素对象的
 * isChildAllowed 允许：sector 为子分区，其余作为自定义标签交给元素对象的 addCustomElement
 */
public class TemplateConfigParser {
	public static final String PARAM = "param";
	public static final String CONTAINER = "container";
	
	/**
	 * 解析XML字符串
	 * @param xml
	 * @return TemplateConfig 或 SectorConfig
	 * @throws Exception
	 */
	public static TemplateElementConfig parse(String xml) throws Exception {
		// Null or whitespace-only text is rejected here with a clear message before the parser is
		// reached.
		if(xml == null || xml.trim().length() == 0)
			throw new Exception("模板配置内容为空");
		return parse(new InputSource(new StringReader(xml)));
	}
	
	/**
	 * 解析XML输入流，编码由XML声明确定
	 * @param in
	 * @return TemplateConfig 或 SectorConfig
	 * @throws Exception
	 */
	public static TemplateElementConfig parse(InputStream in) throws Exception {
		if(in == null)
			throw new Exception("模板配置内容为空");
		// A raw stream lets the parser take the encoding from the XML declaration instead of a
		// fixed charset.
		return parse(new InputSource(in));
	}
	
	private static TemplateElementConfig parse(InputSource src) throws Exception {
		Document doc = newBuilder().parse(src);
		Element root = doc.getDocumentElement();
		String tag = root.getTagName();
		TemplateElementConfig config = null;
		// Matching ignores case, and container is accepted as an alias; both become a
		// TemplateConfig, whose tag is template, so serialize writes template back.
		if(TemplateConfig.TAG.equalsIgnoreCase(tag) || CONTAINER.equalsIgnoreCase(tag)) {
			config = new TemplateConfig();
		} else if(SectorConfig.TAG.equalsIgnoreCase(tag)) {
			config = new SectorConfig();
		} else {
			throw new Exception("不正确的模板配置，根节点必须为 template 或 sector：" + tag);
		}
		fill(config, root);
		return config;
	}
	
	/**
	 * A new factory is built on every call; any parser that does not support one of these features
	 * makes setFeature throw, and parsing fails.
	 */
	private static DocumentBuilder newBuilder() throws Exception {
		DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
		//禁止加载外部实体和外部DTD
		fac.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
		fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		fac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		fac.setExpandEntityReferences(false);
		fac.setXIncludeAware(false);
		return fac.newDocumentBuilder();
	}
	
	/**
	 * 读取节点的属性、参数和子节点到配置中
	 */
	private static void fill(TemplateElementConfig config, Element node) throws Exception {
		// attr gives null for an absent attribute rather than the empty string, so absent and
		// empty stay distinct and absent ones are omitted again on serialization.
		config.setId(attr(node, "id"));
		config.setCode(attr(node, "code"));
		config.setName(attr(node, "name"));
		config.setOrientation(attr(node, "orientation"));
		config.setClassName(attr(node, "class"));
		List<Element> children = childElements(node);
		// 先读参数，元素对象判断可用的子标签时可能要用到参数（如 sector-allowed）
		for(Element c : children) {
			if(PARAM.equalsIgnoreCase(c.getTagName())) {
				// A value attribute wins even when empty: value="" yields "" regardless of the
				// text. Repeating a param name overwrites the earlier value while keeping its
				// first position.
				String value = c.hasAttribute("value") ? c.getAttribute("value") : c.getTextContent();
				// A param without a name attribute is stored under the empty-string key, because
				// DOM getAttribute returns "" for a missing attribute.
				config.setParam(c.getAttribute("name"), value == null ? null : value.trim());
			}
		}
		// Instantiates the class given by the class attribute now, after params are set, so
		// isChildAllowed can read them; a missing or bad class ends the parse with
		// IllegalStateException.
		IElement obj = config.getElementObject();
		for(Element c : children) {
			String name = c.getTagName();
			if(PARAM.equalsIgnoreCase(name))
				continue;
			// A disallowed tag aborts the whole parse, not just this node.
			if(!obj.isChildAllowed(name))
				throw new Exception("元素 [" + config.getCode() + "] 中不允许使用 [" + name + "] 标签");
			// Sectors recurse through fill, so each nested node gets its own element object and
			// its own child check.
			if(SectorConfig.TAG.equalsIgnoreCase(name)) {
				SectorConfig sector = new SectorConfig();
				fill(sector, c);
				config.addSector(sector);
			} else {
				CustomElement ce = new CustomElement(name);
				// Attributes are copied in the order the DOM's NamedNodeMap reports them.
				NamedNodeMap attrs = c.getAttributes();
				for(int i = 0; i < attrs.getLength(); i++) {
					Node a = attrs.item(i);
					ce.setAttribute(a.getNodeName(), a.getNodeValue());
				}
				// getTextContent concatenates text from nested elements too, so
				// <description>a<b>c</b></description> is stored with content "ac" and the inner
				// markup is lost.
				String text = c.getTextContent();
				ce.setContent(text == null ? null : text.trim());
				// The element object already exists here, so addCustomElement forwards the tag to
				// it immediately.
				config.addCustomElement(ce);
			}
		}
	}
	
	private static String attr(Element node, String name) {
		return node.hasAttribute(name) ? node.getAttribute(name) : null;
	}
	
	private static List<Element> childElements(Element node) {
		List<Element> list = new ArrayList<Element>();
		NodeList nl = node.getChildNodes();
		// Text, comment and other non-element nodes are dropped, leaving only child elements in
		// document order.
		for(int i = 0; i < nl.getLength(); i++) {
			if(nl.item(i).getNodeType() == Node.ELEMENT_NODE)
				list.add((Element) nl.item(i));
		}
		return list;
	}
	
	/**
	 * 将配置（含所有子分区、参数和自定义标签）生成为XML字符串，可以再用 parse 读回
	 * @param config
	 * @return
	 * @throws Exception
	 */
	public static String serialize(TemplateElementConfig config) throws Exception {
		// The hardened builder is reused only to create an empty document to fill.
		Document doc = newBuilder().newDocument();
		doc.setXmlStandalone(true);
		doc.appendChild(toElement(doc, config));
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		// Indentation width for transformers that recognise this Xalan property, such as the JDK's
		// built-in one: two spaces per level.
		t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		StringWriter out = new StringWriter();
		t.transform(new DOMSource(doc), new StreamResult(out));
		return out.toString();
	}
	
	private static Element toElement(Document doc, TemplateElementConfig config) {
		Element e = doc.createElement(config.getTagName());
		setAttr(e, "id", config.getId());
		setAttr(e, "code", config.getCode());
		setAttr(e, "name", config.getName());
		setAttr(e, "orientation", config.getOrientation());
		setAttr(e, "class", config.getClassName());
		// Params are always written as text, never as a value attribute; a null value gives an
		// empty param element, which reads back as "" rather than null.
		for(Map.Entry<String,String> p : config.getParams().entrySet()) {
			Element pe = doc.createElement(PARAM);
			pe.setAttribute("name", p.getKey());
			if(p.getValue() != null)
				pe.appendChild(doc.createTextNode(p.getValue()));
			e.appendChild(pe);
		}
		for(CustomElement ce : config.getCustomElements()) {
			Element ee = doc.createElement(ce.getName());
			for(Map.Entry<String,String> a : ce.getAttributes().entrySet()) {
				setAttr(ee, a.getKey(), a.getValue());
			}
			// Empty or null content writes no text node, and both read back as "".
			if(ce.getContent() != null && ce.getContent().length() > 0)
				ee.appendChild(doc.createTextNode(ce.getContent()));
			e.appendChild(ee);
		}
		// Sectors come after params and custom tags, so an interleaved order in the source XML is
		// not preserved across a round trip.
		for(SectorConfig s : config.getSectorConfigs()) {
			e.appendChild(toElement(doc, s));
		}
		return e;
	}
	
	private static void setAttr(Element e, String name, String value) {
		if(value != null)
			e.setAttribute(name, value);
	}
}
