package com.renletro.framework.module.dispatch;

import com.renletro.framework.module.ModuleException;

/**
 * 资源转发器
 */
public interface IDispatch {
    /**
     * 获取特性集合
     */
    IDispatchFeature[] getFeatures();

    /**
     * 获取指定特性
     */
    IDispatchFeature getFeature(String clsName);

    /**
     * 异常捕获
     */
    void exceptionThrown(ModuleException e);
}
