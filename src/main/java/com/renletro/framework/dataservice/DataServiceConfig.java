package com.renletro.framework.dataservice;

/**
 * DataService配置
 *
 */
public class DataServiceConfig {
}
