/*
 * Declares a resource dispatcher that pairs Java resources with object dispatches, through the
 * same dispatcher interface that JavaResourceType uses for HTTP dispatches.
 */
package com.renletro.framework.module.res.java;

import com.renletro.framework.module.ModuleException;
import com.renletro.framework.module.dispatch.obj.ObjectDispatch;
import com.renletro.framework.module.res.IResourceDispatcher;

public class JavaObjectDispatcher implements IResourceDispatcher<JavaResource, ObjectDispatch> {

	public void dispatch(JavaResource resource, ObjectDispatch dispatch) throws ModuleException {
		
	}

}
