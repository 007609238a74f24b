package com.renletro.framework.spring;

/**
 * 所有Dao接口的标记接口
 */
public interface IDao {

}
