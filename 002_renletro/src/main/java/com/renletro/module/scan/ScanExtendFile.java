package com.renletro.module.scan;

import com.renletro.foundation.utils.StringUtil;
import com.renletro.module.ModuleConfig;
import com.renletro.module.bean.ExtendModule;
import com.renletro.module.bean.Module;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Scans the extend-module root. Each subfolder names a module, and its files are taken from the
 * child folder that moduleConfig maps to that module name.
 */
public class ScanExtendFile extends ScanModuleFile {

	public ScanExtendFile(File file) throws Exception {
		super(file);
	}

	@Override
	public Map<String, Module> getCacheFiles() throws Exception {
		Map<String, Module> cacheModuleFiles = new HashMap<String, Module>();
		File[] tempFileArray = file.listFiles();
		final ModuleConfig moduleConfig = ModuleConfig.getInstance();
		for (final File tempFile : tempFileArray) {
			if (IgnoreList.isInIgnoreList(tempFile))
				continue;
			if (tempFile.isHidden())
				continue;
			if (tempFile.isFile())
				continue;
			File[] tempModuleFile = tempFile.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					// Only the child whose name equals the configured extend folder for this
					// module is accepted.
					return pathname.getName().equals(moduleConfig.getExtendModule(tempFile.getName()));
				}
			});
			// A missing configured folder fails the whole scan, not just this module.
			if (tempModuleFile == null || tempModuleFile.length == 0) {
				throw new Exception("扩展模块目录下的["+tempFile.getName()+"]模块不存在["+moduleConfig.getExtendModule(tempFile.getName())+"]目录");
			}
			Module module = new Module(tempModuleFile[0]);
			// The module is named and keyed by the outer folder, not the configured child, so it
			// pairs with the main module of the same name in ModuleHandle.
			module.setModuleName(tempFile.getName());
			cacheModuleFiles.put(tempFile.getName(), getCacheModuleFiles(module));
		}
		return cacheModuleFiles;
	}

	/**
	 * SAX handler that fills an ExtendModule from a module config file: name, dependencies,
	 * processor class and init params.
	 */
	private class ConfigHandler extends DefaultHandler {

		private ExtendModule module;

		private String tmpContent = null;

		private String tmpParamKey = null;

		public ConfigHandler(ExtendModule module) {
			this.module = module;
		}

		public ExtendModule getModule() {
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
					this.module.addInitParam(tmpParamKey, tmpContent);
				}
			}
			tmpContent = null;
			tmpParamKey = null;
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			String str = new String(ch, start, length);
			if (StringUtil.isNull(str)) {
				return;
			}
			// Whitespace-only chunks are ignored; otherwise the trimmed chunk replaces any earlier
			// one.
			tmpContent = str.trim();
		}
	}

	public static void main(String[] arg) throws Exception {
	}

}
