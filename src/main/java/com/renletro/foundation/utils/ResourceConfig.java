/*
 * Wraps an insertion-ordered Properties and answers typed lookups from it, each with a default
 * value. The String factory resolves a name through the context class loader, then this class's
 * loader, then the file system. It then hands off to the URL or File factory, and both read the
 * whole stream into load. load chooses the charset and strips a BOM before Properties.load parses
 * the text. Typed getters parse through StringUtil, and the group methods filter keys by "prefix."
 * in the order kept by OrderedProperties.
 */
package com.renletro.foundation.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 属性文件（key=value）形式的配置资源
 * <p>
 * 可以从类路径资源、文件、URL 或 Properties 装载。装载失败只记日志，得到一个空配置，
 * 所以工厂方法不会返回 null，也不抛出受检异常。
 * <p>
 * 配置组：以 "前缀." 开头的键为一组，例如
 * 
 * <pre>
 * page.1=/index.jsp
 * page.2=/main.jsp
 * </pre>
 * 
 * getGroupConfig("page") 返回去掉前缀后的子配置（键 "1"、"2"），
 * getStringGroupConfig("page") 返回这组的值。
 * <p>
 * 文件内容按 UTF-8 读取，不是合法 UTF-8 时按 ISO-8859-1 读取（Properties 的标准编码），
 * 两种情况下 \\uXXXX 转义都有效。键的顺序为文件中的顺序。
 */
public class ResourceConfig {
	private static final Log log = LogFactory.getLog(ResourceConfig.class);

	/** 配置参数 */
	private final Properties params;

	private ResourceConfig(Properties params) {
		this.params = params;
	}

	/**
	 * 从类路径资源装载配置，类路径上找不到时把资源名当作文件路径
	 * 
	 * @param resource 资源名，例如 "jdbc.properties"
	 */
	public static ResourceConfig getConfig(String resource) {
		// The empty set is created first so that every early exit still returns a usable, empty
		// configuration rather than null.
		OrderedProperties p = new OrderedProperties();
		if (resource == null) {
			log.warn("配置资源名为空");
			return new ResourceConfig(p);
		}
		// ClassLoader resource names carry no leading slash, so "/jdbc.properties" and
		// "jdbc.properties" find the same resource; the file fallback below still uses the
		// unstripped name, so an absolute path keeps its root.
		String name = resource.startsWith("/") ? resource.substring(1) : resource;
		URL url = null;
		// The context loader can be null on some threads, hence the check before falling back to
		// the loader that defined this class.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl != null)
			url = cl.getResource(name);
		if (url == null)
			url = ResourceConfig.class.getClassLoader().getResource(name);
		if (url != null)
			return getConfig(url);
		File f = new File(resource);
		if (f.isFile())
			return getConfig(f);
		log.warn("找不到配置资源 [" + resource + "]");
		return new ResourceConfig(p);
	}

	/**
	 * 从文件装载配置
	 */
	public static ResourceConfig getConfig(File file) {
		OrderedProperties p = new OrderedProperties();
		if (file == null) {
			log.warn("配置文件为空");
			return new ResourceConfig(p);
		}
		try {
			// The stream is closed in finally even when reading fails; an IOException from
			// opening, reading or closing is only logged, and the result holds whatever had been
			// put into p by then.
			InputStream in = new FileInputStream(file);
			try {
				load(p, in);
			} finally {
				in.close();
			}
		} catch (IOException ex) {
			log.warn("装载配置文件失败 [" + file + "]", ex);
		}
		return new ResourceConfig(p);
	}

	/**
	 * 从 URL 装载配置
	 */
	public static ResourceConfig getConfig(URL url) {
		OrderedProperties p = new OrderedProperties();
		if (url == null) {
			log.warn("配置资源 URL 为空");
			return new ResourceConfig(p);
		}
		try {
			InputStream in = url.openStream();
			try {
				load(p, in);
			} finally {
				in.close();
			}
		} catch (IOException ex) {
			log.warn("装载配置资源失败 [" + url + "]", ex);
		}
		return new ResourceConfig(p);
	}

	/**
	 * 用已有的属性创建配置（复制一份）
	 */
	public static ResourceConfig getConfig(Properties properties) {
		OrderedProperties p = new OrderedProperties();
		if (properties != null) {
			// propertyNames also yields keys reached through the source's defaults, and
			// getProperty resolves them, so defaults become ordinary entries; the copy follows the
			// source's enumeration order, and later changes to the source are not seen.
			for (Enumeration<?> e = properties.propertyNames(); e.hasMoreElements();) {
				String k = (String) e.nextElement();
				p.put(k, properties.getProperty(k));
			}
		}
		return new ResourceConfig(p);
	}

	private static void load(Properties p, InputStream in) throws IOException {
		// The whole input is buffered because the charset is decided by decoding all of it: one
		// malformed UTF-8 sequence anywhere switches the entire text to ISO-8859-1.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			bout.write(buf, 0, n);
		}
		byte[] data = bout.toByteArray();
		String text;
		try {
			// REPORT makes a bad byte sequence throw instead of becoming U+FFFD, and that
			// exception triggers the fallback; for example, a lone byte 0xE9 is not valid UTF-8,
			// so the file is read as ISO-8859-1 and that byte becomes 'é'.
			text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString();
		} catch (CharacterCodingException ex) {
			text = new String(data, StandardCharsets.ISO_8859_1);
		}
		// 去掉 UTF-8 BOM
		if (text.length() > 0 && text.charAt(0) == '\uFEFF')
			text = text.substring(1);
		p.load(new StringReader(text));
	}

	/**
	 * 取字符串参数（去掉两端空白），没有配置或为空时返回缺省值
	 */
	public String getStringConfig(String key, String def) {
		String v = params.getProperty(key);
		if (v == null)
			return def;
		// A value of only spaces trims to empty and so also yields def.
		v = v.trim();
		return v.length() == 0 ? def : v;
	}

	/**
	 * 取整数参数，没有配置或不是整数时返回缺省值
	 */
	public int getIntConfig(String key, int def) {
		// getInt goes through BigDecimal, so "3.0" and " 7 " parse, while "3.5", values outside
		// the int range and blank values give def.
		Integer v = StringUtil.getInt(params.getProperty(key));
		return v == null ? def : v.intValue();
	}

	/**
	 * 取布尔参数（true/false、yes/no、1/0 等，见 {@link StringUtil#getBoolean(String)}），
	 * 没有配置或不能识别时返回缺省值
	 */
	public boolean getBoolConfig(String key, boolean def) {
		Boolean v = StringUtil.getBoolean(params.getProperty(key));
		return v == null ? def : v.booleanValue();
	}

	/**
	 * 同 {@link #getStringConfig(String, String)}
	 */
	public String getConfig(String key, String def) {
		return getStringConfig(key, def);
	}

	/**
	 * 同 {@link #getIntConfig(String, int)}
	 */
	public int getConfig(String key, int def) {
		return getIntConfig(key, def);
	}

	/**
	 * 同 {@link #getBoolConfig(String, boolean)}
	 */
	public boolean getConfig(String key, boolean def) {
		return getBoolConfig(key, def);
	}

	/**
	 * 取配置组 "prefix.*" 的子配置，子配置的键去掉了 "prefix." 前缀。没有这组配置时返回 null
	 */
	public ResourceConfig getGroupConfig(String prefix) {
		Map<String, String> group = getGroup(prefix);
		// Unlike the factories, an absent group yields null, so callers must check before use;
		// present values are copied untrimmed into a new ordered config.
		if (group.isEmpty())
			return null;
		OrderedProperties p = new OrderedProperties();
		for (Map.Entry<String, String> e : group.entrySet()) {
			p.put(e.getKey(), e.getValue());
		}
		return new ResourceConfig(p);
	}

	/**
	 * 取配置组 "prefix.*" 的所有值（去掉两端空白）。
	 * 按键的后缀排序：都是数字时按数值，否则按文件中的顺序。没有这组配置时返回空数组
	 */
	public String[] getStringGroupConfig(String prefix) {
		Map<String, String> group = getGroup(prefix);
		List<String> keys = new ArrayList<String>(group.keySet());
		// numeric holds only if every suffix parses with getLong; a single non-numeric suffix
		// keeps file order for the whole group, and an empty group goes straight to an empty
		// array.
		boolean numeric = true;
		for (String k : keys) {
			if (StringUtil.getLong(k) == null) {
				numeric = false;
				break;
			}
		}
		if (numeric) {
			// Numeric order differs from text order: suffixes "10", "2", "1" come out as 1, 2, 10
			// rather than 1, 10, 2. Collections.sort is stable, so suffixes with the same value,
			// such as "1" and "1.0", keep file order.
			Collections.sort(keys, new Comparator<String>() {
				public int compare(String o1, String o2) {
					return StringUtil.getLong(o1).compareTo(StringUtil.getLong(o2));
				}
			});
		}
		String[] result = new String[keys.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = group.get(keys.get(i)).trim();
		}
		return result;
	}

	/**
	 * 所有配置参数
	 */
	public Properties getParams() {
		// The live Properties is returned, so changes made through it are seen by every getter of
		// this config.
		return params;
	}

	/**
	 * 所有参数名
	 */
	public Iterator<Object> getParamKeys() {
		// The iterator runs over a copy, so its remove() does not touch the configuration.
		return new ArrayList<Object>(params.keySet()).iterator();
	}

	private Map<String, String> getGroup(String prefix) {
		Map<String, String> group = new LinkedHashMap<String, String>();
		if (prefix == null)
			return group;
		// A prefix given with or without its trailing dot selects the same group; the dot is
		// required, so "page" matches "page.1" but not "pages.1".
		String p = prefix.endsWith(".") ? prefix : prefix + ".";
		for (Object k : params.keySet()) {
			String key = String.valueOf(k);
			// The length test drops a key that is exactly "page." with nothing after the dot,
			// since its sub-key would be empty.
			if (key.startsWith(p) && key.length() > p.length()) {
				group.put(key.substring(p.length()), params.getProperty(key));
			}
		}
		return group;
	}

	/**
	 * 保留放入顺序的 Properties
	 */
	private static class OrderedProperties extends Properties {
		private static final long serialVersionUID = 1L;

		/**
		 * A LinkedHashSet keeps a key at its first insertion position, so putting an existing key
		 * again changes its value but not its place.
		 */
		private final Set<Object> order = Collections.synchronizedSet(new LinkedHashSet<Object>());

		@Override
		public synchronized Object put(Object key, Object value) {
			// super.put runs first, so when a null key or value is rejected with an exception the
			// order set is left unchanged.
			Object old = super.put(key, value);
			order.add(key);
			return old;
		}

		@Override
		public synchronized Object remove(Object key) {
			Object old = super.remove(key);
			order.remove(key);
			return old;
		}

		@Override
		public synchronized void clear() {
			super.clear();
			order.clear();
		}

		@Override
		public Enumeration<Object> keys() {
			// Overriding keys() also changes propertyNames below, which getConfig(Properties) and
			// other enumerating callers use.
			return Collections.enumeration(new ArrayList<Object>(order));
		}

		@Override
		public Enumeration<?> propertyNames() {
			return keys();
		}

		@Override
		public Set<Object> keySet() {
			// Unlike a plain Properties, removing through this set throws
			// UnsupportedOperationException; removal has to go through remove(Object).
			return Collections.unmodifiableSet(new LinkedHashSet<Object>(order));
		}

		@Override
		public Set<Map.Entry<Object, Object>> entrySet() {
			// Values are read with super.get at call time, so the entries are a snapshot and their
			// setValue throws UnsupportedOperationException.
			Map<Object, Object> m = new LinkedHashMap<Object, Object>();
			for (Object k : new ArrayList<Object>(order)) {
				m.put(k, super.get(k));
			}
			return Collections.unmodifiableMap(m).entrySet();
		}

		@Override
		public Collection<Object> values() {
			List<Object> vs = new ArrayList<Object>();
			for (Object k : new ArrayList<Object>(order)) {
				vs.add(super.get(k));
			}
			return Collections.unmodifiableList(vs);
		}
	}
}
