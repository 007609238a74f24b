/*
 * Resolves plain files under the module runtime directory as resources and forwards HTTP requests
 * to them. The manager maps a module URL to a file and wraps the URL parts in a SimpleResource. It
 * rejects a file that is missing, is a directory, lies outside the runtime directory or sits under
 * a path registered through exclude. The dispatcher rebuilds the resource path under the runtime
 * directory's name, sets it as the wrapped request's URL and URI, and forwards through the default
 * HTTP feature.
 */
package com.renletro.framework.module.res;

import com.renletro.foundation.utils.RequestWrapper;
import com.renletro.framework.module.ModuleException;
import com.renletro.framework.module.ResourceNotFoundException;
import com.renletro.framework.module.dispatch.IDispatch;
import com.renletro.framework.module.dispatch.http.HttpDispatch;
import com.renletro.framework.module.dispatch.http.HttpDispatchFeature;
import com.renletro.framework.module.runtime.ModuleManager;
import com.renletro.framework.module.runtime.ModuleURL;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 简单的传统项目的资源类型，其中没有前类型的
 */

@SuppressWarnings("rawtypes")
public class SimpleResourceType implements IResourceType {
	/**
	 * 模块路径和排除目录的映射
	 */
	private static final Map<String, List<String>> EXCLUDE_PATHS = new HashMap<String, List<String>>();

	/**
	 * Registrations accumulate per module path and are kept for the life of the class; a null dir
	 * is ignored. The match is a string prefix test against the absolute path stored here, so each
	 * entry hides every file whose normalised absolute path begins with it.
	 */
	public static void exclude(String modulePath, File dir) {
		if (dir == null) {
			return;
		}
		List<String> excludes = EXCLUDE_PATHS.get(modulePath);
		if (excludes == null) {
			excludes = new ArrayList<String>();
			EXCLUDE_PATHS.put(modulePath, excludes);
		}
		excludes.add(dir.getAbsolutePath());
	}

	private Log log = LogFactory.getLog(this.getClass());

	/**
	 * 普通资源没有编码
	 */
	@Override
	public String getCode() {
		// This type is not registered in ResourceTypeFactory and is only reached there as the
		// fallback for unknown codes.
		return "";
	}

	@Override
	public String getName() {
		return "普通资源";
	}

	private SimpleManager manager = new SimpleManager();
	private SimpleHttpDispatcher dispatcher = new SimpleHttpDispatcher();

	@Override
	public IResourceManager getManager() {
		return manager;
	}

	@Override
	public IResourceDispatcher getDispatcher(IDispatch dispatch) {
		// Returns the same HTTP dispatcher whatever dispatch object is passed in.
		return dispatcher;
	}

	private class SimpleManager implements IResourceManager<SimpleResource> {
		@Override
		public SimpleResource get(ModuleURL url) throws ModuleException {
			File file = getResourceFile(url);
			// A null file, a path outside the runtime directory, a missing file and a directory
			// all give the same not-found error M-00002 as an excluded path does.
			if (file == null || !isInRuntimeDir(file) || !file.exists() || file.isDirectory()) {
				throw new ResourceNotFoundException("M-00002", url.getUrl());
			}
			// Exclusions are looked up by the URL's module path, so only directories registered
			// for that module apply.
			List<String> excludes = EXCLUDE_PATHS.get(url.getModulePath());
			if (excludes != null && excludes.size() > 0) {
				String absPath = file.toPath().toAbsolutePath().normalize().toString();
				for (String ex : excludes) {
					if (absPath.startsWith(ex)) {
						throw new ResourceNotFoundException("M-00002", url.getUrl());
					}
				}
			}

			// In the new format the resource path is the URL's path alone; otherwise type and path
			// are joined, e.g. type page and path a.jsp give page/a.jsp, the same layout
			// getResourceFile uses.
			return new SimpleResource(url, url.getModulePath(), url.isNewFormat() ? url.getResourcePath() : url
					.getResourceType()
					+ "/" + url.getResourcePath(), url.getResourceParam());
		}

		@Override
		public void init(Map<String, String> params) throws ModuleException {

		}

		private boolean isInRuntimeDir(File file) {
			// Both paths are made absolute and normalised before Path.startsWith, which compares
			// whole name elements, so a path whose .. segments lead outside the runtime directory
			// is rejected.
			java.nio.file.Path base = ModuleManager.instance().getRuntimeDir().toPath().toAbsolutePath().normalize();
			java.nio.file.Path path = file.toPath().toAbsolutePath().normalize();
			return path.startsWith(base);
		}
	}

	@Override
	public File getResourceFile(ModuleURL url) {
			// The file is runtimeDir/module/path, e.g. module m with new-format path x.jsp gives
			// runtimeDir/m/x.jsp; this method does not check that the file exists.
			File res = new File(ModuleManager.instance().getRuntimeDir(), url.getModulePath() + "/"
				+ (url.isNewFormat() ? url.getResourcePath() : url.getResourceType()
						+ "/" + url.getResourcePath()));
		return res;
	}

	/**
	 * 普通资源不需要类型和子路径信息
	 * 
	 * @see com.renletro.framework.module.res.IResourceType#getResourceLocation(ModuleURL)
	 */
	@Override
	public String getResourceLocation(ModuleURL url) {
		// Returns the absolute path even when no such file exists.
		return this.getResourceFile(url).getAbsolutePath();
	}

	/**
	 * 简单资源的对象
	 * 
	 */
	private class SimpleResource implements IResource {
		String modulePath;
		String resourcePath;
		String param;

		private ModuleURL url;

		SimpleResource(ModuleURL url, String modulePath, String resourcePath, String param) {
			this.modulePath = modulePath;
			this.resourcePath = resourcePath;
			this.param = param;
			this.url = url;
		}

		@Override
		public IResourceType getType() {
			// Returns the enclosing type instance, so every resource this type creates shares its
			// manager and dispatcher.
			return SimpleResourceType.this;
		}

		@Override
		public ModuleURL getUrl() {
			return url;
		}

	}

	/**
	 * 单机模式的HTTP资源的分发
	 */
	@SuppressWarnings({ "unchecked" })
	private class SimpleHttpDispatcher implements IResourceDispatcher<SimpleResource, HttpDispatch> {
		@Override
		public void dispatch(SimpleResource res, HttpDispatch dispatch) throws ModuleException {
			// Only the feature named default is used; without it the dispatch fails with M-00009
			// naming the module and resource.
			HttpDispatchFeature feature = (HttpDispatchFeature) dispatch.getFeature("default");
			if (feature == null) {
				throw new ModuleException("M-00009", res.modulePath + "/" + res.resourcePath);
			}

			HttpServletRequest request = feature.getRequest();
			// Wrapped so the request URL and URI can be overridden before dispatching.
			request = new RequestWrapper(request, true);

			/**
			 * 参数是直接附带在URL上的
			 */
			String url = "/" + ModuleManager.instance().getRuntimeDir().getName() + "/" + res.modulePath + "/"
					+ res.resourcePath
					+ (res.param == null || res.param.isEmpty() ? "" : "?" + res.param);
			// The port is always written, even when it is the scheme's default.
			String basePath = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
			((RequestWrapper) request).setRequestUrl(basePath + request.getContextPath() + url);
			((RequestWrapper) request).setRequestUri(request.getContextPath() + url);
			// The dispatch path starts with the runtime dir name and carries the parameters as a
			// query string only when they are non-empty. For example, runtime dir rt, module m,
			// resource x.jsp and param a=1 give /rt/m/x.jsp?a=1.
			RequestDispatcher requestDispatcher = request.getRequestDispatcher(url);
			// IO and servlet failures from the forward are both wrapped as M-00010 with the module
			// and resource path.
			try {
				feature.dispatch(requestDispatcher, request);
			} catch (IOException ioe) {
				throw new ModuleException("M-00010", ioe, res.modulePath + "/" + res.resourcePath);
			} catch (ServletException se) {
				throw new ModuleException("M-00010", se, res.modulePath + "/" + res.resourcePath);
			}
		}
	}

}
