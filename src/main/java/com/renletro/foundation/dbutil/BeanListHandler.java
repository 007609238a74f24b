/*
 * Maps every row of a result set to a new bean instance via ResultSetBeanConverter and returns the
 * beans in row order. The bean class is given directly, or by name and resolved on first use.
 */
package com.renletro.foundation.dbutil;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BeanListHandler<T> implements ResultSetHandler<List<T>> {

	private String beanClassName = null;

	private Class<T> beanClass = null;

	public BeanListHandler(Class<T> clz) {
		beanClass = clz;

	}

	public BeanListHandler(String beanClassName) {
		this.beanClassName = beanClassName;
	}

	@Override
	public List<T> handle(ResultSet rs) throws SQLException {

		if (rs == null) {
			return null;
		}
		// A fetch size of 1 hints to the driver to pull rows from the database one at a time.
		rs.setFetchSize(1); // 设置一次性读取的数量为1

		// An empty result set produces an empty list, not null.
		List<T> beans = new ArrayList<T>();
		this.initBeanClass();
		
		try {
			ResultSetMetaData meta = rs.getMetaData();

			ResultSetBeanConverter<T> converter = new ResultSetBeanConverter<T>(meta, beanClass);

			while (rs.next()) {
				T obj = beanClass.newInstance();
				converter.convert(rs, obj);
				beans.add(obj);
			}

			return beans;
		} catch (SQLException sex) {
			throw sex;
		} catch (Exception ex) {
			throw new SQLException("设置Bean的属性失败", ex);
		}
	}



	/**
	 * 根据指定的class名称初始化beanClass
	 * 
	 * @throws SQLException
	 */
	protected void initBeanClass() throws SQLException {

		// Resolution is skipped when a Class was passed in or has already been loaded from the
		// name.
		if (beanClass != null) {
			return;
		}

		if (beanClassName == null) {
			throw new SQLException("必需指定要填充的JavaBean的完整类名称");
		}

		try {
			beanClass = (Class<T>) Class.forName(beanClassName);
		} catch (ClassNotFoundException ex) {
			throw new SQLException("指定的类: " + beanClassName + " 不存在.");
		}
	}

}
