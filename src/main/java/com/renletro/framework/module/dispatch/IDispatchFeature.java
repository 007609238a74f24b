package com.renletro.framework.module.dispatch;

/**
 * 资源转发特性
 */
public interface IDispatchFeature {
    // do nothing
}
