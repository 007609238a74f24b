package com.renletro.framework.module.dispatch.obj;

import com.renletro.framework.module.dispatch.IDispatchFeature;

/**
 * 对象资源转发特性
 */
public class ObjectDispatchFeature implements IDispatchFeature {
    // do nothing
}
