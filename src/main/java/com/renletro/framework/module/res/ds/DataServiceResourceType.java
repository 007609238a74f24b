/*
 * Serves the ds resource type, whose module URLs name data-source mappings loaded by
 * DataServiceMonitorAdapter. The manager looks a mapping up by module path and resource path. The
 * dispatcher either forwards the request to the mapping's URL or streams the mapping's file into
 * the response. It binds the wrapped request to the current thread so that query parameters parsed
 * from the mapping's source can be added to it through paramParsed.
 */
package com.renletro.framework.module.res.ds;

import com.renletro.foundation.utils.ParamStringUtil;
import com.renletro.foundation.utils.RequestWrapper;
import com.renletro.framework.core.Constants;
import com.renletro.framework.core.DataSourceMapping;
import com.renletro.framework.core.FrameworkConfig;
import com.renletro.framework.module.ModuleException;
import com.renletro.framework.module.dispatch.IDispatch;
import com.renletro.framework.module.dispatch.http.HttpDispatch;
import com.renletro.framework.module.dispatch.http.HttpDispatchFeature;
import com.renletro.framework.module.res.IResource;
import com.renletro.framework.module.res.IResourceDispatcher;
import com.renletro.framework.module.res.IResourceManager;
import com.renletro.framework.module.res.IResourceType;
import com.renletro.framework.module.runtime.ModuleURL;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataServiceResourceType implements IResourceType {
	/**
	 * Holds the wrapped request only while one dispatch runs on this thread; dispatch removes it
	 * in finally so a reused thread keeps no stale request.
	 */
	private static final ThreadLocal<RequestWrapper> local = new ThreadLocal<RequestWrapper>();
	
	private DataServiceResourceManager manager = new DataServiceResourceManager();
	private DataServiceHttpDispatcher dispatcher = new DataServiceHttpDispatcher();
	private Log log = LogFactory.getLog(this.getClass());

	@Override
	public String getCode() {
		// This code is the key in ResourceTypeFactory, so URLs whose resource type is ds resolve
		// to this type.
		return "ds";
	}

	@Override
	public String getName() {
		return "数据服务";
	}

	@Override
	public File getResourceFile(ModuleURL url) {
		// This type has no backing file for a URL, so callers always get null.
		return null;
	}

	@Override
	public IResourceManager getManager() {
		return manager;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public IResourceDispatcher getDispatcher(IDispatch dispatch) {
		// Only HTTP dispatch is supported; any other dispatch kind gets null.
		if (dispatch instanceof HttpDispatch) {
			return dispatcher;
		} else {
			return null;
		}
	}
	
	@Override
	public String getResourceLocation(ModuleURL url) {
		// The location is the module URL string itself.
		return url.getUrl(); 
	}

	private class DataServiceResourceManager implements IResourceManager<DataServiceResource> {
		@Override
		public DataServiceResource get(ModuleURL url) throws ModuleException {
			DataSourceMapping ds = DataServiceMonitorAdapter.getDSMapping(url.getModulePath(), url
					.getResourcePath());
			// A missing mapping yields null rather than a not-found exception.
			return ds == null ? null : new DataServiceResource(ds, url);
		}

		@Override
		public void init(Map<String, String> params) throws ModuleException {
			
		}
	}

	/**
	 * 服务是直接通过引用获得的
	 *
	 */
	private class DataServiceResource implements IResource {
		private DataSourceMapping ds;
		private ModuleURL url;
		

		DataServiceResource(DataSourceMapping ds, ModuleURL url) {
			this.ds = ds;
			this.url = url;
		}

		@Override
		public IResourceType getType() {
			return DataServiceResourceType.this;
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
	private class DataServiceHttpDispatcher implements IResourceDispatcher<DataServiceResource, HttpDispatch>,ParamStringUtil.ParamStringAdapter {
		// Encoding used to read mapping files of type file.
		private String fileEncoding = "UTF-8";
		private FrameworkConfig frmConfig = FrameworkConfig.getInstance();
		@Override
		public void dispatch(DataServiceResource resource, HttpDispatch dispatch) throws ModuleException {
			DataSourceMapping ds = resource.ds;

			HttpDispatchFeature feature = (HttpDispatchFeature) dispatch.getFeature("default");
			if (feature == null) {
				throw new ModuleException("M-00009", ds == null ? "" : ds.getCode());
			}

			HttpServletRequest request = feature.getRequest();
			HttpServletResponse response = feature.getResponse();
			request = new RequestWrapper(request, true);
			// The request must be bound before ParamStringUtil parses the source, because
			// paramParsed looks it up here.
			local.set((RequestWrapper)request);
			
			try {
				// Type names match case-insensitively; a type other than url or file writes
				// nothing and forwards nowhere.
				if ("url".equalsIgnoreCase(ds.getType())) {
					String url = ds.getSource();
					// Only the first ? splits the source, e.g. /svc/list.do?a=1&b=2 adds a=1 and
					// b=2 to the wrapped request and forwards to /svc/list.do.
					int idx = url.indexOf("?");
					if (idx != -1) {
						String paramStr = url.substring(idx + 1, url.length());
						ParamStringUtil.parseParamString(paramStr, "&", "=", this);
						url = url.substring(0, idx);
					}
					
					RequestDispatcher requestDispatcher = request.getRequestDispatcher(url);
					String basePath = request.getScheme() + "://" + request.getServerName() + ":"
							+ request.getServerPort();
					((RequestWrapper) request).setRequestUrl(basePath + request.getContextPath() + url);
					((RequestWrapper) request).setRequestUri(request.getContextPath() + url);
							
					feature.dispatch(requestDispatcher, request);
				} else if ("file".equalsIgnoreCase(ds.getType())) {
					// The file is resolved under the web root joined with the configured file
					// location.
					File file = new File(Constants.getWebRoot() +
							frmConfig.getFile_location(), ds.getFile());
					BufferedReader reader = null;
					InputStreamReader isr = null;
					PrintWriter out = response.getWriter();
					try {
						isr = new InputStreamReader(new FileInputStream(file),
								fileEncoding);
						reader = new BufferedReader(isr);
						String tempString = null;

						// Lines are copied one by one with println, so each line ends with the
						// writer's line separator.
						while ((tempString = reader.readLine()) != null) {
							out.println(tempString);
						}

					} catch (Exception e) {
						// Errors while opening or reading the file are written into the response
						// body as a stack trace instead of being thrown.
						e.printStackTrace(out);
					} finally {
						if (isr != null) {
							isr.close();
						}
						if (reader != null) {
							reader.close();
						}
					}
					out.flush();
				}
			} catch (IOException ioe) {
				throw new ModuleException("M-00011", ioe, ds == null ? "" : ds.getCode());
			} catch (ServletException se) {
				throw new ModuleException("M-00011", se, ds == null ? "" : ds.getCode());
			} finally {
				local.remove();
			}

		}

		@Override
		public void paramParsed(String name, String value) {
			// Does nothing when called outside a dispatch on this thread.
			RequestWrapper request = local.get();
			if (request == null) {
				return;
			}
			request.addParameter(name, value);
			
		}
	}

}
