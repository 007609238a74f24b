/*
 * Caches the function-permission model in static maps and answers access checks from them. On
 * first use, a static block loads modules, functions, menus and data-source links. It then
 * registers a listener that loads a user's granted function ids into LoginUserSession at login and
 * removes them at logout. Functions are indexed by their code without its query string, and each
 * function's query parameters are kept by id, so getFunction(code, params) can choose the closest
 * match for a request. The loaders also write functions.js, menus.js and user_function_<id>.js
 * under the web root.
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

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FunctionHelper {

  public static final String CURRENT_FUNC_KEY = "_CURRENT_FUNCTION";
  
  private static Log log = LogFactory.getLog(FunctionHelper.class);

  /**
   * Function of the request on the current thread; setCurrentFunc and getCurrentFunc use it, and
   * nothing here clears it.
   */
  private static final ThreadLocal<SysPFunction> CURRENT_FUNC = new ThreadLocal<SysPFunction>();

  /**
   * LoginUserSession attribute key under which a user's Set<Long> of granted function ids is
   * stored.
   */
  private static final String USER_FUNC_SET_KEY = "_USER_FUNC_SET_KEY";
  
  /**
   * Every function by id, filled by loadAllFunctions; the dependency, parameter and URI maps are
   * all built from it.
   */
  private static final Map<Long, SysPFunction> ALL_FUNC_MAP = new HashMap<Long, SysPFunction>();

  /**
   * Function id to the id of the function it depends on, only for functions with a depend_id; read
   * by ACCESS_DEPEND checks.
   */
  private static final Map<Long, Long> ALL_DEPENS_MAP = new HashMap<Long, Long>();

  /**
   * Per function id, the parameters parsed from the query part of its code, as name to list of
   * values; the map is empty for a code without '?'. On reload, entries are cleared and refilled
   * in place rather than replaced.
   */
  private static final Map<Long, Map<String, List<String>>> ALL_FUNC_PARAMS_MAP = new HashMap<Long, Map<String, List<String>>>();
  
  // key= 去除参数之后的URI，值= 所有匹配该URI的功能
  private static final Map<String, List<SysPFunction>> CODE_FUNC_MAP = new HashMap<String, List<SysPFunction>>();

  // key= 功能ID, 值= 所有关联该功能的菜单项
  private static final Map<Long, List<SysPMenu>> FUNC_MENU_MAP = new HashMap<Long, List<SysPMenu>>();

  /**
   * Every menu by id, filled by loadAllMenus.
   */
  private static final Map<Long, SysPMenu> ALL_MENU_MAP = new HashMap<Long, SysPMenu>();

  private static final Map<Long, SysPModule> ALL_MODULE_MAP = new HashMap<Long, SysPModule>();

  /**
   * Data-source id to its function links; duplicates by SysPFuncDataSource.equals are skipped
   * during loading.
   */
  private static final Map<String, List<SysPFuncDataSource>> ALL_DATASOURCE_FUNC_MAP = new StringHashMap<List<SysPFuncDataSource>>(true);

  /**
   * Access rule values compared with SysPFunction.getAccess_rule: 0 is open to everyone, 1 needs
   * the user's own grant, and 2 needs that grant or passing the check on the function depended on.
   * Any other value denies access.
   */
  public static final int ACCESS_NONE = 0;

  public static final int ACCESS_SIGN = 1;

  public static final int ACCESS_DEPEND = 2;

  static {
    // Runs once on first use of the class. initialize logs any loader failure instead of throwing,
    // so class loading still succeeds with some maps left empty.
    initialize();
  }

  private FunctionHelper() {
  }

  /**
   * Returns the cached list of functions sharing this parameter-free URI, or null when there are
   * none; changing the list changes the cache.
   */
  public static List<SysPFunction> getFunctions(String code) {
    return CODE_FUNC_MAP.get(code);
  }

  public static SysPFunction getFunction(Long id) {
    return ALL_FUNC_MAP.get(id);
  }

  /**
   * Among the functions registered under the URI, chooses one whose stored parameter names are all
   * present in params and whose stored values are all contained in the matching request set. Of
   * several matches, the one with the most stored parameters wins, and a tie keeps the earlier
   * one. Example: for a.do and a.do?op=edit, op={edit} returns the second and op={view} returns
   * the first. The result is null for an unknown URI or when nothing matches.
   */
  public static SysPFunction getFunction(String code, Map<String, Set<String>> params) throws Exception {
    SysPFunction maxMatchFunc = null;
    List<SysPFunction> funcList = CODE_FUNC_MAP.get(code);
    if (funcList != null) {
      for (Iterator iterator = funcList.iterator(); iterator.hasNext();) {
        SysPFunction func = (SysPFunction) iterator.next();
        // 使用加载时记录的所有参数与传入的参数作对比
        boolean paramMatch = true;
        // Every function in CODE_FUNC_MAP was given an entry here during loading, so funcParams is
        // not null.
        Map<String, List<String>> funcParams = ALL_FUNC_PARAMS_MAP.get(func.getId());
        Set<Map.Entry<String, List<String>>> entrys = funcParams.entrySet();
        for (Map.Entry<String, List<String>> entry : entrys) {
          if (!params.containsKey(entry.getKey())) {
            paramMatch = false;
            break;
          } else {
            Set<String> vSet = params.get(entry.getKey());
            List<String> vList = entry.getValue();
            if (vList != null) {
              for (String v : vList) {
                // Stored values are trimmed before the lookup, but request values are compared as
                // given. A null request set for a present name fails whenever the function expects
                // values.
                if (vSet == null || !vSet.contains(StringUtil.trim(v))) {
                  paramMatch = false;
                  break;
                }
              }
            }
            if (!paramMatch) {
              break;
            }
          }
        }
        // The function with the most parameters wins, so one without parameters is not taken
        // for a request that carries another one's parameters.
        if (paramMatch && (maxMatchFunc == null
            || funcParams.size() > ALL_FUNC_PARAMS_MAP.get(maxMatchFunc.getId()).size())) {
          maxMatchFunc = func;
        }
      }
    }
    return maxMatchFunc;
  }

  public static boolean checkPermission(long userId, boolean isSuperAdmin, String code, Map<String, Set<String>> params)
      throws Exception {
    // Resolves the request by the parameter-matching rules of getFunction; only then is the access
    // rule applied.
    SysPFunction func = getFunction(code, params);
    if (func == null) {
      // 未找到该功能的定义记录，将不作权限检查
      return true;
    }
    return checkPermission(userId, isSuperAdmin, func);
  }

  /**
   * With all=true, returns false at the first registered function the user fails and true
   * otherwise; with all=false, returns true at the first one passed and false otherwise. Ids
   * missing from ALL_FUNC_MAP are skipped, so an empty or all-unknown id list returns the value of
   * all.
   */
  public static boolean checkPermissions(long userId, boolean isSuperAdmin, boolean all, long... funcIds) throws Exception {
    for (long funcId : funcIds) {
      SysPFunction func = ALL_FUNC_MAP.get(new Long(funcId));
      if (func != null) {
        if (checkPermission(userId, isSuperAdmin, func)) {
          if (!all) {
            return true;
          }
        } else {
          if (all) {
            return false;
          }
        }
      }
    }
    return all;
  }

  // 如果权限检查通过，则返回 true；否则，返回false
  public static boolean checkPermission(long userId, boolean isSuperAdmin, SysPFunction func) throws Exception {
    // 超级管理员拥有一切权限
    if (isSuperAdmin) {
      return true;
    }
    
    // 确保用户的功能标记已经装载
    loadUserFunctions(userId, isSuperAdmin, false);
    
    if (func == null) {
      return true;
    }

    if (func.getAccess_rule().intValue() == ACCESS_NONE) {
      // 功能允许任何用户访问
      return true;
    } else {
      // Null when nothing is stored for the user; then no direct grant check can pass.
      Set<Long> userFuncs = (Set<Long>) LoginUserSession.getAttribute(userId, USER_FUNC_SET_KEY);

      if (ACCESS_SIGN == func.getAccess_rule().intValue()) {
        // 功能只允许分配了标记的用户访问
        if (userFuncs != null && userFuncs.contains(func.getId())) {
          return true;
        } else {
          return false;
        }
      } else if (ACCESS_DEPEND == func.getAccess_rule().intValue()) {
        // 功能只允许拥有前置依赖操作标记的用户访问
        if (userFuncs != null && userFuncs.contains(func.getId())) {
          return true;
        }
        // 如果有前置依赖关系，则依赖的功能标记也应当分配给用户
        SysPFunction dependFunc = ALL_FUNC_MAP.get(ALL_DEPENS_MAP.get(func.getId()));
        if (dependFunc == null) {
          return false;
        }
        return checkPermission(userId, isSuperAdmin, dependFunc);
      } else {
        return false; // 默认为禁止访问
      }
    }

  }

  public static SysPModule getModuleInfo(Long modeulId) {
    return ALL_MODULE_MAP.get(modeulId);
  }

  public static List<SysPMenu> getMenuByFunc(Long funcId) {
    return FUNC_MENU_MAP.get(funcId);
  }

  public static SysPMenu getMenuInfo(Long menuId) {
    return ALL_MENU_MAP.get(menuId);
  }

  /**
   * True when the URI, taken without its query string, equals the path part of any function code.
   */
  public static boolean isFuncUri(String uri) {
    return CODE_FUNC_MAP.containsKey(uri);
  }

  /**
   * Rebuilds ALL_FUNC_MAP from Q_FUNCTION_LIST, then builds ALL_DEPENS_MAP, ALL_FUNC_PARAMS_MAP
   * and CODE_FUNC_MAP from it, then rewrites functions.js.
   */
  public static void loadAllFunctions() throws Exception {
    log.debug("开始装载所有的功能信息");
    ALL_FUNC_MAP.clear();
    CommonQueryHelper.executeQuery("service/security/Q_FRAMEWORK_SERVICE_SECURITY.xml", "Q_FUNCTION_LIST", null, QueryContext
        .create(), new ResultSetHandler() {
      public Object handle(ResultSet rs) throws Exception {
        ResultSetBeanConverter converter = new ResultSetBeanConverter(rs.getMetaData(), SysPFunction.class);
        while (rs.next()) {
          SysPFunction func = new SysPFunction();
          converter.convert(rs, func);
          ALL_FUNC_MAP.put(func.getId(), func);
        }
        return null;
      }
    });
    
    ALL_DEPENS_MAP.clear();
    CODE_FUNC_MAP.clear();
    Set<Map.Entry<Long, SysPFunction>> entrys = ALL_FUNC_MAP.entrySet();
    int idx = -1;
    String uri, param = null;
    // One adapter is reused for every function, pointed at that function's own map before each
    // parse.
    ParamAdapter adapter = new ParamAdapter();
    for (Map.Entry<Long, SysPFunction> entry : entrys) {
      SysPFunction func = entry.getValue();
      if (func.getDepend_id() != null) {
        ALL_DEPENS_MAP.put(func.getId(), func.getDepend_id());
      }
      // 分析功能编码中的参数部分，去掉参数部分之后的URI作为主关键字，参数部分作为附属内容
      Map<String, List<String>> valueMap = ALL_FUNC_PARAMS_MAP.get(func.getId());
      if (valueMap == null) {
        valueMap = new HashMap<String, List<String>>();
        ALL_FUNC_PARAMS_MAP.put(func.getId(), valueMap);
      } else {
        valueMap.clear();
      }
      adapter.setValueMap(valueMap);
      adapter.setFuncId(func.getId());
      // Example: code sys/user.do?op=edit&op=view gives key sys/user.do and params op=[edit,
      // view]. A code without '?' is kept whole as the key with an empty map, and a null code is
      // stored under a null HashMap key.
      uri = func.getCode();
      if (func.getCode() != null) {
        idx = func.getCode().indexOf("?");
        if (idx != -1) {
          param = func.getCode().substring(idx + 1);
          ParamStringUtil.parseParamString(param, "&", "=", adapter);
          uri = uri.substring(0, idx); // 去掉参数部分之后的URI
        }
      }
      List<SysPFunction> list = CODE_FUNC_MAP.get(uri);
      if (list == null) {
        list = new ArrayList<SysPFunction>();
        CODE_FUNC_MAP.put(uri, list);
      }
      list.add(func);
    }

    // 将装载出来的功能数据输出到临时文件中，供JSP页面进行权限判断之用
    try {
      // The JS is written to a .tmp file, the old functions.js is deleted, and the .tmp file is
      // renamed into place, so the real file is never read half-written. Write errors are only
      // logged and do not fail the reload.
      File jsDir = createTempJsDir();
      File jsFile = new File(jsDir, "_functions.js.tmp");
      FileWriter out = new FileWriter(jsFile);
      out.write("var _ALL_FUNCTION={");
      idx = 0;
      for (Map.Entry<Long, SysPFunction> entry : entrys) {
        SysPFunction f = entry.getValue();
        if (idx > 0)
          out.write(",");
        // Writes 'id':{a:rule,d:dependId} for each function, with d -1 when there is no
        // dependency; e.g. '12':{a:2,d:7}.
        out.write("'" + entry.getKey() + "':{");
        out.write("a:" + f.getAccess_rule());
        out.write(",");
        out.write("d:" + (f.getDepend_id() == null ? "-1" : f.getDepend_id()));
        out.write("}");
        idx ++;
      }
      out.write("};");
      out.close();
      File distFile = new File(jsDir, "functions.js");
      if (distFile.exists()) {
        distFile.delete();
      }
      jsFile.renameTo(distFile);
    } catch (Exception ex) {
      log.error("", ex);
    }
    
  }

  public static void loadAllModules() throws Exception {
    ALL_MODULE_MAP.clear();
    CommonQueryHelper.executeQuery("service/security/Q_FRAMEWORK_SERVICE_SECURITY.xml", "Q_MODULE_LIST", null, QueryContext
        .create(), new ResultSetHandler() {
      public Object handle(ResultSet rs) throws Exception {
        ResultSetBeanConverter converter = new ResultSetBeanConverter(rs.getMetaData(), SysPModule.class);
        while (rs.next()) {
          SysPModule m = new SysPModule();
          converter.convert(rs, m);
          ALL_MODULE_MAP.put(m.getId(), m);
        }
        return null;
      }
    });
  }

  /**
   * Rebuilds ALL_MENU_MAP and FUNC_MENU_MAP from Q_MENU_LIST, then rewrites menus.js with the
   * menus grouped by parent.
   */
  public static void loadAllMenus() throws Exception {
    ALL_MENU_MAP.clear();
    CommonQueryHelper.executeQuery("service/security/Q_FRAMEWORK_SERVICE_SECURITY.xml", "Q_MENU_LIST", null, QueryContext
        .create(), new ResultSetHandler() {
      public Object handle(ResultSet rs) throws Exception {
        ResultSetBeanConverter converter = new ResultSetBeanConverter(rs.getMetaData(), SysPMenu.class);
        while (rs.next()) {
          SysPMenu m = new SysPMenu();
          converter.convert(rs, m);
          ALL_MENU_MAP.put(m.getId(), m);
        }
        return null;
      }
    });
    
    // Groups menus by parent id, with -1 for menus without a parent; it exists only to produce
    // menus.js.
    Map<Long, List<SysPMenu>> menuMap = new HashMap<Long, List<SysPMenu>>();
    FUNC_MENU_MAP.clear();
    Set<Map.Entry<Long, SysPMenu>> entrys = ALL_MENU_MAP.entrySet();
    for (Map.Entry<Long, SysPMenu> entry : entrys) {
      // Several menus can share one function id, so each function maps to a list.
      List<SysPMenu> mList = FUNC_MENU_MAP.get(entry.getValue().getFunction_id());
      if (mList == null) {
        mList = new ArrayList<SysPMenu>();
        FUNC_MENU_MAP.put(entry.getValue().getFunction_id(), mList);
      }
      mList.add(entry.getValue());
      
      Long parentKey = entry.getValue().getParent_id();
      if (parentKey == null) {
        parentKey = -1L;
      }
      List<SysPMenu> subMenus = menuMap.get(parentKey);
      if (subMenus == null) {
        subMenus = new ArrayList<SysPMenu>();
        menuMap.put(parentKey, subMenus);
      }
      subMenus.add(entry.getValue());
    }
    
    // 将装载出来的菜单数据输出到临时文件中，供JSP页面使用
    try {
      File jsDir = createTempJsDir();
      File jsFile = new File(jsDir, "_menus.js.tmp");
      FileWriter out = new FileWriter(jsFile);
      out.write("var _ALL_MENUS={");      
      int idx = 0;
      for (Long key : menuMap.keySet()) {
        if (idx > 0)
          out.write(",");
        List<SysPMenu> subMenus = menuMap.get(key);
        // Output shape is 'parentId':[{'id':'..','name':'..','func':'..'},...]; each name is
        // passed through StringUtil.escape with a backslash before it is quoted.
        out.write("'" + key + "':[");
        for (int i = 0; i < subMenus.size(); i ++) {
          if (i > 0)
            out.write(",");
          out.write("{");
          SysPMenu m = subMenus.get(i);
          out.write("'id':'" + m.getId() + "'");
          out.write(",'name':'" + StringUtil.escape(m.getName(), "\\") + "'");
          out.write(",'func':'" + m.getFunction_id() + "'");
          out.write("}");
        }
        out.write("]");
        idx ++;
      }
      out.write("};");
      out.close();
      File distFile = new File(jsDir, "menus.js");
      if (distFile.exists()) {
        distFile.delete();
      }
      jsFile.renameTo(distFile);
    } catch (Exception ex) {
      log.error("", ex);
    }

  }

  private static File createTempJsDir() throws Exception {
    // The folder comes from the temp-script-dir setting, default scripts/temp, under the web root.
    // The mkdirs result is not checked, so a failure shows up later when the FileWriter opens.
    File jsDir = new File(Constants.getWebRoot(), FrameworkConfig.getInstance().getParam("temp-script-dir", "scripts/temp"));
    if (!jsDir.exists() || !jsDir.isDirectory()) {
      jsDir.mkdirs();
    }
    return jsDir;
  }
  
  /**
   * Stores the user's granted function ids in the session under USER_FUNC_SET_KEY and writes
   * user_function_<id>.js. With reload false and a set already present, it returns at once, so the
   * JS file is rewritten only on first load or when a reload is forced.
   */
  public static void loadUserFunctions(final long userId, final boolean isSuperAdmin, boolean reload) throws Exception {
    Long userKey = new Long(userId);
    Set<Long> funcSet = (Set<Long>) LoginUserSession.getAttribute(userId, USER_FUNC_SET_KEY);
    if (funcSet != null && !reload) {// 已经完成装载
      return;
    }
    
    CommonQueryHelper.executeQuery(
        "service/security/Q_FRAMEWORK_SERVICE_SECURITY.xml", 
        "Q_USER_FUNCTION", 
        ParamHelper.create(new String[] {"user_id", "loadAll"}, new Object[] {userId, "true"}), 
        QueryContext.create(), 
        new ResultSetHandler() {
          public Object handle(ResultSet rs) throws Exception {
            Set<Long> fs = new HashSet<Long>();
            // The set is stored before any row is read, so a user with no grants still gets an
            // empty set, and a repeat call with reload false will not query again.
            LoginUserSession.setAttribute(userId, USER_FUNC_SET_KEY, fs);
            while (rs.next()) {
              fs.add(rs.getLong("FUNCTION_ID"));
            }
            return null;
          }
        });
    
    // 将装载出来的功能数据输出到临时文件中，供JSP页面进行权限判断之用
    try {
      File jsDir = createTempJsDir();
      File jsFile = new File(jsDir, "user_function_" + userId + ".js.tmp");
      FileWriter out = new FileWriter(jsFile);
      out.write("var _USER_FUNCTIONS=[");      
      // For a superadmin, the JS file lists every loaded function id, while the session set still
      // holds only the queried grants.
      Set<Long> funcIds = isSuperAdmin ? 
          ALL_FUNC_MAP.keySet() : (Set<Long>) LoginUserSession.getAttribute(userId, USER_FUNC_SET_KEY);
      int idx = 0;
      if (funcIds != null) {
        for (Long l : funcIds) {
          if (idx > 0)
            out.write(",");
          out.write(l + "");
          idx ++;
        }
      }
      out.write("];");
      out.close();
      File distFile = new File(jsDir, "user_function_" + userId + ".js");
      if (distFile.exists()) {
        distFile.delete();
      }
      jsFile.renameTo(distFile);
    } catch (Exception ex) {
      log.error("", ex);
    }
  }

  public static void loadAllDataSourceFunctions() throws Exception {
    ALL_DATASOURCE_FUNC_MAP.clear();
    CommonQueryHelper.executeQuery(
        "service/security/Q_FRAMEWORK_SERVICE_SECURITY.xml", 
        "Q_FUNC_DATASOURCE_LIST", 
        ParamHelper.create(new String[0], new Object[0]), 
        QueryContext.create(), 
        new ResultSetHandler() {
          public Object handle(ResultSet rs) throws Exception {
            ResultSetBeanConverter converter = new ResultSetBeanConverter(rs.getMetaData(), SysPFuncDataSource.class);
            while (rs.next()) {
              SysPFuncDataSource fd = new SysPFuncDataSource();
              converter.convert(rs, fd);
              List<SysPFuncDataSource> funcSet = ALL_DATASOURCE_FUNC_MAP.get(fd.getDatasource_id());
              if (funcSet == null) {
                funcSet = new ArrayList<SysPFuncDataSource>();
                ALL_DATASOURCE_FUNC_MAP.put(fd.getDatasource_id(), funcSet);
              }
              // contains uses SysPFuncDataSource.equals, so rows that are equal by it are kept
              // once per data source.
              if (!funcSet.contains(fd)) {
                funcSet.add(fd);
              }
            }
            return null;
          }
        });
  }
  
  public static List<SysPFuncDataSource> getDataSourceFunctions(String datasourceId) {
    return ALL_DATASOURCE_FUNC_MAP.get(datasourceId);
  }

  /**
   * Removes only the session set; the user_function_<id>.js file stays on disk.
   */
  public static void deleteUserFunctions(Long userId) {
    LoginUserSession.removeAttribute(userId, USER_FUNC_SET_KEY);
  }

  public static void deleteAllUserFunctions() {
    
  }

  public static void setCurrentFunc(SysPFunction func) {
    CURRENT_FUNC.set(func);
  }

  public static SysPFunction getCurrentFunc() {
    return CURRENT_FUNC.get();
  }

  /**
   * The four loaders run in order inside one try, so an exception in any of them skips the later
   * loaders and the listener registration.
   */
  private static void initialize() {
    try {
      loadAllModules();
      loadAllFunctions();
      loadAllMenus();
      loadAllDataSourceFunctions();
      
      LoginUserSession.registerListener(new LoginUserSession.IUserLogListener() {

        public int login(LoginUser user, HttpSession session) {
          try {
            // reload=true replaces any set left by an earlier session of the same user.
            loadUserFunctions(user.getId(), user.isSuperAdmin(), true);
          } catch (Exception ex) {
            log.error("", ex);
          }
          return 0;
        }

        public int logout(LoginUser user, HttpSession session) {
          deleteUserFunctions(user.getId());
          return 0;
        }
      });
    } catch (Exception ex) {
      log.error("执行初始化失败，将无法使用功能权限的相关功能", ex);
    }
  }
  
  /**
   * Receives each name/value pair from ParamStringUtil and adds it to the map currently set; a
   * repeated name keeps all its values in parse order.
   */
  private static class ParamAdapter implements ParamStringUtil.ParamStringAdapter {

    private Long funcId;
    
    private Map<String, List<String>> valueMap = null;
    
    /**
     * This method is invoked when the parser extracts one parameter from the string
     */
    public void paramParsed(String name, String value) {
      // Pairs are dropped while no map has been set.
      if (valueMap == null) {
        return;
      }
      List<String> vList = valueMap.get(name);
      if (vList == null) {
        vList = new ArrayList<String>();
        valueMap.put(name, vList);
      }
      vList.add(value);
    }

    public void setFuncId(Long funcId) {
      this.funcId = funcId;
    }
    
    public void setValueMap(Map<String, List<String>> valueMap) {
      this.valueMap = valueMap;
    }
  }
}
