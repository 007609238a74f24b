/*
 * Supplies data source mappings and their parameters by data source name and mapping name, along
 * with a cache flag.
 */
package com.renletro.framework.core;

import java.util.List;

/**
 * 从配置文件加载数据表结构以及从文件中加载数据
 * 
 */

public interface IDataSourceConfigAdapter {
    public DataSourceMapping getMapping(String dsName, String mappingName);
    public List<DataSourceParameter> getParams(String dsName, String mappingName);
    public boolean isCache();
}
