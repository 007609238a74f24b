/*
 * Serves module Java resources over HTTP: a resource path names a class and a public no-argument
 * method, which dispatch compiles if needed, instantiates and invokes. One instance acts as
 * resource type, manager and HTTP dispatcher, so getManager and getDispatcher hand back this same
 * object. get binds a JavaResource to the module named in the URL, and dispatch loads its class
 * through that module's shared ModuleJavaClassLoader. The method's return value either forwards
 * the request to another module URL or is written to the response as text.
 */
package com.renletro.framework.module.res.java;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.renletro.foundation.utils.ParamStringUtil;
import com.renletro.foundation.utils.RequestWrapper;
import com.renletro.foundation.utils.ToString;
import com.renletro.framework.core.ApplicationManager;
import com.renletro.framework.module.ModuleException;
import com.renletro.framework.module.dispatch.IDispatch;
import com.renletro.framework.module.dispatch.http.HttpDispatch;
import com.renletro.framework.module.dispatch.http.HttpDispatchFeature;
import com.renletro.framework.module.res.IResourceDispatcher;
import com.renletro.framework.module.res.IResourceManager;
import com.renletro.framework.module.res.IResourceType;
import com.renletro.framework.module.runtime.Module;
import com.renletro.framework.module.runtime.ModuleManager;
import com.renletro.framework.module.runtime.ModuleURL;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;

public class JavaResourceType implements
		IResourceType<JavaResource>,
		IResourceManager<JavaResource>,
		IResourceDispatcher<JavaResource, HttpDispatch>{

	public String getCode() {
		return "java";
	}

	public String getName() {
		return "Java对象";
	}

	public IResourceManager<JavaResource> getManager() {
		return this;
	}

	public String getResourceLocation(ModuleURL url) {
		return getResourceFile(url).getAbsolutePath();
	}

	/**
	 * Only the class name is needed here, so the resource is built without a module; the result is
	 * <runtime dir>/<module path>/java/<ClassName>.java, and any method part of the path is
	 * ignored.
	 */
	public File getResourceFile(ModuleURL url) {
		JavaResource res = new JavaResource(this, null, url.getResourcePath());
		return new File(ModuleManager.instance().getRuntimeDir(), url.getModulePath() + "/java/" + res.getClassName() + ".java");
	}

	@SuppressWarnings("unchecked")
	public <K extends IDispatch> IResourceDispatcher<JavaResource, K> getDispatcher(K dispatch) {
		if(dispatch instanceof HttpDispatch) {
			return (IResourceDispatcher<JavaResource, K>) this;
		} else {
			return null;
		}
	}

	public JavaResource get(ModuleURL url) throws ModuleException {
		return new JavaResource(this, ModuleManager.instance().getModule(url.getModulePath()), url.getResourcePath());
	}
	
	public void init(Map<String, String> params) throws ModuleException {
		
	}

	/**
	 * Caching is turned off before the class is loaded, so every call re-runs the method and never
	 * serves a stored response.
	 */
	public void dispatch(JavaResource resource, HttpDispatch dispatch) throws ModuleException {
		HttpDispatchFeature feature = (HttpDispatchFeature) dispatch.getFeature(null);
		feature.disableCache();
		try {
			// The shared loader recompiles the source when its timestamp has changed, so edits
			// show up on the next request without a restart.
			Class clz = ModuleJavaClassLoader.getLoader(resource.getModule()).load(resource.getClassName(), true);
			Object obj = clz.newInstance();
			// getMethod finds only public methods that take no parameters, and a new instance is
			// created for every request, so no state carries over between calls.
			Method method = clz.getMethod(resource.getMethodName());
			Object result = method.invoke(obj);
			if(result != null) {
				// A ModuleURL result forwards the request. Any "name=value&name=value" part of
				// that URL is added to the current request's parameters before the target module
				// dispatches it with the same dispatch object.
				if(result instanceof ModuleURL) {
					Module m = ModuleManager.instance().getModule(((ModuleURL)result).getModulePath());
					final RequestWrapper req = ApplicationManager.getRequest();
					String paramStr = ((ModuleURL)result).getResourceParam();
					if(paramStr != null && !paramStr.isEmpty()) {
						ParamStringUtil.parseParamString(paramStr, "&", "=", new ParamStringUtil.ParamStringAdapter() {
							@Override
							public void paramParsed(String name, String value) {
								req.addParameter(name, value);
							}
						});
					}
					m.dispatchResource((ModuleURL) result, dispatch);
				} else if(result instanceof JSONObject) {
					feature.writeText(JSON.toJSONString((JSONObject) result));
				} else if(result instanceof String) {
					feature.writeText((String) result);
				} else if(result instanceof Integer) {
					feature.writeText(String.valueOf(result));
				} else if(result instanceof Boolean) {
					feature.writeText(String.valueOf(result));
				} else if(result instanceof Long) {
					feature.writeText(String.valueOf(result));
				} else if(result instanceof Date) {
					// Dates are written as "yyyy-MM-dd HH:mm:ss". A null result writes nothing at
					// all.
					feature.writeText(ToString.date((Date)result, "yyyy-MM-dd HH:mm:ss"));
				} else if(result instanceof Double) {
					feature.writeText(ToString.number((Double)result));
				} else {
					// Any other type is serialised to JSON text.
					feature.writeText(JSON.toJSONString(result));
				}
			}
		} catch (ClassNotFoundException fne) {
			throw new ModuleException("M-00014", fne, resource.getClassName(), fne.getCause() == null ? fne.getMessage() : fne.getCause().getMessage());
		} catch (InstantiationException ie) {
			throw new ModuleException("M-00015", ie);
		} catch (IllegalAccessException iae) {
			throw new ModuleException("M-00016", iae);
		} catch (NoSuchMethodException nme) {
			throw new ModuleException("M-00017", nme);
		} catch (InvocationTargetException ite) {
			throw new ModuleException("M-00018", ite);
		} catch (IOException ioe) {
			throw new ModuleException("M-99999", ioe);
		}
		
	}

	/**
	 * Prints the source file location that a sample module URL resolves to.
	 */
	public static void main(String[] args) throws Exception {
		JavaResourceType type = new JavaResourceType();
		String location = type.getResourceLocation(new ModuleURL("sys/user~java/Test.test"));
		System.out.println(location);
	}
}
