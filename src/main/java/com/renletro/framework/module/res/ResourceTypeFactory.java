/*
 * Keeps a static registry of resource types keyed by code and resolves codes or module URLs
 * against it. The query, data service and Java types are registered when the class loads. Any
 * unregistered code falls back to one shared SimpleResourceType, so a lookup by code never returns
 * null.
 */
package com.renletro.framework.module.res;

import com.renletro.framework.module.res.ds.DataServiceResourceType;
import com.renletro.framework.module.res.java.JavaResourceType;
import com.renletro.framework.module.res.query.QueryResourceType;
import com.renletro.framework.module.runtime.ModuleURL;

import java.util.HashMap;
import java.util.Map;

/**
 * 简单工厂提供对资源系统的各种接口定制和功能定制
 *
 */
public final class ResourceTypeFactory {
	private static Map<String, IResourceType> RES_TYPES = new HashMap<String, IResourceType>();

	private static SimpleResourceType SIMPLE_TYPE = new SimpleResourceType();

	static {
		ResourceTypeFactory.registType(new QueryResourceType());
		ResourceTypeFactory.registType(new DataServiceResourceType());
		ResourceTypeFactory.registType(new JavaResourceType());
		
	}

	private ResourceTypeFactory() {
	}

	/**
	 * Non-module URLs come back unchanged. A module URL is resolved through the type named by its
	 * resource-type part, so an unregistered type uses the simple type's file location.
	 */
	public static String getLocation(String moduleUrl) {
		ModuleURL url = new ModuleURL(moduleUrl);
		if (!url.isModuleUrl()) {
			return moduleUrl;
		}
		IResourceType type = ResourceTypeFactory.get(url.getResourceType());
		if (type == null) {
			return moduleUrl;
		}else{
			return type.getResourceLocation(url);	
		}
	}

	public static IResourceType get(String type) {
		IResourceType it = RES_TYPES.get(type);
		if (it == null) {
			return SIMPLE_TYPE;
		} else {
			return it;
		}
	}

	/**
	 * A type whose code is already registered replaces the earlier entry.
	 */
	public static void registType(IResourceType type) {
		ResourceTypeFactory.RES_TYPES.put(type.getCode(), type);
	}
	
}
