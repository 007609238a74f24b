/*
 * Parses a resource URL once, in the constructor, into module and resource parts and exposes them
 * through getters. Only URLs whose first non-slash character is '!' can be module URLs. Two forms
 * are accepted, each optionally followed by ?params: the new form !modulePath~type/path and the
 * old form !module/type/path. The fields are set only when a non-empty module name was found;
 * otherwise isModuleUrl is false and the fields stay null. main and urlInfo print the parse result
 * for sample inputs.
 */
package com.renletro.framework.module.runtime;

public class ModuleURL {

	/**
	 * Marks where the resource part starts in the new form, and is prepended to resourceUrl in
	 * both forms.
	 */
	public static final String RES_TYPE_PREFIX = "~";

	private String url;
	private boolean moduleUrl = false;
	/**
	 * Stays true unless an old-form module URL is parsed, so it is also true for URLs that are not
	 * module URLs.
	 */
	private boolean newFormat = true;

	private String modulePath;
	private String module;
	private String resourceUrl;
	private String resourceType;
	private String resourcePath;
	private String resourceParam;

	public ModuleURL(String url) {
		this.url = url;
		parseUrl();
	}

	private void parseUrl() {
		if (this.url != null && !this.url.isEmpty()) {
			String m_url = this.url.trim();

			// Strip leading slashes
			while (!m_url.isEmpty()) {
				if (m_url.charAt(0) != '/') {
					break;
				}
				m_url = m_url.substring(1);
				if (m_url.isEmpty()) {
					break;
				}
			}

			if (m_url.isEmpty()) {
				return;
			} else if (m_url.charAt(0) == '!') { // Module URL

				String m_module = null;
				String m_modulePath = null;
				String m_resourceType = null;
				String m_resourcePath = null;
				String m_resourceParam = null;

				// The query string is cut off first so that a '~' or '/' inside the parameters
				// cannot shift the later splits.
				int idx = m_url.indexOf("?");
				if (idx != -1) {
					m_resourceParam = m_url.substring(idx + 1);
					m_url = m_url.substring(0, idx);
				}

				idx = m_url.indexOf(RES_TYPE_PREFIX);

				String m_resourceUrl;
				// Example: !sys/user~page/list/index.ftl?id=1 gives modulePath sys/user,
				// resourceUrl page/list/index.ftl, type page, path list/index.ftl, module user and
				// param id=1.
				if (idx != -1) { // New Module Url
					newFormat = true;

					// 解析模块路径
					m_modulePath = m_url.substring(1, idx).trim();

					// 解析资源路径
					m_resourceUrl = m_url.substring(idx + 1);

					idx = m_resourceUrl.indexOf("/");
					m_resourceType = m_resourceUrl.substring(0, idx == -1 ? m_resourceUrl.length() : idx);
					m_resourcePath = idx == -1 ? "" : m_resourceUrl.substring(idx + 1);

					// 提取 Module Name
					if (m_modulePath.endsWith("/")) {
						m_modulePath = m_modulePath.substring(0, m_modulePath.length() - 1);
					}
					idx = m_modulePath.lastIndexOf("/");
					m_module = idx == -1 ? m_modulePath : m_modulePath.substring(idx + 1);

				} else { // Old Module Url
					newFormat = false;

					// 解析模块路径
					idx = m_url.indexOf("/");
					// Example: !user/page/index.ftl gives module and modulePath user, type page
					// and path index.ftl. A bare !user gives an empty type and path and still
					// counts as a module URL.
					m_module = m_modulePath = idx == -1 ? m_url.substring(1) : m_url.substring(1, idx);

					// 解析资源路径
					m_resourceUrl = idx == -1 ? "" : m_url.substring(idx + 1);

					idx = m_resourceUrl.indexOf("/");
					m_resourceType = idx == -1 ? m_resourceUrl : m_resourceUrl.substring(0, idx);
					m_resourcePath = idx == -1 ? "" : m_resourceUrl.substring(idx + 1);
				}

				// resourceType is non-null in both branches, so the non-empty module name alone
				// decides the outcome.
				moduleUrl = (m_module != null && !m_module.isEmpty() && m_resourceType != null);

				if (moduleUrl) {
					this.module = m_module;
					// The '~' prefix is added in both forms, so old-form URLs also get a new-style
					// resource part.
					this.resourceUrl = RES_TYPE_PREFIX + m_resourceUrl;
					this.modulePath = m_modulePath;
					this.resourceType = m_resourceType;
					this.resourcePath = m_resourcePath;
					this.resourceParam = m_resourceParam;
				}

			}
		}
	}

	public String getResourceUrl() {
		return resourceUrl;
	}

	public boolean isModuleUrl() {
		return moduleUrl;
	}

	public boolean isNewFormat() {
		return newFormat;
	}

	public String getModulePath() {
		return modulePath;
	}

	public String getModule() {
		return module;
	}

	public String getResourceType() {
		return resourceType;
	}

	public String getResourcePath() {
		return resourcePath;
	}

	public String getResourceParam() {
		return resourceParam;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Both sample inputs reduce to an empty string after slash stripping, so each reports that it
	 * is not a module URL.
	 */
	public static void main(String[] args) throws Exception {
		urlInfo("");
		urlInfo("/");

	}

	public static void urlInfo(String url) throws Exception {
		ModuleURL mu = new ModuleURL(url);
		System.out.println("--------------------------------------------");
		System.out.println("Info Of Url: " + url);
		System.out.println("Is Module Url: " + mu.isModuleUrl());
		if (mu.isModuleUrl()) {
			System.out.println("Module Path: " + mu.getModulePath());
			System.out.println("Module Name: " + mu.getModule());
			System.out.println("Resource Type: " + mu.getResourceType());
			System.out.println("Resource Path: " + mu.getResourcePath());
			System.out.println("Resource Param: " + mu.getResourceParam());
		}
	}
}
