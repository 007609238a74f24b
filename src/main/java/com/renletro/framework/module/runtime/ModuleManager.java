/*
 * Finds, builds, caches and reloads modules under the web root's "modules" directory as a single
 * shared instance. The constructor reads module_config.ini for global addons, dependencies and the
 * exception-messages file, then registers with FileMonitor for ini changes. getModule serves
 * modules from MODULE_CACHE or loads them: it reads the module ini and optional custom ini,
 * creates the addons and loads dependencies recursively. It then records the install and version
 * through Q_MODULE.xml queries and calls init. fileModified reloads the exception messages or
 * rebuilds the module whose ini changed. The cache is guarded by this object, and loads also hold
 * FileMonitor's lock.
 */
package com.renletro.framework.module.runtime;

import com.renletro.foundation.dbutil.DBException;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.file.FileMonitor;
import com.renletro.foundation.file.FileMonitorAdapter;
import com.renletro.foundation.utils.ClassUtils;
import com.renletro.foundation.utils.IniConfig;
import com.renletro.foundation.utils.MapBuilder;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.foundation.utils.ToString;
import com.renletro.framework.commonquery.config.Query;
import com.renletro.framework.core.Constants;
import com.renletro.framework.module.ModuleException;
import com.renletro.framework.module.addon.IModuleAddon;
import com.renletro.framework.module.utils.ModuleConfigVar;
import com.renletro.framework.var.VariableFactory;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ModuleManager implements FileMonitorAdapter {
    /**
     * Created during class initialisation; static initialisers run in text order, so this
     * constructor runs before the static block registers ModuleConfigVar.
     */
    private static ModuleManager instance = new ModuleManager();
    private Log log = LogFactory.getLog(this.getClass());
    private File RUNTIME_DIR = null;
    private IniConfig config = null;
    /**
     * Its file name comes from [general] exception.messages, defaulting to "exceptions.ini" in the
     * runtime directory.
     */
    private File exceptionFile = null;
    /**
     * 缓存加载成功的模块
     */
    private Map<String, Module> MODULE_CACHE = new HashMap<String, Module>();
    /**
     * Paths whose dependencies are being loaded
     */
    private Set<String> LOADING = new HashSet<String>();

    static {
        /**
         * 注册模块配置变量处理器
         */
        VariableFactory.instance().registerAdapter(new ModuleConfigVar());
    }
    
    public static ModuleManager instance() {
        return instance;
    }

    private ModuleManager() {
        this.RUNTIME_DIR = new File(Constants.getWebRoot(), "modules");
        this.config = new IniConfig(true);
        File configFile = new File(RUNTIME_DIR, "module_config.ini");
        // A missing global config leaves it empty so that defaults apply; a load IOException is
        // logged and construction continues.
        if (configFile.exists() && configFile.isFile()) {
            try {
                this.config.load(configFile);
                initConfig();
            } catch (IOException ex) {
                this.log.error("加载模块框架配置文件失败", ex);
            }
        }
        this.exceptionFile = new File(RUNTIME_DIR, this.config.get("general", "exception.messages", "exceptions.ini"));
        // Registers this manager with FileMonitor on the runtime directory, passing ".ini" as the
        // filter.
        FileMonitor.monitor(RUNTIME_DIR, this, ".ini");
    }

    @Override
    public synchronized void fileModified(File file) {
        // Skips only the global module_config.ini in the runtime root. A file whose name matches
        // the exception file, in any folder, reloads the messages. Any other ini is mapped to its
        // module path: with runtime "/web/modules", "/web/modules/org/dept/dept.ini" becomes
        // "/org/dept/" and then "org/dept".
        if (!"module_config.ini".equalsIgnoreCase(file.getName())
                || !file.getParentFile().getAbsolutePath().equalsIgnoreCase(RUNTIME_DIR.getAbsolutePath())) {
            if (this.exceptionFile.getName().equals(file.getName())) {
                ModuleException.loadMessages(this.exceptionFile);
            } else {
                String path = file.getAbsolutePath();
                path = path.replaceAll("\\\\", "/");
                path = path.replace(RUNTIME_DIR.getAbsolutePath().replaceAll("\\\\", "/"), "")
                        .replace(file.getName(), "").trim();
                if (path.charAt(0) == '/') {
                    path = path.substring(1);
                }
                if (path.endsWith("/")) {
                    path = path.substring(0, path.length() - 1);
                }
                try {
                    // The old module is removed and unInit runs before the reload. If the reload
                    // fails, the error is only logged and the path stays uncached, so the next
                    // getModule loads it again.
                    if (MODULE_CACHE.containsKey(path)) {
                        Module old_m = MODULE_CACHE.remove(path);
                        old_m.unInit();
                    }
                    Module m = this.loadModule(path);
                    this.MODULE_CACHE.put(path, m);
                } catch (ModuleException me) {
                    this.log.error("加载模块失败：" + file.getAbsolutePath(), me);
                }
            }
        }
    }

    /**
     * The fast path takes only this lock. On a miss, the cache is checked again under both locks,
     * so two threads cannot both build the module. Dependency loads re-enter this method on the
     * same thread, which reentrant monitors allow.
     */
    public Module getModule(String path) throws ModuleException {
        synchronized (this) {
            Module m = MODULE_CACHE.get(path);
            if (m != null) {
                return m;
            }
        }
        // A load takes FileMonitor's lock (addons call FileMonitor.monitor) and fileModified runs
        // under it, so it is taken before this one, in the same order as on the monitor thread.
        synchronized (FileMonitor.getLock()) {
            synchronized (this) {
                Module m = MODULE_CACHE.get(path);
                if (m == null) {
                    m = loadModule(path);
                    MODULE_CACHE.put(path, m);
                }
                return m;
            }
        }
    }

    public void reloadModule(String path) throws ModuleException {
    }

    private Module loadModule(String path) throws ModuleException {
        // Example: "org/dept/" becomes "org/dept" with code "dept", and its config is
        // "org/dept/dept.ini".
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        int idx = path.lastIndexOf("/");
        String mName;
        if (idx == -1) {
            mName = path;
        } else {
            mName = path.substring(idx + 1);
        }
        // Uses canonical paths, so a path such as "../x" is rejected with M-00003, the same code
        // used for a missing ini.
        if (!isInsideRuntimeDir(new File(RUNTIME_DIR, path))) {
            throw new ModuleException("M-00003", path);
        }
        File cfg = new File(RUNTIME_DIR, path + "/" + mName + ".ini");
        if (!cfg.exists() || cfg.isDirectory()) {
            throw new ModuleException("M-00003", path);
        } else {
            try {
                IniConfig ini = new IniConfig(true);
                ini.load(cfg);
                // The optional custom ini is loaded second into the same IniConfig, after the
                // module's base ini.
                cfg = new File(RUNTIME_DIR, path + "/" + mName + ".custom.ini");
                if (cfg.exists() && cfg.isFile()) {
                    ini.load(cfg);
                }
                Module m = new Module();
                m.setLocation(new File(RUNTIME_DIR, path));
                m.setPath(path);
                m.setConfig(ini);
                m.setCode(mName);
                List<String> addons = ini.optionNames("addons");
                try {
                    // Global addons are put first, so they register before the module's own; any
                    // exception from reading the global list is ignored.
                    List<String> defaultAddons = this.config.optionNames("addons");
                    addons.addAll(0, defaultAddons);
                } catch (Exception e) {
                }
                IModuleAddon addon;
                Set<String> tmp = new HashSet<String>();
                for (String addonName : addons) {
                    addonName = addonName.trim();
                    try {
                        // Duplicates are removed by trimmed class name and the first occurrence
                        // wins; any instantiation failure raises M-00006 with the addon name and
                        // path, and nothing is cached.
                        if (!tmp.contains(addonName)) {
                            tmp.add(addonName);
                            addon = ClassUtils.instanceObj(IModuleAddon.class, addonName);
                            m.setAddon(addon);
                        }
                    } catch (Exception ex) {
                        throw new ModuleException("M-00006", ex, addonName, path);
                    }
                }
                // The set is reused to remove duplicate dependency names.
                tmp.clear();
                Module dm;
                List<String> depends = ini.optionNames("depends");
                try {
                    List<String> defaultDepends = this.config.optionNames("depends");
                    depends.addAll(0, defaultDepends);
                } catch (Exception e) {

                }
                // Dependencies load through getModule, so each is cached before this module. A
                // dependency equal to the module's own path, or one still loading, is skipped.
                LOADING.add(path);
                try {
                    for (String dependName : depends) {
                        try {
                            dependName = dependName.trim();
                            if (!tmp.contains(dependName)) {
                                tmp.add(dependName);
                                // Example of the cycle rule: A depends on B and B on A. Loading A
                                // marks A, getModule("B") loads B, and B skips A because A is
                                // still loading. B is cached without A in its dependencies. The
                                // own-path test ignores case; the LOADING test does not.
                                if (!dependName.equalsIgnoreCase(m.getPath()) && !LOADING.contains(dependName)) {
                                    dm = getModule(dependName);
                                    m.addDepend(dm);
                                }
                            }
                        } catch (ModuleException me) {
                            // A dependency failure is wrapped in M-00005, naming the module that
                            // needed it.
                            throw new ModuleException("M-00005", me, path);
                        }
                    }
                } finally {
                    LOADING.remove(path);
                }
                // The database record is checked and install addons run before init, so init
                // addons see an installed module.
                installModule(m);
                m.init();
                return m;
            } catch (IOException e) {
            }
            throw new ModuleException("M-00004", path);
        }
    }

    private void installModule(Module module) throws ModuleException {
        try {
            // Reads the stored version for this path. Without one, install addons run and a row is
            // inserted; a higher ini version reinstalls and updates the row. Example: stored 3 and
            // ini 5 reinstall and store 5, while stored 5 and ini 5 do nothing.
            Long version = Query.res("/com/renletro/framework/module/runtime/Q_MODULE.xml", "CHECK_MODULE_INSTALL")
                    .execute(MapBuilder.build().p("module_path", module.getPath()),
                    QueryRunner.LONG_RESULT_HANDLER);
            Long curVer = StringUtil.getLong(module.getVersion());
            // A version that StringUtil.getLong cannot parse is replaced by today's date as a
            // yyyyMMdd number. A module with no numeric version therefore reinstalls on the first
            // load of each new day.
            curVer = curVer == null ? StringUtil.getLong(ToString.date(new Date(), "yyyyMMdd")) : curVer;
            if (version == null || curVer > version) {
                module.install();
                if (version == null) {
                    Query.res("/com/renletro/framework/module/runtime/Q_MODULE.xml", "INSERT_MODULE")
                            .execute(MapBuilder.build().p("module_path", module.getPath())
                            .p("module_name", module.getName()).p("module_author", module.getAuthor())
                            .p("module_version", curVer));
                } else {
                    Query.res("/com/renletro/framework/module/runtime/Q_MODULE.xml", "UPDATE_MODULE_VERSION")
                            .execute(MapBuilder.build().p("module_path", module.getPath()).p("module_version", curVer));
                }
            }
        } catch (DBException de) {
            // Any database error while checking or recording the version becomes M-00007 for this
            // module.
            throw new ModuleException("M-00007", de, module.getPath());
        }
    }

    private void unInstallModule(Module module) throws ModuleException {
    }

    /**
     * Same containment test as QueryResourceType.isWithin, but a canonicalisation IOException
     * returns false and so rejects the module.
     */
    private boolean isInsideRuntimeDir(File file) {
        try {
            String basePath = RUNTIME_DIR.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (filePath.equals(basePath)) {
                return true;
            }
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    public IniConfig getConfig() {
        return config;
    }

    private void initConfig() {
    }

    /**
     * QueryResourceType uses this directory both to locate query files and to build its
     * QueryConfig.
     */
    public File getRuntimeDir() {
        return this.RUNTIME_DIR;
    }

    public static void main(String[] args) throws Exception {
        ModuleManager mm = ModuleManager.instance();
        // Replaces the directory after construction, so the global config and file monitor set up
        // by the constructor still use the web-root location.
        mm.RUNTIME_DIR = new File("WebRoot/modules");
        Module m = mm.getModule("org/dept");
        System.out.println(m.getName());
        System.out.println(m.getAuthor());
        System.out.println(m.getVersion());
    }
}
