/*
 * Maps only the first row of a result set onto a new instance of the bean class via
 * ResultSetBeanConverter. The class is given directly, or by name and resolved on the first handle
 * call.
 */
package com.renletro.foundation.dbutil;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BeanHandler<T> implements ResultSetHandler<T> {

	private String beanClassName = null;

	private Class<T> beanClass = null;
	
	protected Log log = LogFactory.getLog(getClass());

	public BeanHandler(Class<T> clz) {
		beanClass = clz;
	}

	public BeanHandler(String beanClass) {
		this.beanClassName = beanClass;
	}

	@Override
	public T handle(ResultSet rs) throws SQLException {

		// A null result set yields null; an empty one also yields null because no bean is created.
		if (rs == null) {
			return null;
		}
		this.initBeanClass();
		
		T beanObj = null;
		try {
			ResultSetMetaData meta = rs.getMetaData();

			ResultSetBeanConverter<T> converter = new ResultSetBeanConverter<T>(meta, beanClass);

			// The break makes the body run at most once, so any rows after the first are ignored.
			while (rs.next()) {
				beanObj = beanClass.newInstance();
				converter.convert(rs, beanObj);
				break;
			}

			return beanObj;
		} catch (Exception ex) {
		    // Every failure, including instantiation errors, is printed and rethrown as a
		    // SQLException carrying only the message, without the original cause.
		    ex.printStackTrace();
			throw new SQLException(ex.getMessage());
		}
	}


	/**
	 * 根据指定的class名称初始化beanClass
	 * 
	 * @throws SQLException
	 */
	protected void initBeanClass() throws SQLException {
		// Once a class is known it is kept, so Class.forName runs at most once per handler.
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
