package com.renletro.framework.spring;

/**
 * getDao returns null until setDao has been called.
 */
public abstract class BaseService<T extends IDao> implements IService<T> {
	private T dao = null;

	/**
	 * @param dao
	 *            the dao to set
	 */
	public void setDao(T dao) {
		this.dao = dao;
	}

	@Override
	public T getDao() {
		return dao;
	}
}
