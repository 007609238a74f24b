package com.renletro.foundation.utils;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 以字符串为键的 Map，可以设置为键不区分大小写。
 * <p>
 * 不区分大小写时，"USER_ID"、"user_id" 访问的是同一项，但键保留第一次放入时的写法；
 * 遍历顺序为放入顺序（结果会作为 FreeMarker 数据模型和 JSON 行输出）。
 * 
 * @param <V> 值类型
 */
public class StringHashMap<V> extends AbstractMap<String, V> implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/** 是否忽略键的大小写 */
	private final boolean ignoreCase;

	/** 规范化后的键 → 原始键和值 */
	private LinkedHashMap<String, Item<V>> items = new LinkedHashMap<String, Item<V>>();

	private transient Set<Map.Entry<String, V>> entrySet;

	/**
	 * 创建不区分键大小写的 Map（结果集的列名与 JavaBean 的属性名按此匹配）
	 */
	public StringHashMap() {
		this(true);
	}

	/**
	 * @param ignoreCase 是否忽略键的大小写
	 */
	public StringHashMap(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	/**
	 * 创建 Map 并复制 src 中的所有项
	 * 
	 * @param src 源 Map，可以为 null
	 * @param ignoreCase 是否忽略键的大小写
	 */
	public StringHashMap(Map<String, ? extends V> src, boolean ignoreCase) {
		this(ignoreCase);
		if (src != null)
			putAll(src);
	}

	private String normalize(Object key) {
		if (key == null)
			return null;
		String k = key.toString();
		return ignoreCase ? k.toUpperCase(Locale.ENGLISH) : k;
	}

	@Override
	public V get(Object key) {
		if (key != null && !(key instanceof String))
			return null;
		Item<V> item = items.get(normalize(key));
		return item == null ? null : item.value;
	}

	@Override
	public boolean containsKey(Object key) {
		if (key != null && !(key instanceof String))
			return false;
		return items.containsKey(normalize(key));
	}

	@Override
	public V put(String key, V value) {
		String k = normalize(key);
		Item<V> item = items.get(k);
		if (item == null) {
			items.put(k, new Item<V>(key, value));
			return null;
		}
		V old = item.value;
		item.value = value;
		return old;
	}

	@Override
	public V remove(Object key) {
		if (key != null && !(key instanceof String))
			return null;
		Item<V> item = items.remove(normalize(key));
		return item == null ? null : item.value;
	}

	@Override
	public void clear() {
		items.clear();
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public Set<Map.Entry<String, V>> entrySet() {
		if (entrySet == null) {
			entrySet = new AbstractSet<Map.Entry<String, V>>() {
				@Override
				public Iterator<Map.Entry<String, V>> iterator() {
					final Iterator<Item<V>> it = items.values().iterator();
					return new Iterator<Map.Entry<String, V>>() {
						public boolean hasNext() {
							return it.hasNext();
						}

						public Map.Entry<String, V> next() {
							return it.next();
						}

						public void remove() {
							it.remove();
						}
					};
				}

				@Override
				public int size() {
					return items.size();
				}

				@Override
				public void clear() {
					items.clear();
				}
			};
		}
		return entrySet;
	}

	@SuppressWarnings("unchecked")
	@Override
	public StringHashMap<V> clone() {
		try {
			StringHashMap<V> m = (StringHashMap<V>) super.clone();
			m.items = new LinkedHashMap<String, Item<V>>();
			m.entrySet = null;
			m.putAll(this);
			return m;
		} catch (CloneNotSupportedException ex) {
			throw new InternalError(ex.toString());
		}
	}

	/**
	 * 一项：保留原始键
	 */
	private static class Item<V> implements Map.Entry<String, V>, Serializable {
		private static final long serialVersionUID = 1L;

		final String key;

		V value;

		Item(String key, V value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}

		public V setValue(V value) {
			V old = this.value;
			this.value = value;
			return old;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Map.Entry))
				return false;
			Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
			return (key == null ? e.getKey() == null : key.equals(e.getKey()))
					&& (value == null ? e.getValue() == null : value.equals(e.getValue()));
		}

		@Override
		public int hashCode() {
			return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
		}

		@Override
		public String toString() {
			return key + "=" + value;
		}
	}
}
