/*
 * Service contract exposing the IDao instance the service works with.
 */
package com.renletro.framework.spring;

public interface IService<T extends IDao> {

	/**
	 * 获得Service使用的Dao
	 */
	public abstract T getDao();
}
