/*
 * Per-module access control. init reads the module's [security] settings, can sync
 * security_resources.csv into the database, and caches each resource's access mode and
 * dependencies in static maps keyed by module path. beforeLoadRes filters a requested URL by type
 * and path, then calls accessCheck. accessCheck grants access through super-admin status, user id,
 * department path or group code, and follows dependency links. A file monitor repeats the CSV sync
 * when the file changes. init must run first, because fileModified and loadResAccessInfo use the
 * module it stores.
 */
package com.renletro.framework.module.addon.impl;

import com.renletro.foundation.dbutil.DBException;
import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.file.FileMonitor;
import com.renletro.foundation.file.FileMonitorAdapter;
import com.renletro.foundation.file.csv.CsvReader;
import com.renletro.foundation.utils.IniConfig;
import com.renletro.foundation.utils.MapBuilder;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.config.Query;
import com.renletro.framework.core.LoginUser;
import com.renletro.framework.core.LoginUserSession;
import com.renletro.framework.core.UserGroup;
import com.renletro.framework.module.ModuleException;
import com.renletro.framework.module.ModuleSecurityException;
import com.renletro.framework.module.addon.IModuleInitAddon;
import com.renletro.framework.module.addon.IModuleResourceAddon;
import com.renletro.framework.module.res.IResource;
import com.renletro.framework.module.runtime.Module;
import com.renletro.framework.module.runtime.ModuleManager;
import com.renletro.framework.module.runtime.ModuleURL;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultSecurity implements IModuleResourceAddon, IModuleInitAddon,
		FileMonitorAdapter {

	private static final Log log = LogFactory.getLog(DefaultSecurity.class);

	/**
	 * Security mode per module path, written by init and removed by unInit. accessCheck treats a
	 * missing or 0 entry as uncontrolled, and getDependMode looks for a 1 here.
	 */
	private static final Map<String, Integer> MODULE_SECURITY_MODE = new Hashtable<String, Integer>();

	/**
	 * Grants keyed by module path, then resource path, then grantee kind ("user", "dept" or
	 * "usergroup"), each holding a list of user ids, department paths or group codes.
	 */
	static final Map<String, Map<String, Map<String, List<String>>>> RESOURCE_ACCESS_CONTROLS = new Hashtable<String, Map<String, Map<String, List<String>>>>();

	/**
	 * For each module, a map from resource path to AccessInfo. loadResAccessInfo replaces it
	 * whole. Every access locks on this map, because HashMap is not synchronized.
	 */
	private static final Map<String, Map<String, AccessInfo>> RESOURCE_ACCESS_INFOS = new HashMap<String, Map<String, AccessInfo>>();

	private static final Map<String, String> RESOURCE_ACCESS_DEPENDS = new HashMap<String, String>();

	static {
		// Runs once when the class is loaded, before any instance exists. A failure is only
		// logged.
		loadAllAccess();
	}

	@Override
	public void fileModified(File file) {
		// The argument is checked only by name. loadSecurityResources reads the data from the
		// module's folder under the runtime directory.
		if (!"security_resources.csv".equals(file.getName())) {
			return;
		}
		try {
			// Delete and re-insert share one transaction, so a bad CSV leaves the earlier rows in
			// place. The cache is rebuilt only after the commit.
			DBManager.beginTransaction();
			this.removeSecurityResources(this.module);
			this.loadSecurityResources(this.module);
			DBManager.commitTransaction();
			this.loadResAccessInfo();
		} catch (FileNotFoundException e) {
			try {
				// The rollback restores the deleted rows, so the cache below is rebuilt from what
				// was stored before.
				DBManager.rollBackTransaction();
			} catch (Exception e1) {
			}
			log.debug("模块 [" + this.module.getName() + "] 的安全资源配置文件不存在");
			this.loadResAccessInfo();
			return;
		} catch (IOException ioe) {
			// For read or database failures, the cached access info is kept unchanged.
			try {
				DBManager.rollBackTransaction();
			} catch (Exception e) {
			}
			log.error("模块 [" + this.module.getName() + "] 的安全资源配置文件处理失败", ioe);
		} catch (DBException de) {
			try {
				DBManager.rollBackTransaction();
			} catch (Exception e) {
			}
			log.error("初始化资源信息失败，将无法对资源进行权限分配", de);
		}
	}

	private IniConfig config = null;

	/**
	 * The default 0 leaves the module uncontrolled when no [security] section exists. Mode 2 takes
	 * its mode from the depends modules.
	 */
	private Integer mode = 0;

	private String[] depends;

	/**
	 * With 1, resource is a list of types to check. With 0, it is a list of "~type" entries to
	 * exempt.
	 */
	private Integer resource_mode = 1;

	private String[] resource;

	/**
	 * With 1, path lists the patterns to check. With 0, it lists the patterns to exempt.
	 */
	private Integer path_mode = 1;

	private String[] path;

	private Module module;

	@Override
	public void init(Module module) throws ModuleException {
		this.module = module;
		this.config = module.getConfig();

		if (this.config.hasSection("security")) {
			// Options missing inside the section take whatever getInt yields, which replaces the
			// defaults. Lists are split on commas without trimming.
			this.mode = StringUtil.getInt(this.config
					.get("security", "mode"));

			this.depends = this.config.hasOption("security", "depends") ? this.config
					.get("security", "depends").split(",") : new String[0];

			this.resource_mode = StringUtil.getInt(this.config.get("security",
					"resource_mode"));

			this.resource = this.config.hasOption("security", "resource") ? this.config
					.get("security", "resource").split(",") : new String[0];
			this.path_mode = StringUtil.getInt(this.config.get("security",
					"path_mode"));

			this.path = this.config.hasOption("security", "path") ? this.config
					.get("security", "path").split(",")
					: new String[0];
		}

		// Stored by module path so that accessCheck, and getDependMode in other modules, can read
		// it.
		DefaultSecurity.MODULE_SECURITY_MODE.put(module.getPath(),
				this.mode == null ? 0 : this.mode);

		String loadMethod = this.config.get("security",
				"load_from_file");
		if ((loadMethod == null) || (loadMethod.isEmpty())) {
			loadMethod = ModuleManager.instance().getConfig()
					.get("security", "load_from_file", "true");
		}
		// Calling fileModified directly loads the current CSV now. The monitor then picks up later
		// edits to .csv files in the module folder.
		if ("true".equalsIgnoreCase(loadMethod.trim())) {
			fileModified(new File(module.getLocation(), "security_resources.csv"));
			FileMonitor.monitor(module.getLocation(), this, ".csv");
		} else {
			// Without file loading, the cache is built from rows already in the database.
			loadResAccessInfo();
		}

		log.debug("模块 [" + module.getName() + "] 的默认权限控制支持已加载");
	}

	@Override
	public void unInit(Module module) throws ModuleException {
		DefaultSecurity.MODULE_SECURITY_MODE.remove(module.getPath());
		FileMonitor.unMonitor(module.getLocation(), this);
		log.debug("模块 [" + module.getName() + "] 的默认权限控制支持已卸载");
	}

	/**
	 * Returns 1 if any listed dependency module is registered with mode 1, otherwise 0. For
	 * example, depends "a,b" with a→0 and b→1 gives 1. A dependency in mode 2 counts as 0.
	 */
	private Integer getDependMode() {
		if (this.depends != null) {
			for (String d : this.depends) {
				Integer dependMode = DefaultSecurity.MODULE_SECURITY_MODE.get(d);
				if ((dependMode == null) || (dependMode.intValue() != 1))
					continue;
				return dependMode;
			}
		}
		return 0;
	}

	private void loadSecurityResources(Module module) throws DBException,
			FileNotFoundException, IOException {
		// Space-separated UTF-8 records: column 0 is the path, 1 the name, 2 the access mode and 3
		// comma-separated dependencies. Comment lines are skipped.
		CsvReader csv = new CsvReader(new FileInputStream(new File(
				ModuleManager.instance().getRuntimeDir(), module.getPath()
						+ "/security_resources.csv")), ' ',
				Charset.forName("UTF-8"));
		csv.setUseComments(true);
		try {
			Query q = Query
					.res("/com/renletro/framework/module/addon/impl/Q_RESOURCE.xml",
							"INSERT_RESOURCE");
			// One builder is reused for all records. Every key is overwritten on each pass, so no
			// value carries over between rows.
			MapBuilder param = MapBuilder.build();
			while (csv.readRecord()) {
				param.p("module_path", module.getPath())
						.p("module_name", module.getName())
						.p("res_path", csv.get(0)).p("res_name", csv.get(1))
						.p("access_control", csv.get(2))
						.p("access_depends", csv.get(3));
				q.execute(param);
			}
		} finally {
			csv.close();
		}
	}

	private void removeSecurityResources(Module module) throws DBException {
		// Deletes all rows for the module path. It runs inside fileModified's transaction, so a
		// failed reload restores them.
		Query.res(
				"/com/renletro/framework/module/addon/impl/Q_RESOURCE.xml",
				"DELETE_RESOURCE").execute(
				MapBuilder.build().p("module_path", module.getPath()));
	}

	public static boolean accessCheck(LoginUser user, String url) {
		// Parses the string into a ModuleURL for callers that hold a raw URL.
		return accessCheck(user, new ModuleURL(url));
	}

	public static boolean accessCheck(LoginUser user, ModuleURL url) {
		AccessInfo info = null;
		synchronized (DefaultSecurity.RESOURCE_ACCESS_INFOS) {
			info = DefaultSecurity.RESOURCE_ACCESS_INFOS.containsKey(url
					.getModulePath()) ? DefaultSecurity.RESOURCE_ACCESS_INFOS
					.get(url.getModulePath()).get(url.getResourceUrl()) : null;
		}
		// A resource with no cached entry, or with mode -1, is open even to anonymous users.
		if ((info == null) || (-1 == info.mode))
			return true;
		Integer mode = DefaultSecurity.MODULE_SECURITY_MODE
				.get(info.modulePath);
		// The module's own registered mode overrides the resource's mode: 0 or unregistered means
		// no control.
		if ((mode == null) || (mode.intValue() == 0)) {
			return true;
		}
		if (user == null) {
			return false;
		}
		if (user.isSuperAdmin()) {
			return true;
		}

		String userId = String.valueOf(user.getId());
		String deptPath = user.getDept_path();
		UserGroup[] groups = user.getUserGroups();
		if (groups != null) {
			for (UserGroup ug : groups) {
				if (1 == ug.getSuper_admin().intValue()) {
					return true;
				}
			}
		}

		// Mode 0 reaches this point only after login, so it means any logged-in user.
		if (info.mode == 0) {
			return true;
		}
		List<AccessInfo> infos = new ArrayList<AccessInfo>();
		// Mode 2 checks the resource's dependencies instead of the resource itself. Passing any
		// one of them is enough, and with none resolvable the resource is open.
		if (2 == info.mode) {
			findDepend(info, infos);
			if (0 == infos.size())
				return true;
		} else {
			infos.add(info);
		}
		for (AccessInfo accessInfo : infos) {
			if ((accessInfo.mode == 0) || (-1 == accessInfo.mode)) {
				return true;
			}
			List<String> users = null;
			List<String> depts = null;
			List<String> usergroups = null;
			synchronized (DefaultSecurity.RESOURCE_ACCESS_CONTROLS) {
				// Grants are looked up under the dependency's module path, combined with the
				// dependency's resource path.
				Map<String, Map<String, List<String>>> controls = DefaultSecurity.RESOURCE_ACCESS_CONTROLS
						.get(accessInfo.modulePath);
				if (controls != null) {
					Map<String, List<String>> resources = controls
							.get(accessInfo.resUrl);
					if (resources != null) {
						users = resources.get("user");
						depts = resources.get("dept");
						usergroups = resources.get("usergroup");
					}
				}
			}

			if (users != null) {
				for (String u : users) {
					if (userId.equals(u)) {
						return true;
					}
				}

			}

			// Department grants cover sub-departments. The user path "/a/b" matches the grant
			// "/a", but "/ab" does not.
			if ((deptPath != null) && (depts != null)) {
				for (String d : depts) {
					if (deptPath.equals(d)
							|| (deptPath.startsWith(d + "/"))) {
						return true;
					}
				}
			}
			if ((groups != null) && (groups.length > 0) && (usergroups != null)) {
				for (String g : usergroups) {
					for (UserGroup group : groups) {
						if (g.equals(group.getCode())) {
							return true;
						}
					}
				}
			}
		}
		// No grant matched on any candidate.
		return false;
	}

	@Override
	public boolean beforeLoadRes(ModuleURL url) throws ModuleException {
		// Mode 2 takes 1 or 0 from the dependency modules, and any other value is used as is. Any
		// non-zero result goes on to the filters.
		Integer m_mode = this.mode == null ? 0
				: this.mode.intValue() == 2 ? getDependMode() : this.mode;
		if (m_mode.intValue() == 0) {
			return true;
		}
		// Type filter. With resource_mode 0, "~type" entries skip the check. With any other value,
		// only listed types are checked, so resource "jsp,do" lets an "html" request through
		// unchecked.
		if ((this.resource != null) && (this.resource.length > 0)
				&& (this.resource_mode != null)) {
			if (this.resource_mode.intValue() == 0) {
				for (String s : this.resource) {
					if (s.equalsIgnoreCase("~" + url.getResourceType())) {
						return true;
					}
				}
			} else {
				boolean include = false;
				for (String s : this.resource) {
					if (s.equalsIgnoreCase(url.getResourceType())) {
						include = true;
						break;
					}
				}
				if (!include) {
					return true;
				}
			}
		}
		// The path filter works the same way through StringUtil.matchPattern: mode 0 exempts
		// matching paths, and any other mode checks only matching paths.
		if ((this.path != null) && (this.path.length > 0)
				&& (this.path_mode != null)) {
			if (this.path_mode.intValue() == 0) {
				for (String p : this.path) {
					if (StringUtil.matchPattern(url.getResourcePath(), p)) {
						return true;
					}
				}
			} else {
				boolean include = false;
				for (String p : this.path) {
					if (StringUtil.matchPattern(url.getResourcePath(), p)) {
						include = true;
						break;
					}
				}
				if (!include) {
					return true;
				}
			}
		}

		// A denial is reported as exception M-00008 carrying the URL, never as a false return.
		LoginUser user = LoginUserSession.getLoginUserInfo();
		if (accessCheck(user, url))
			return true;
		throw new ModuleSecurityException("M-00008", url.getUrl());
	}

	// Resolves dependencies recursively; entries in mode 2 delegate to their own dependencies
	private static void findDepend(AccessInfo info, List<AccessInfo> deps) {
		findDepend(info, deps, new HashSet<AccessInfo>());
	}

	private static void findDepend(AccessInfo info, List<AccessInfo> deps,
			Set<AccessInfo> visited) {
		// visited compares AccessInfo objects by identity, which stops cycles such as A→B→A. For
		// example, A (mode 2) → B (mode 2) → C (mode 1) yields [C]. A non-mode-2 entry reached by
		// two paths is added twice.
		if (!visited.add(info))
			return;
		// The monitor lock is reentrant, so the recursive calls take it again without blocking.
		synchronized (DefaultSecurity.RESOURCE_ACCESS_INFOS) {
			for (ModuleURL url : info.dependUrls) {
				Map<String, AccessInfo> depends = DefaultSecurity.RESOURCE_ACCESS_INFOS
						.get(url.getModulePath());
				if (depends == null)
					continue;
				AccessInfo dep = depends.get(url.getResourceUrl());
				// Resources with no loaded info are skipped.
				if (dep == null)
					continue;
				if (dep.mode == 2)
					findDepend(dep, deps, visited);
				else
					deps.add(dep);
			}
		}
	}

	@Override
	public boolean afterLoadRes(IResource res) throws ModuleException {
		// Nothing is checked after loading; the decision is made in beforeLoadRes.
		return true;
	}

	private void loadResAccessInfo() {
		try {
			Query.res(
					"/com/renletro/framework/module/addon/impl/Q_RESOURCE.xml",
					"GET_RESOURCE_INFO").execute(
						MapBuilder.build().p("module_path",
							DefaultSecurity.this.module.getPath()),
							new ResultSetHandler<Object>() {
					@Override
					public Object handle(ResultSet rs) throws Exception {
						// A fresh map replaces the module's entry, so resources deleted from the
						// table leave the cache. It is filled under the lock, so readers never see
						// it half built.
						synchronized (DefaultSecurity.RESOURCE_ACCESS_INFOS) {
							Map<String, AccessInfo> infos = new HashMap<String, AccessInfo>();
							DefaultSecurity.RESOURCE_ACCESS_INFOS.put(
								DefaultSecurity.this.module.getPath(),
								infos);
							while (rs.next()) {
								String resPath = rs.getString("RES_PATH");
								int access = rs.getInt("ACCESS_CONTROL");
								String deps = rs
								.getString("ACCESS_DEPENDS");
								AccessInfo info = new AccessInfo(
									DefaultSecurity.this.module.getPath(),
										resPath, access,
									deps == null ? new String[0] : deps
													.split(","));
								// The key is RES_PATH exactly as stored, and accessCheck compares
								// it with ModuleURL.getResourceUrl(), so both must be written the
								// same way.
								infos.put(resPath, info);
							}
						}
						return null;
					}
				});
		} catch (DBException dex) {
			// If the query fails, the module keeps its previous cache.
			log.error("加载模块资源信息失败，权限控制可能模块正常工作", dex);
		}
	}

	private static void loadAllAccess() {
		try {
			Query
			.res(
			"/com/renletro/framework/module/addon/impl/Q_RESOURCE.xml",
					"GET_ALL_ACCESS").execute(null);
		} catch (DBException dex) {
			log.error("加载授权信息失败，权限控制可能不能正常工作", dex);
		}
	}

	/**
	 * Cached rule for one resource. Mode -1 is open, 0 needs only a login, 2 defers to
	 * dependencies, and other values use the grant lists. Dependency URLs are parsed once, here.
	 */
	private class AccessInfo {
		private String modulePath;

		private String resUrl;

		private int mode;

		private ModuleURL[] dependUrls;

		AccessInfo(String modulePath, String resUrl, int mode,
				String... dependUrls) {
			this.modulePath = modulePath;
			this.resUrl = resUrl;
			this.mode = mode;

			this.dependUrls = new ModuleURL[dependUrls.length];
			for (int i = 0; i < dependUrls.length; i++) {
				String u = dependUrls[i].trim();
				// "~" marks a dependency inside the same module
				if (u.startsWith("~")) {
					// For example, with module path "crm", "~list.do" becomes "!crm/~list.do",
					// keeping the "~".
					u = '!' + modulePath + '/' + u;
				}
				this.dependUrls[i] = new ModuleURL(u);
			}
		}
	}

}
