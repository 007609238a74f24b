/*
 * Reads the welcome-file list from WEB-INF/web.xml once and caches the result in a static
 * instance. get is synchronized and caches only after the web root is known; without a root it
 * returns an empty, uncached instance, so a later call can try again. load parses the file with a
 * DOM parser whose entity resolver supplies empty text for external entities, scans direct
 * children of the root for welcome-file-list elements, and collects their welcome-file entries.
 */
package com.renletro.framework.webinfo;

import com.renletro.framework.core.Constants;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * web应用部署描述(WEB-INF/web.xml)中的信息<br>
 * 首次调用get()时从 Constants.getWebRoot() 下的 WEB-INF/web.xml 读取,
 * 因此需要在CoreFilter初始化之后使用
 *
 */
public class WebInfo {

	private static Log log = LogFactory.getLog(WebInfo.class);

	/**
	 * Null until get succeeds with a known web root; it is only read and written inside the
	 * synchronized get.
	 */
	private static WebInfo INSTANCE = null;

	/** 欢迎页列表,按web.xml中的顺序,每项以"/"开头 */
	private List<String> welcomeFileList = new ArrayList<String>();

	private WebInfo() {
	}

	/**
	 * 获取web应用的部署信息.web根目录未设置时返回空的信息且不缓存
	 */
	public static synchronized WebInfo get() {
		if (INSTANCE != null) {
			return INSTANCE;
		}
		String webRoot = Constants.getWebRoot();
		WebInfo info = new WebInfo();
		if (webRoot == null) {
			log.warn("web根目录未设置，无法读取web.xml，请确保CoreFilter已经初始化");
			return info;
		}
		info.load(new File(new File(webRoot, "WEB-INF"), "web.xml"));
		// Cached even when load found no file or failed to parse, so the list stays empty for the
		// life of this class.
		INSTANCE = info;
		return info;
	}

	/**
	 * 欢迎页列表(welcome-file-list/welcome-file),每项以"/"开头,如 /index.jsp
	 */
	public List<String> getWelcomeFileList() {
		// Read-only view of the live list; callers cannot add entries.
		return Collections.unmodifiableList(welcomeFileList);
	}

	private void load(File webXml) {
		// A missing file is only logged, leaving the list empty.
		if (!webXml.isFile()) {
			log.warn("web.xml文件不存在: " + webXml.getAbsolutePath());
			return;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setValidating(false);
			try {
				// Some parsers reject this feature; the exception is swallowed because the entity
				// resolver below also keeps the external DTD from being fetched.
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (Exception ex) {
				// 解析器不支持该特性时由EntityResolver处理
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			// 不从网络读取web.xml声明的DTD
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// An empty source for every external entity lets a DOCTYPE in web.xml parse
					// without fetching the DTD it declares.
					return new InputSource(new StringReader(""));
				}
			});
			Document doc = builder.parse(webXml);
			// Only direct children of the root are examined, so welcome-file-list elements nested
			// deeper are ignored.
			NodeList lists = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < lists.getLength(); i++) {
				Node n = lists.item(i);
				if (n.getNodeType() != Node.ELEMENT_NODE || !"welcome-file-list".equals(localName(n))) {
					continue;
				}
				NodeList files = n.getChildNodes();
				for (int j = 0; j < files.getLength(); j++) {
					Node f = files.item(j);
					if (f.getNodeType() != Node.ELEMENT_NODE || !"welcome-file".equals(localName(f))) {
						continue;
					}
					String file = f.getTextContent();
					// Blank entries are skipped, and a leading slash is added where missing, so
					// "index.jsp" becomes "/index.jsp".
					file = file == null ? "" : file.trim();
					if (file.length() == 0) {
						continue;
					}
					welcomeFileList.add(file.startsWith("/") ? file : "/" + file);
				}
			}
			log.debug("欢迎页列表: " + welcomeFileList);
		} catch (Exception ex) {
			// Any parse error is logged, and entries already collected before it stay in the list.
			log.error("读取web.xml失败: " + webXml.getAbsolutePath(), ex);
		}
	}

	private static String localName(Node n) {
		// The local name ignores any namespace prefix; the node name is the fallback when no local
		// name is available.
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}
}
