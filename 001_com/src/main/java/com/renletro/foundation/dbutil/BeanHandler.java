/*
 * Turns the first row of a JDBC result set into one new bean instance. The bean class is given
 * either as a Class or as a fully qualified name that is resolved on first use. handle resolves
 * the class through initBeanClass, builds a ResultSetBeanConverter from the result set metadata,
 * then fills a fresh instance from the current row; later rows are left unread.
 */
package com.renletro.foundation.dbutil;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 单Javabean处理类,将第一行的数据转换为JavaBean
 * 
 * 
 */
public class BeanHandler<T> implements ResultSetHandler<T> {
	/**
	 * Set only by the String constructor; read by initBeanClass while beanClass is still null.
	 */
	private String beanClassName = null;
	private Class<T> beanClass = null;
	protected Log log = LogFactory.getLog(getClass());

	public BeanHandler(Class<T> clz) {
		beanClass = clz;
	}

	/**
	 * 构造方法
	 * 
	 * @param beanClass
	 *            JavaBean类的完整类名
	 */
	public BeanHandler(String beanClass) {
		beanClassName = beanClass;
	}

	public T handle(ResultSet rs) throws SQLException {
		if (rs == null) {
			return null;
		}

		initBeanClass();

		T beanObj = null;
		try {
			// 获取ResultSet的Metadata
			ResultSetMetaData meta = rs.getMetaData();
			// 构造到JavaBean的映射
			ResultSetBeanConverter<T> converter = new ResultSetBeanConverter<T>(
					meta, beanClass);

			// A null result set and a result set with no rows both produce null.
			if (rs.next()) {
				// 获得bean实例
				beanObj = (T) beanClass.newInstance();
				// 将第一行的数据放到bean里面
				converter.convert(rs, beanObj);
			}
			return beanObj;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new SQLException(ex.getMessage());
		}
	}

	/**
	 * 初始JavaBean的Class
	 * 
	 * @throws SQLException
	 */
	@SuppressWarnings("unchecked")
	protected void initBeanClass() throws SQLException {
		// Once resolved, the class is cached, so Class.forName runs at most once per handler; a
		// handler built from a Class never needs the name.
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
