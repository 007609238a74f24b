/*
 * Stand-in for org.activiti.engine.impl.util.xml.Element of Activiti before 5.11 (gone from the
 * activiti-engine 5.22.0 on the classpath). It is a read-only view of one element of a deployed
 * BPMN XML resource, backed by a W3C DOM element. BpmnParseListenerHandler builds these from the
 * deployed XML and hands them to the project's BpmnParseListener.
 * Only the reading members are kept: tag name, namespace, attributes, child elements and text.
 */
package org.activiti.engine.impl.util.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One element of a parsed XML document. The tag name is the local name (without prefix) when the
 * document is namespace-aware.
 */
public class Element {

	protected org.w3c.dom.Element domElement;

	public Element(org.w3c.dom.Element domElement) {
		if (domElement == null) {
			throw new IllegalArgumentException("domElement is null");
		}
		this.domElement = domElement;
	}

	/** The DOM element this view reads. */
	public org.w3c.dom.Element getDomElement() {
		return domElement;
	}

	public String getTagName() {
		return localName(domElement);
	}

	public String getUri() {
		return domElement.getNamespaceURI();
	}

	/**
	 * Value of the attribute, or null when the element does not carry it. A prefixed name such as
	 * "activiti:assignee" is matched against the qualified name, a plain name against the
	 * unprefixed attribute.
	 */
	public String attribute(String name) {
		if (!domElement.hasAttribute(name)) {
			return null;
		}
		return domElement.getAttribute(name);
	}

	public String attribute(String name, String defaultValue) {
		String value = attribute(name);
		return value == null ? defaultValue : value;
	}

	/** Value of an attribute in the given namespace, or null. */
	public String attributeNS(String namespaceUri, String localName) {
		if (!domElement.hasAttributeNS(namespaceUri, localName)) {
			return null;
		}
		return domElement.getAttributeNS(namespaceUri, localName);
	}

	/** All direct child elements, in document order. */
	public List<Element> elements() {
		List<Element> result = new ArrayList<Element>();
		NodeList children = domElement.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof org.w3c.dom.Element) {
				result.add(new Element((org.w3c.dom.Element) child));
			}
		}
		return result;
	}

	/** The direct child elements with the given tag name, in document order. */
	public List<Element> elements(String tagName) {
		List<Element> result = new ArrayList<Element>();
		for (Element child : elements()) {
			if (child.getTagName().equals(tagName)) {
				result.add(child);
			}
		}
		return result;
	}

	/**
	 * The first direct child element with the given tag name, or null when there is none. More
	 * than one such child is an error of the XML, as in the original.
	 */
	public Element element(String tagName) {
		List<Element> found = elements(tagName);
		if (found.isEmpty()) {
			return null;
		}
		if (found.size() > 1) {
			throw new IllegalStateException("parsing exception: multiple elements with tag name "
					+ tagName + " found in element " + getTagName());
		}
		return found.get(0);
	}

	/** The text content of the element and its descendants. */
	public String getText() {
		return domElement.getTextContent();
	}

	@Override
	public String toString() {
		String id = attribute("id");
		return "<" + getTagName() + (id == null ? "" : " id=\"" + id + "\"") + "...";
	}

	static String localName(org.w3c.dom.Element e) {
		return e.getLocalName() != null ? e.getLocalName() : e.getTagName();
	}
}
