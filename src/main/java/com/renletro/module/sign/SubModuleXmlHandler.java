package com.renletro.module.sign;

import com.renletro.foundation.utils.StringUtil;
import com.renletro.module.bean.Module;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that fills a Module from its config file (<m>.cfg.xml): name, dependencies,
 * processor class and init params.
 */
public class SubModuleXmlHandler extends DefaultHandler {

	private Module module;

	private String tmpContent = null;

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
			// Wrapping as SAXException lets a bad processor class abort the parse.
			try {
				this.module.setModuleProcessor(attributes.getValue("class"));
			} catch (Exception e) {
				throw new SAXException(e);
			}
		}
		if (qName.equalsIgnoreCase("param")) {
			tmpParamKey = attributes.getValue("name");
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Blank param bodies are skipped. State is cleared after every closing tag, so text
		// never carries over into the next element.
		if (tmpContent != null && !tmpContent.equals("")) {
			if (qName.equalsIgnoreCase("param")) {
				this.module.addInitParam(tmpParamKey, tmpContent.trim());
			}
		}
		tmpContent = null;
		tmpParamKey = null;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		String str = new String(ch, start, length);
		if (tmpContent == null && StringUtil.isNull(str)) {
			return;
		}
		// Whitespace-only chunks before any text are ignored; the chunks of one text (a parser may
		// split it, e.g. around an entity) are joined and trimmed at the end tag.
		tmpContent = tmpContent == null ? str : tmpContent + str;
	}
}
