/*
 * IDispatch with no features: getFeatures returns an empty array, getFeature returns null for any
 * name, and exceptionThrown does nothing.
 */
package com.renletro.framework.module.dispatch.obj;

import com.renletro.framework.module.ModuleException;
import com.renletro.framework.module.dispatch.IDispatch;
import com.renletro.framework.module.dispatch.IDispatchFeature;

/**
 * ObjectDispatch
 */
public class ObjectDispatch implements IDispatch {

	@Override
	public IDispatchFeature[] getFeatures() {
		return new IDispatchFeature[0];
	}

	@Override
	public IDispatchFeature getFeature(String clsName) {
		return null;
	}

	@Override
	public void exceptionThrown(ModuleException e) {

	}
}
