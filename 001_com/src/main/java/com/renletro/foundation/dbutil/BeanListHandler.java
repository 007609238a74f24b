/*
 * Maps every row of a result set to a new bean instance and collects the beans into a list in row
 * order. The bean class is resolved the same way as in the single-bean handler. One converter,
 * built once from the metadata, is reused for every row.
 */
package com.renletro.foundation.dbutil;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 将结果集中的数据转换为List
 * 
 * 
 */
public class BeanListHandler<T> implements ResultSetHandler<List<T>> {
	private String beanClassName = null;
	private Class<T> beanClass = null;

	public BeanListHandler(Class<T> clz) {
		beanClass = clz;
	}

	/**
	 * 构造方法
	 * 
	 * @param beanClassName
	 *            JavaBean类的完整类名
	 */
	public BeanListHandler(String beanClassName) {
		this.beanClassName = beanClassName;
	}

	@SuppressWarnings("unchecked")
	public List<T> handle(ResultSet rs) throws SQLException {
		// A null result set gives null, while a result set with no rows gives an empty list.
		if (rs == null) {
			return null;
		}
		// Fetch size is only a hint to the driver about how many rows to fetch per round trip.
		rs.setFetchSize(1);

		// 保存结果
		List<T> beans = new ArrayList<T>();
		initBeanClass();
		try {
			// 获取ResultSet的Metadata
			ResultSetMetaData meta = rs.getMetaData();
			// 构造到JavaBean的映射
			ResultSetBeanConverter<T> converter = new ResultSetBeanConverter<T>(
					meta, beanClass);
			while (rs.next()) {
				// 获得javabean实例
				T obj = beanClass.newInstance();
				// 将游标放到JavaBean里面
				converter.convert(rs, obj);
				beans.add(obj);
			}
		} catch (SQLException sex) {
			throw sex;
		} catch (Exception ex) {
			throw new SQLException("设置Bean的属性失败", ex);
		}
		return beans;
	}

	/**
	 * 初始JavaBean的Class
	 * 
	 * @throws SQLException
	 */
	@SuppressWarnings("unchecked")
	protected void initBeanClass() throws SQLException {
		// A handler built from a name looks up the class on the first handle call and reuses it
		// afterwards.
		if (beanClass != null) {
			return;
		}

		if (beanClassName == null) {
			throw new SQLException("必需指定要填充的JavaBean的完整类名称");
		}

		try {
			beanClass = (Class<T>) Class.forName(beanClassName);
		} catch (ClassNotFoundException e) {
			throw new SQLException("指定的类: " + beanClassName + " 不存在.");
		}
	}

}
