package com.renletro.rdcp.install;

import java.util.Map;

/**
 * 表格同步处理接口
 */
public interface ISynchronizedTableHandler {
    /**
     * 同步指定的表格
     */
    SyncTableHelper.SyncTableResult sync(String tableName, String schema, Map<String, Object> params);
}
