/*
 * Parses a module resource path into a class name and a method name, and keeps them with the
 * owning module and resource type. JavaResourceType builds one of these for each lookup, and its
 * getters feed the class loading and method invocation in dispatch.
 */
package com.renletro.framework.module.res.java;

import com.renletro.framework.module.res.IResource;
import com.renletro.framework.module.res.IResourceType;
import com.renletro.framework.module.runtime.Module;
import com.renletro.framework.module.runtime.ModuleURL;

class JavaResource implements IResource {
	
	private JavaResourceType type;
	private ModuleURL url;
	private Module module;
	private String className;
	private String methodName;
	
	/**
	 * An empty path returns at once and leaves every field null. Otherwise a '/' splits before a
	 * '.', so "/Test.test" gives class "Test" and method "test", "a/b.c" gives class "a" and
	 * method "b.c", and a bare "Test" gives method "main".
	 */
	JavaResource(JavaResourceType type, Module module, String resPath) {
		if(resPath.isEmpty()) {
			return;
		}
		this.type = type;
		this.module = module;
		resPath = resPath.trim();
		if(resPath.charAt(0) == '/') {
			resPath = resPath.substring(1);
		}
		int idx1 = resPath.indexOf("/");
		int idx2 = resPath.indexOf(".");
		if(idx1 == -1 && idx2 == -1) {
			this.className = resPath;
			this.methodName = "main";
		} else if(idx1 != -1) {
			this.className = resPath.substring(0, idx1);
			this.methodName = resPath.substring(idx1 + 1);
		} else {
			this.className = resPath.substring(0, idx2);
			this.methodName = resPath.substring(idx2 + 1);
		}
	}
	
	public IResourceType getType() {
		return type;
	}

	public ModuleURL getUrl() {
		return url;
	}

	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}

	public Module getModule() {
		return module;
	}
	
}
