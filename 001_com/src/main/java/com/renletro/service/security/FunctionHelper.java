/*
 * Keeps an in-memory catalogue of modules, functions, menus and data-source links, filled from
 * named queries when the class is first used, and answers permission questions from it. A request
 * path plus its parameters is resolved to the most specific registered function, which is then
 * checked against the per-user set of granted function ids. That set lives in LoginUserSession
 * under USER_FUNC_SET_KEY and is loaded on login or on the first check. Each loader also writes a
 * JavaScript data file under the temp script directory, so pages can read the same catalogue.
 */
package com.renletro.service.security;

import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.foundation.dbutil.ResultSetBeanConverter;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.ParamStringUtil;
import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.core.ApplicationManager;
import com.renletro.framework.core.Constants;
import com.renletro.framework.core.FrameworkConfig;
import com.renletro.framework.core.LoginUser;
import com.renletro.framework.core.LoginUserSession;
import com.renletro.service.security.entity.SysPFuncDataSource;
import com.renletro.service.security.entity.SysPFunction;
import com.renletro.service.security.entity.SysPMenu;
import com.renletro.service.security.entity.SysPModule;

import java.io.File;
import java.io.FileWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 负责提供所有功能的访问和权限判断,以及功能模块的信息
 */
public class FunctionHelper {
	/**
	 * The same key is used for both the request attribute and the session attribute, so
	 * getCurrentFunc can fall back from one to the other.
	 */
	private static final String CURRENT_FUNC_KEY = "___CURRENT_FUNCTION_";

	/* 静态日志对象 */
	private static Log log = LogFactory.getLog(FunctionHelper.class);

	/* 保存当前用户具备权限的所有功能ID */
	private static final String USER_FUNC_SET_KEY = "_USER_FUNC_SET_KEY";

	/* 所有功能的幻象 */
	private static final Map<String, SysPFunction> ALL_FUNC_MAP = new HashMap<String, SysPFunction>();

	/* 所有功能依赖关系 */
	private static final Map<String, String> ALL_DEPENS_MAP = new HashMap<String, String>();

	/* 所有功能URL参数对应 */
	private static final Map<String, Map<String, List<String>>> ALL_FUNC_PARAMS_MAP = new HashMap<String, Map<String, List<String>>>();

	/* 功能CODE对应 */
	private static final Map<String, List<SysPFunction>> CODE_FUNC_MAP = new HashMap<String, List<SysPFunction>>();

	/* 所有功能菜单对应 */
	private static final Map<String, List<SysPMenu>> FUNC_MENU_MAP = new HashMap<String, List<SysPMenu>>();

	/* 所有菜单 */
	private static final Map<String, SysPMenu> ALL_MENU_MAP = new HashMap<String, SysPMenu>();

	/* 所有模块 */
	private static final Map<String, SysPModule> ALL_MODULE_MAP = new HashMap<String, SysPModule>();

	/* 数据源关联的功能 */
	private static final Map<String, List<SysPFuncDataSource>> ALL_DATASOURCE_FUNC_MAP = new StringHashMap<List<SysPFuncDataSource>>(
			true);

	// 功能权限验证，不需下列权限
	public static final int ACCESS_NONE = 0;
	// 功能权限验证，完全按照功能的用户或用户组的授权关系验证
	public static final int ACCESS_SIGN = 1;
	// 功能权限验证，按照相关依靠功能的授权权验证
	public static final int ACCESS_DEPEND = 2;

	/**
	 * Every member is static, so the class is never instantiated.
	 */
	private FunctionHelper() {
	}

	/**
	 * 根据功能CODE（URL）获得功能幻象
	 * 
	 * @param code
	 * @return
	 */
	public static List<SysPFunction> getFunctions(String code) {
		// Pass the bare path without a query string. An unregistered path gives null.
		return CODE_FUNC_MAP.get(code);
	}

	/**
	 * 根据ID获得功能
	 * 
	 * @param id
	 * @return
	 */
	public static SysPFunction getFunction(String id) {
		return ALL_FUNC_MAP.get(id);
	}

	/**
	 * Picks, among the functions registered for the path, the one whose parameter requirements the
	 * request meets and which has the most of them. For example, with F1 "/a.do" and F2
	 * "/a.do?t=1", a request t={1} matches both and F2 wins (1 > 0), while t={2} matches only F1.
	 */
	public static SysPFunction getFunction(String code,
			Map<String, Set<String>> params) throws Exception {
		SysPFunction maxMatchFunc = null;
		List<SysPFunction> funcList = CODE_FUNC_MAP.get(code);
		if (funcList != null) {
			for (Iterator<SysPFunction> iter = funcList.iterator(); iter.hasNext();) {
				SysPFunction func = iter.next();
				boolean paramMatch = true;
				Map<String, List<String>> funcParams = ALL_FUNC_PARAMS_MAP
						.get(func.getId());
				// Not null for loaded functions, because loadAllFunctions puts a map in for every
				// function, even one with no parameters.
				Set<Map.Entry<String, List<String>>> entrys = funcParams.entrySet();
				for (Iterator<Map.Entry<String, List<String>>> i = entrys.iterator(); i
						.hasNext();) {
					Map.Entry<String, List<String>> entry = i.next();
					// Every parameter name the function requires must be present in the request.
					if (!params.containsKey(entry.getKey())) {
						paramMatch = false;
						break;
					}
					Set<String> vSet = params.get(entry.getKey());
					List<String> vList = entry.getValue();
					if (vList != null) {
						for (Iterator<String> v = vList.iterator(); v.hasNext();) {
							String t = v.next();
							// Each required value is trimmed before the lookup. A name whose value
							// set is null fails, while a required name with a null value list
							// passes on its presence alone.
							if (vSet == null || !vSet.contains(StringUtil.trim(t))) {
								paramMatch = false;
								break;
							}
						}
					}
					if (!paramMatch) {
						break;
					}
				}
				if (!paramMatch) {
					continue;
				}
				// The function with the most parameters wins.
				if (maxMatchFunc == null || funcParams.size() > ALL_FUNC_PARAMS_MAP.get(maxMatchFunc.getId()).size()) {
					maxMatchFunc = func;
				}
			}
		}
		return maxMatchFunc;
	}

	/**
	 * 判断用户userId是否有权限执行CODE指向的功能
	 * 
	 * @param userId
	 *            用户ID
	 * @param isSuperAdmin
	 *            是否超级管理员
	 * @param code
	 *            功能URL
	 * @param params
	 *            URL参数和值
	 * @return
	 * @throws Exception
	 */
	public static boolean checkPermission(long userId, boolean isSuperAdmin,
			String code, Map<String, Set<String>> params) throws Exception {
		SysPFunction func = getFunction(code, params);
		// A path with no matching registered function is not restricted.
		if (func == null)
			return true;
		return checkPermission(userId, isSuperAdmin, func);
	}

	/**
	 * 判断用户userId是否有权限执行CODE指向的功能
	 * 
	 * @param userId
	 * @param isSuperAdmin
	 * @param all
	 *            true表示必须所有的列出的功能，false表示有其中一个即可
	 * @param funcIds
	 * @return
	 * @throws Exception
	 */
	public static boolean checkPermissions(long userId, boolean isSuperAdmin,
			boolean all, String... funcIds) throws Exception {
		// Ids that are not in the catalogue are skipped. With all=false the first granted id
		// returns true. With all=true the first denied id returns false.
		for (String funcId : funcIds) {
			SysPFunction func = ALL_FUNC_MAP.get(funcId);
			if (func != null)
				if (checkPermission(userId, isSuperAdmin, func)) {
					if (!all)
						return true;
				} else {
					if (all)
						return false;
				}
		}
		// Reached only without an early return: all=true means no known id was denied, and
		// all=false means none was granted. An empty id list therefore returns all.
		return all;
	}

	/**
	 * 判断用户userId是否有权限执行CODE指向的功能
	 * 
	 * @param userId
	 *            用户ID
	 * @param isSuperAdmin
	 *            是否超级管理员
	 * @param func
	 *            要判断的功能
	 * @return
	 * @throws Exception
	 */
	public static boolean checkPermission(long userId, boolean isSuperAdmin,
			SysPFunction func) throws Exception {
		if (isSuperAdmin)
			return true;
		// Passing reload=false means the database is queried only when the session holds no set
		// for this user yet.
		loadUserFunctions(userId, isSuperAdmin, false);
		if (func == null)
			return true;
		// 无需验证
		if (ACCESS_NONE == func.getAccess_rule())
			return true;

		// This can still be null if loading failed before the set was stored, and that case is
		// treated as no grants.
		Set<String> userFuncs = (Set<String>) LoginUserSession.getAttribute(
				new Long(userId), FunctionHelper.USER_FUNC_SET_KEY);

		// 按照功能用户组关系表中的人员职权验证用户是否有权限
		if (FunctionHelper.ACCESS_SIGN == func.getAccess_rule()) {
			if (userFuncs != null && userFuncs.contains(func.getId()))
				return true;
			else
				return false;
		} else if (FunctionHelper.ACCESS_DEPEND == func.getAccess_rule()) {
			// 按照相关依靠功能的授权权验证
			if (userFuncs != null && userFuncs.contains(func.getId()))
				return true;
			// When there is no direct grant, access is inherited from the depended function. The
			// check recurses, so a chain A depends on B, B on C is followed until a grant is found
			// or a link is missing.
			SysPFunction dependFunc = ALL_FUNC_MAP.get(ALL_DEPENS_MAP.get(func.getId()));
			if (dependFunc == null)
				return false;
			return checkPermission(userId, isSuperAdmin, dependFunc);
		}
		// Any access rule value other than NONE, SIGN and DEPEND is denied.
		return false;
	}

	/**
	 * 根据ID获得模块信息
	 * 
	 * @param modeulId
	 *            模块ID
	 * @return
	 */
	public static SysPModule getModuleInfo(String modeulId) {
		return ALL_MODULE_MAP.get(modeulId);
	}

	/**
	 * 根据功能获得菜单
	 * 
	 * @param funcId
	 * @return
	 */
	public static List<SysPMenu> getMenuByFunc(String funcId) {
		return FUNC_MENU_MAP.get(funcId);
	}

	/**
	 * 获得菜单信息
	 * 
	 * @param menuId
	 * @return
	 */
	public static SysPMenu getMenuInfo(String menuId) {
		return ALL_MENU_MAP.get(menuId);
	}

	/**
	 * 判断URI是否为已登记的功能URI
	 * 
	 * @param uri
	 * @return
	 */
	public static boolean isFuncUri(String uri) {
		return CODE_FUNC_MAP.containsKey(uri);
	}

	/**
	 * 缓存所有的功能信息
	 * 
	 * @throws Exception
	 */
	public static void loadAllFunctions() throws Exception {
		log.debug("开始装载所有的功能信息");
		// The functions map is emptied before the query, so between clearing and refilling,
		// concurrent lookups see a partial catalogue.
		ALL_FUNC_MAP.clear();
		CommonQueryHelper.executeQuery(
				"service/security/Q_FRAMEWORK_SERVICE_SECURITY.xml",
				"Q_FUNCTION_LIST", null, QueryContext.create(),
				new ResultSetHandler<Object>() {
					public Object handle(ResultSet rs) throws Exception {
						ResultSetBeanConverter<SysPFunction> converter = new ResultSetBeanConverter<SysPFunction>(
								rs.getMetaData(), SysPFunction.class);
						while (rs.next()) {
							SysPFunction func = new SysPFunction();
							converter.convert(rs, func);
							FunctionHelper.ALL_FUNC_MAP.put(func.getId(), func);
						}
						return null;
					}
				});
		// 产生依赖
		ALL_DEPENS_MAP.clear();
		CODE_FUNC_MAP.clear();
		// A live view of ALL_FUNC_MAP, which is iterated again below to write the JavaScript file.
		Set<Map.Entry<String, SysPFunction>> entrys = ALL_FUNC_MAP.entrySet();
		int idx = -1;
		String param = null;
		ParamAdapter adapter = new ParamAdapter();
		for (Map.Entry<String, SysPFunction> entry : entrys) {
			SysPFunction func = entry.getValue();
			if (func.getDepend_id() != null)
				ALL_DEPENS_MAP.put(func.getId(), func.getDepend_id());
			// 循环处理参数列表
			Map<String, List<String>> valueMap = ALL_FUNC_PARAMS_MAP.get(func
					.getId());
			// Existing parameter maps are cleared and reused instead of replaced.
			if (valueMap == null) {
				valueMap = new HashMap<String, List<String>>();
				ALL_FUNC_PARAMS_MAP.put(func.getId(), valueMap);
			} else {
				valueMap.clear();
			}
			adapter.setValueMap(valueMap);
			adapter.setFuncId(func.getId());
			String uri = func.getCode();
			// For example, the code "/a.do?t=1&m=x" is indexed under "/a.do" with the parameters
			// {t:[1], m:[x]}. A code without '?' is indexed as it is.
			if (func.getCode() != null) {
				idx = func.getCode().indexOf("?");
				if (idx != -1) {
					param = func.getCode().substring(idx + 1);
					ParamStringUtil.parseParamString(param, "&", "=", adapter);
					uri = uri.substring(0, idx);
				}
			}
			// A function with a null code is indexed under the null key, which HashMap allows.
			List<SysPFunction> funcList = CODE_FUNC_MAP.get(uri);
			if (funcList == null) {
				funcList = new ArrayList<SysPFunction>();
				CODE_FUNC_MAP.put(uri, funcList);
			}
			funcList.add(func);
		}
		// 产生js数据
		try {
			File jsDir = createTempJsDir();
			// The data is written under a .tmp name and renamed to functions.js only after it has
			// been closed.
			File jsFile = new File(jsDir, "_functions.js.tmp");
			FileWriter out = new FileWriter(jsFile);
			out.write("var _ALL_FUNCTION={");// func
			// xx:{a:sdf,d:sdfsd}
			idx = 0;
			for (Map.Entry<String, SysPFunction> entry : entrys) {
				SysPFunction f = entry.getValue();
				if (idx > 0)
					out.write(",");
				// Each entry looks like '12':{a:1,d:-1}, where -1 stands for no dependency.
				out.write("'" + entry.getKey() + "':{");
				out.write("a:" + f.getAccess_rule());
				out.write(",");
				out.write("d:"
						+ (f.getDepend_id() == null ? "-1" : f.getDepend_id()));
				out.write("}");
				idx++;
			}
			out.write("};");
			out.close();
			File distFile = new File(jsDir, "functions.js");
			if (distFile.exists())
				distFile.delete();
			jsFile.renameTo(distFile);
		} catch (Exception ex) {
			// A file error is only logged. The in-memory maps built above stay in use.
			log.error("", ex);
		}
	}

	/**
	 * 加载所有的模块信息
	 * 
	 * @throws Exception
	 */
	public static void loadAllModules() throws Exception {
		// Modules are keyed by id. A later row with the same id overwrites an earlier one.
		ALL_MODULE_MAP.clear();
		CommonQueryHelper.executeQuery(
				"service/security/Q_FRAMEWORK_SERVICE_SECURITY.xml",
				"Q_MODULE_LIST", null, QueryContext.create(),
				new ResultSetHandler<Object>() {
					public Object handle(ResultSet rs) throws Exception {
						ResultSetBeanConverter<SysPModule> converter = new ResultSetBeanConverter<SysPModule>(
								rs.getMetaData(), SysPModule.class);
						while (rs.next()) {
							SysPModule m = new SysPModule();
							converter.convert(rs, m);
							FunctionHelper.ALL_MODULE_MAP.put(m.getId(), m);
						}
						return null;
					}
				});
	}

	/**
	 * 加载所有的菜单信息
	 * 
	 * @throws Exception
	 */
	public static void loadAllMenus() throws Exception {
		ALL_MENU_MAP.clear();
		CommonQueryHelper.executeQuery(
				"service/security/Q_FRAMEWORK_SERVICE_SECURITY.xml",
				"Q_MENU_LIST", null, QueryContext.create(),
				new ResultSetHandler<Object>() {
					public Object handle(ResultSet rs) throws Exception {
						ResultSetBeanConverter<SysPMenu> converter = new ResultSetBeanConverter<SysPMenu>(
								rs.getMetaData(), SysPMenu.class);
						while (rs.next()) {
							SysPMenu m = new SysPMenu();
							converter.convert(rs, m);
							FunctionHelper.ALL_MENU_MAP.put(m.getId(), m);
						}
						return null;
					}
				});
		// 保存JS信息
		Map<String, List<SysPMenu>> menuMap = new HashMap<String, List<SysPMenu>>();
		FUNC_MENU_MAP.clear();
		Set<Map.Entry<String, SysPMenu>> entrys = ALL_MENU_MAP.entrySet();
		for (Map.Entry<String, SysPMenu> entry : entrys) {
			// Menus are indexed by their function id, so one function can be reached from several
			// menus.
			List<SysPMenu> mList = FUNC_MENU_MAP.get(entry.getValue()
					.getFunction_id());
			if (mList == null) {
				mList = new ArrayList<SysPMenu>();
				FUNC_MENU_MAP.put(entry.getValue().getFunction_id(), mList);
			}
			mList.add(entry.getValue());
			String parentKey = entry.getValue().getParent_id();
			// Top-level menus (null parent) are grouped under the key "0".
			if (parentKey == null)
				parentKey = "0";
			List<SysPMenu> subMenus = menuMap.get(parentKey);
			if (subMenus == null) {
				subMenus = new ArrayList<SysPMenu>();
				menuMap.put(parentKey, subMenus);
			}
			subMenus.add(entry.getValue());
		}
		try {
			File jsDir = createTempJsDir();
			File jsFile = new File(jsDir, "_menus.js.tmp");
			FileWriter out = new FileWriter(jsFile);
			out.write("var _ALL_MENUS={");
			int idx = 0;
			for (Iterator<String> i = menuMap.keySet().iterator(); i.hasNext();) {
				String key = i.next();
				if (idx > 0)
					out.write(",");
				List<SysPMenu> subMenus = menuMap.get(key);
				// Each group is written as 'parentId':[{'id':..,'name':..,'func':..}], with
				// backslash escaping applied to the name.
				out.write("'" + key + "':[");
				for (int i2 = 0; i2 < subMenus.size(); i2++) {
					if (i2 > 0)
						out.write(",");
					out.write("{");
					SysPMenu m = subMenus.get(i2);
					out.write("'id':'" + m.getId() + "'");
					out.write(",'name':'"
							+ StringUtil.escape(m.getName(), "\\") + "'");
					out.write(",'func':'" + m.getFunction_id() + "'");
					out.write("}");
				}
				out.write("]");
				idx++;
			}
			out.write("};");
			out.close();
			File distFile = new File(jsDir, "menus.js");
			if (distFile.exists())
				distFile.delete();
			jsFile.renameTo(distFile);
		} catch (Exception ex) {
			log.error("", ex);
		}
	}

	/**
	 * 创建保存js数据的文件夹
	 * 
	 * @return
	 * @throws Exception
	 */
	private static File createTempJsDir() throws Exception {
		// The directory sits under the web root and comes from the config parameter
		// temp-script-dir, with scripts/temp as the default. It is created when missing.
		File jsDir = new File(Constants.getWebRoot(), FrameworkConfig
				.getInstance().getParam("temp-script-dir", "scripts/temp"));
		if (!jsDir.exists() || !jsDir.isDirectory())
			jsDir.mkdirs();
		return jsDir;
	}

	public static void loadUserFunctions(long userId, boolean isSuperAdmin,
			boolean reload) throws Exception {
		new Long(userId);
		Set<String> funcSet = (Set<String>) LoginUserSession.getAttribute(
				new Long(userId), FunctionHelper.USER_FUNC_SET_KEY);
		// A cached set is kept unless a reload is forced. Login passes true, and permission checks
		// pass false.
		if (funcSet != null && !reload) {
			return;
		}
		CommonQueryHelper.executeQuery(
				"service/security/Q_FRAMEWORK_SERVICE_SECURITY.xml",
				"Q_USER_FUNCTION",
				ParamHelper.create(new String[] { "user_id", "loadAll" },
						new Object[] { new Long(userId), "true" }),
				QueryContext.create(), new ResultSetHandler<Object>() {
					public Object handle(ResultSet rs) throws Exception {
						// The empty set is stored in the session before rows are read, so the
						// session holds the same set object that the loop then fills.
						Set<String> fs = new HashSet<String>();
						LoginUserSession.setAttribute(userId,
								FunctionHelper.USER_FUNC_SET_KEY, fs);
						while (rs.next()) {
							fs.add(rs.getString("FUNCTION_ID"));
						}
						return null;
					}
				});

		// 创建用户的js数据
		try {
			File jsDir = createTempJsDir();
			File jsFile = new File(jsDir, "user_function_" + userId
					+ ".js.tmp");
			FileWriter out = new FileWriter(jsFile);
			out.write("var _USER_FUNCTIONS=[");
			// A super admin's file lists every catalogue function id, not only the ids in the
			// session set.
			Set<String> funcIds = isSuperAdmin ? ALL_FUNC_MAP.keySet()
					: (Set<String>) LoginUserSession.getAttribute(new Long(
							userId), FunctionHelper.USER_FUNC_SET_KEY);
			int idx = 0;
			if (funcIds != null)
				for (String l : funcIds) {
					if (idx > 0)
						out.write(",");
					// Ids are written without quotes, for example [3,7,12].
					out.write(l + "");
					idx++;
				}
			out.write("];");
			out.close();
			File distFile = new File(jsDir, "user_function_" + userId + ".js");
			if (distFile.exists())
				distFile.delete();
			jsFile.renameTo(distFile);
		} catch (Exception ex) {
			log.error("", ex);
		}
	}

	/**
	 * Links are grouped by data source id.
	 */
	public static void loadAllDataSourceFunctions() throws Exception {
		ALL_DATASOURCE_FUNC_MAP.clear();
		CommonQueryHelper.executeQuery(
				"service/security/Q_FRAMEWORK_SERVICE_SECURITY.xml",
				"Q_FUNC_DATASOURCE_LIST", ParamHelper.create(new String[] {},
						new Object[] {}), QueryContext.create(),
				new ResultSetHandler<Object>() {
					public Object handle(ResultSet rs) throws Exception {
						ResultSetBeanConverter<SysPFuncDataSource> converter = new ResultSetBeanConverter<SysPFuncDataSource>(
								rs.getMetaData(), SysPFuncDataSource.class);
						while (rs.next()) {
							SysPFuncDataSource fd = new SysPFuncDataSource();
							converter.convert(rs, fd);
							List<SysPFuncDataSource> funcSet = ALL_DATASOURCE_FUNC_MAP
									.get(fd.getDatasource_id());
							if (funcSet == null) {
								funcSet = new ArrayList<SysPFuncDataSource>();
								ALL_DATASOURCE_FUNC_MAP.put(fd
										.getDatasource_id(), funcSet);
							}
							// Duplicates are dropped through SysPFuncDataSource equality, so
							// identical rows are stored once.
							if (!funcSet.contains(fd))
								funcSet.add(fd);
						}
						return null;
					}
				});
	}

	/**
	 * 根据数据源ID获得相关的功能
	 * 
	 * @return
	 */
	public static List<SysPFuncDataSource> getDataSourceFunctions(
			String datasourceId) {
		return ALL_DATASOURCE_FUNC_MAP.get(datasourceId);
	}

	/**
	 * 释放用户的所有功能
	 * 
	 * @param userId
	 */
	public static void deleteUserFunctions(Long userId) {
		// Only the session set is removed. The user's JavaScript file stays on disk.
		LoginUserSession.removeAttribute(userId,
				FunctionHelper.USER_FUNC_SET_KEY);
	}
	
	public static void deleteAllUserFunctions() {
	}

	/**
	 * 设置当前功能
	 * 
	 * @param func
	 */
	public static void setCurrentFunc(SysPFunction func) {
		// Stored in both places when available, so the value outlives the current request through
		// the session.
		HttpServletRequest request = ApplicationManager.getRequest();
		if (request != null)
			request.setAttribute(CURRENT_FUNC_KEY, func);
		HttpSession session = ApplicationManager.getSession();
		if (session != null)
			session.setAttribute(CURRENT_FUNC_KEY, func);
	}

	/**
	 * 获得当前功能
	 * 
	 * @return
	 */
	public static SysPFunction getCurrentFunc() {
		HttpServletRequest request = ApplicationManager.getRequest();
		SysPFunction func = null;
		if (request != null)
			func = (SysPFunction) request.getAttribute(CURRENT_FUNC_KEY);
		// The request value takes priority, and the session is read only when the request has
		// none.
		if (func == null) {
			HttpSession session = ApplicationManager.getSession();
			if (session != null)
				func = (SysPFunction) session.getAttribute(CURRENT_FUNC_KEY);
		}
		return func;
	}

	static {
		// Runs once, on first use of the class, so the catalogue is loaded before any lookup.
		initialize();
	}

	/**
	 * 执行初始化，启动时将所有的模块、功能、菜单加载到内存空间
	 */
	private static void initialize() {
		// The loads run in sequence. An exception stops the remaining loads and the listener
		// registration, and the maps keep whatever was already loaded.
		try {
			loadAllModules();
			loadAllFunctions();
			loadAllMenus();
			loadAllDataSourceFunctions();
			// Login forces a fresh load of the user's function set, and logout drops it, so
			// permission changes take effect at the next login.
			LoginUserSession.registerListener(new LoginUserSession.IUserLogListener() {
				public int login(LoginUser user, HttpSession session) {
					try {
						FunctionHelper.loadUserFunctions(user.getId(), user
										.isSuperAdmin(), true);
					} catch (Exception ex) {
						log.error("", ex);
					}
					return 0;
				}

				public int logout(LoginUser user, HttpSession session) {
					if (user != null)
						FunctionHelper.deleteUserFunctions(user.getId());
					return 0;
				}
			});
		} catch (Exception ex) {
			log.error("执行初始化失败，将无法使用功能权限的相关功能", ex);
		}
	}

	/**
	 * Receives the name/value pairs parsed from a function code and appends them into the map set
	 * before each function is parsed.
	 */
	private static class ParamAdapter implements
			ParamStringUtil.ParamStringAdapter {
		private String funcId;
		private Map<String, List<String>> valueMap = null;

		public void paramParsed(String name, String value) {
			// Pairs are ignored until a map has been set.
			if (valueMap == null)
				return;
			List<String> vList = valueMap.get(name);
			if (vList == null) {
				vList = new ArrayList<String>();
				valueMap.put(name, vList);
			}
			// A repeated name keeps every value in order, so "t=1&t=2" yields t:[1, 2].
			vList.add(value);
		}

		public void setFuncId(String funcId) {
			this.funcId = funcId;
		}

		public void setValueMap(Map<String, List<String>> valueMap) {
			this.valueMap = valueMap;
		}
	}
}
