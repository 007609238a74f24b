/*
 * Represents one loaded module: its ini config, location, path, code, dependency modules and four
 * addon lists. ModuleManager fills these through the package-private setters. install, unInstall,
 * init and unInit call the matching addons in registration order. dispatchResource loads a
 * resource through its type's manager, wrapped by the resource addons' before and after hooks. It
 * then runs the type's dispatcher between the dispatch addons' hooks. A hook returning false
 * cancels the step: loading fails with M-00002, while dispatch returns quietly.
 */
package com.renletro.framework.module.runtime;

import com.renletro.foundation.utils.IniConfig;
import com.renletro.framework.module.ModuleException;
import com.renletro.framework.module.ResourceNotFoundException;
import com.renletro.framework.module.addon.IModuleAddon;
import com.renletro.framework.module.addon.IModuleDispatchAddon;
import com.renletro.framework.module.addon.IModuleInitAddon;
import com.renletro.framework.module.addon.IModuleInstallAddon;
import com.renletro.framework.module.addon.IModuleResourceAddon;
import com.renletro.framework.module.dispatch.IDispatch;
import com.renletro.framework.module.res.IResource;
import com.renletro.framework.module.res.IResourceDispatcher;
import com.renletro.framework.module.res.IResourceType;
import com.renletro.framework.module.res.ResourceTypeFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Module {
    private static final Log log = LogFactory.getLog(Module.class);
    /**
     * The lists keep registration order; an addon that implements several addon interfaces appears
     * in each matching list.
     */
    private List<IModuleResourceAddon> resAddons = new ArrayList<IModuleResourceAddon>();
    private List<IModuleDispatchAddon> filterAddons = new ArrayList<IModuleDispatchAddon>();
    private List<IModuleInitAddon> initAddons = new ArrayList<IModuleInitAddon>();
    private List<IModuleInstallAddon> installAddons = new ArrayList<IModuleInstallAddon>();
    /**
     * Holds the modules this one depends on, as resolved by ModuleManager; nothing here reads it.
     */
    private List<Module> depends = new ArrayList<Module>();
    /**
     * Must be set before getName, getVersion or getAuthor is called, since those read it directly.
     */
    private IniConfig config = null;
    private File location;
    private String path;
    private String code;

    /**
     * Calls each install addon in order; an exception stops the loop, leaving later addons
     * uncalled and skipping the log line.
     */
    public void install() throws ModuleException {
        Iterator<IModuleInstallAddon> it = this.installAddons.iterator();
        IModuleInstallAddon addon;
        while (it.hasNext()) {
            addon = it.next();
            addon.install(this);
        }
        log.debug("模块 [" + getName() + "] 已经安装完毕");
    }

    /**
     * Walks the addons in the same order as install, not in reverse.
     */
    public void unInstall() throws ModuleException {
        Iterator<IModuleInstallAddon> it = this.installAddons.iterator();
        IModuleInstallAddon addon;
        while (it.hasNext()) {
            addon = it.next();
            addon.unInstall(this);
        }
        log.debug("模块 [" + getName() + "] 已经删除完毕");
    }

    /**
     * ModuleManager calls this after installModule, once the module is fully built.
     */
    public void init() throws ModuleException {
        Iterator<IModuleInitAddon> it = this.initAddons.iterator();
        IModuleInitAddon addon;
        while (it.hasNext()) {
            addon = it.next();
            addon.init(this);
        }
        log.debug("模块 [" + getName() + "] 已经加载");
    }

    /**
     * ModuleManager calls this on the cached module when its ini file changes, before building a
     * replacement.
     */
    public void unInit() throws ModuleException {
        Iterator<IModuleInitAddon> it = this.initAddons.iterator();
        IModuleInitAddon addon;
        while (it.hasNext()) {
            addon = it.next();
            addon.unInit(this);
        }
        log.debug("模块 [" + getName() + "] 已经卸载");
    }

    public void dispatchResource(ModuleURL url, IDispatch dispatch) throws ModuleException {
        // The resource type is chosen by the code in the URL, for example "query" for
        // QueryResourceType.
        IResourceType resType = ResourceTypeFactory.get(url.getResourceType());
        IResource res = this.loadResource(resType, url);
        if (res == null) {
            throw new ResourceNotFoundException("M-00002", url.getUrl());
        }
        dispatch(resType, res, dispatch);
    }

    /**
     * The first before-hook that returns false stops the remaining before-hooks and skips both the
     * dispatcher and every after-hook, with no error. A missing dispatcher raises M-00009.
     * After-hooks run only when the dispatcher returns normally.
     */
    private void dispatch(IResourceType type, IResource res, IDispatch dispatch) throws ModuleException {
        /**
         * 打开资源允许拦截
         */
        boolean cancel = false;
        Iterator<IModuleDispatchAddon> it = this.filterAddons.iterator();
        IModuleDispatchAddon addon;
        while (it.hasNext()) {
            addon = it.next();
            if (!addon.beforeDispatchRes(res, dispatch)) {
                cancel = true;
                break;
            }
        }
        if (cancel) {
            return;
        }
        /**
         * 找到资源处理器
         */
        IResourceDispatcher dispatcher = type.getDispatcher(dispatch);
        if (dispatcher == null) {
            throw new ModuleException("M-00009", res.getUrl().getUrl());
        }
        /**
         * 调度
         */
        dispatcher.dispatch(res, dispatch);
        /**
         * 打开资源允许拦截
         */
        Iterator<IModuleDispatchAddon> it2 = this.filterAddons.iterator();
        IModuleDispatchAddon addon2;
        while (it2.hasNext()) {
            addon2 = it2.next();
            addon2.afterDispatchRes(res, dispatch);
        }
    }

    /**
     * Resource addons can veto twice: by URL before the manager is asked, and by the loaded
     * resource afterwards. Both vetoes and a null from the manager raise the same M-00002. For
     * example, a beforeLoadRes returning false stops the request before the manager touches the
     * file system.
     */
    private IResource loadResource(IResourceType type, ModuleURL url) throws ModuleException {
        IResource res = null;
        /**
         * 获取资源文件之前调用之前执行
         */
        boolean cancel = false;
        Iterator<IModuleResourceAddon> it = this.resAddons.iterator();
        IModuleResourceAddon addon;
        while (it.hasNext()) {
            addon = it.next();
            if (!addon.beforeLoadRes(url)) {
                cancel = true;
                break;
            }
        }
        if (cancel) {
            throw new ModuleException("M-00002", url.getUrl());
        }

        res = type.getManager().get(url);
        if (res == null) {
            throw new ModuleException("M-00002", url.getUrl());
        }

        /**
         * 获取资源文件之后调用之后执行
         */
        cancel = false;
        Iterator<IModuleResourceAddon> it2 = this.resAddons.iterator();
        IModuleResourceAddon addon2;
        while (it2.hasNext()) {
            addon2 = it2.next();
            if (!addon2.afterLoadRes(res)) {
                cancel = true;
                break;
            }
        }
        if (cancel) {
            throw new ModuleException("M-00002", url.getUrl());
        }
        return res;
    }

    /**
     * Each interface is tested separately, not with else-if, so one addon can join several lists.
     * Duplicates are not checked here; ModuleManager removes repeated class names.
     */
    void setAddon(IModuleAddon addon) {
        if (addon instanceof IModuleInitAddon) {
            this.initAddons.add((IModuleInitAddon) addon);
        }
        if (addon instanceof IModuleDispatchAddon) {
            this.filterAddons.add((IModuleDispatchAddon) addon);
        }
        if (addon instanceof IModuleInstallAddon) {
            this.installAddons.add((IModuleInstallAddon) addon);
        }
        if (addon instanceof IModuleResourceAddon) {
            this.resAddons.add((IModuleResourceAddon) addon);
        }
    }

    /**
     * Clears only the addon lists; config, location, path and dependencies are kept.
     */
    void removeAllAddons() {
        this.initAddons.clear();
        this.filterAddons.clear();
        this.installAddons.clear();
        this.resAddons.clear();
    }

    void setConfig(IniConfig config) {
        this.config = config;
    }

    void addDepend(Module depend) {
        depends.add(depend);
    }

    void removeAllDepends() {
        depends.clear();
    }

    void setLocation(File location) {
        this.location = location;
    }

    public File getLocation() {
        return location;
    }

    void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return getPath(false);
    }

    /**
     * Example: path "org/dept" gives "!org/dept" with the prefix, or "org/dept" without it.
     */
    public String getPath(boolean withPrefix) {
        return withPrefix ? new StringBuilder("!").append(this.path).toString() : path;
    }

    public IniConfig getConfig() {
        return config;
    }

    /**
     * Reads the "name" key of the [info] section in the module's ini; version and author below
     * work the same way.
     */
    public String getName() {
        return config.get("info", "name");
    }

    public String getVersion() {
        return config.get("info", "version");
    }

    public String getAuthor() {
        return config.get("info", "author");
    }

    void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
