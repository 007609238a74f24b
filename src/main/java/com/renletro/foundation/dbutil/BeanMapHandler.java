/*
 * Builds a map from result rows, keyed by each row's keyColumn value. For String, the listed
 * numeric primitives and wrappers, BigInteger and BigDecimal, the value is the raw valueColumn
 * object. For any other class, each row is converted into a new bean instance. Rows go into the
 * caller's map when one is given, otherwise into a fresh HashMap.
 */
package com.renletro.foundation.dbutil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class BeanMapHandler<K, V> implements ResultSetHandler<Map<K, V>> {

	private String keyColumn;

	private String valueColumn;

	private Class<V> beanClass = null;

	/**
	 * Optional target map; when supplied, it is filled in place and returned, so entries already
	 * in it remain.
	 */
	private Map<K, V> map;

	public BeanMapHandler(Class<V> clz, String keyColumn, String valueColumn, Map<K, V> map) {
		this.beanClass = clz;
		this.keyColumn = keyColumn;
		this.valueColumn = valueColumn;
		this.map = map;
	}

	public BeanMapHandler(Class<V> clz, String keyColumn, Map<K, V> map) {
		this(clz, keyColumn, null, map);
	}

	public BeanMapHandler(Class<V> clz, String keyColumn, String valueColumn) {
		this(clz, keyColumn, valueColumn, null);
	}

	@Override
	public Map<K, V> handle(ResultSet rs) throws SQLException {
		if (rs == null) {
			return null;
		}

		Map<K, V> map = this.map;
		if (map == null) {
			map = new HashMap<K, V>();
		}

		try {
			ResultSetMetaData meta = rs.getMetaData();

			ResultSetBeanConverter<V> converter = new ResultSetBeanConverter<V>(meta, beanClass);

			// For these value types the value is read straight from valueColumn; for example, with
			// Long.class, key ID and value AMOUNT, each row puts its ID object mapped to its
			// AMOUNT object as returned by the driver, with unchecked casts to K and V.
			if (beanClass.equals(String.class) || beanClass.equals(int.class) || beanClass.equals(short.class)
					|| beanClass.equals(byte.class) || beanClass.equals(float.class) || beanClass.equals(long.class)
					|| beanClass.equals(double.class) || beanClass.equals(Integer.class) || beanClass.equals(Short.class)
					|| beanClass.equals(Byte.class) || beanClass.equals(Float.class) || beanClass.equals(Long.class)
					|| beanClass.equals(Double.class) || beanClass.equals(BigInteger.class)
					|| beanClass.equals(BigDecimal.class)) {
				// 为原始类型
				while (rs.next()) {
					K key = (K) rs.getObject(keyColumn);
					V value = (V) rs.getObject(valueColumn);
					// Duplicate keys overwrite earlier entries, so the last row with a given key
					// wins; the bean branch below behaves the same way.
					map.put(key, value);
				}
			} else {
				// 非原始类型
				while (rs.next()) {
					K key = (K) rs.getObject(keyColumn);
					V value = beanClass.newInstance();
					converter.convert(rs, value);
					map.put(key, value);
				}
			}

		} catch (Exception ex) {
			// Any failure is printed and replaced by a generic SQLException that does not keep the
			// cause.
			ex.printStackTrace();
			throw new SQLException("set bean's property fail");
		}

		return map;
	}
}
