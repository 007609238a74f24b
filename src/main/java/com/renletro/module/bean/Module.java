/*
 * Describes one module rooted at a directory, taking its name and root path from the File it is
 * given. It indexes the module's files as SignFile objects, keyed by their path relative to that
 * root. It also holds an init flag, dependency names, init parameters and an IModule processor
 * loaded by class name. addChildFile stamps each SignFile with its URI and this module's name
 * before storing it, so lookups through getChildFileAtPath must use the same relative form.
 */
package com.renletro.module.bean;

import com.renletro.module.IModule;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Module {
    private Log log = LogFactory.getLog(this.getClass());
    protected String name;
    protected String moduleRootDir;
    protected File moduleFile;
    protected Map<String, SignFile> fileMap;
    private Boolean init;
    private List<String> dependModuleNames;
    private IModule moduleProcessor;
    private Map<String, String> params;

    public Module(File moduleFile) {
        this.moduleFile = moduleFile;
        this.name = moduleFile.getName();
        this.moduleRootDir = moduleFile.getPath();
        this.fileMap = new HashMap<String, SignFile>();
        this.dependModuleNames = new ArrayList<String>();
        this.params = new HashMap<String, String>();
        this.init = false;
    }

    public String getModuleName() {
        return name;
    }

    public void setModuleName(String moduleName) {
        this.name = moduleName;
    }

    public String getModuleRootDir() {
        return moduleRootDir;
    }

    public Map<String, SignFile> getFileMap() {
        return fileMap;
    }

    public void addChildFile(SignFile signFile) {
        // The key is the file path with every occurrence of the root path removed by
        // String.replace. For example, root "/r/m" and file "/r/m/a/b.jsp" give "/a/b.jsp". A
        // later file with the same key replaces the earlier SignFile.
        String path = signFile.getFile().getPath().replace(moduleRootDir, "");
        signFile.setFileURI(path);
        signFile.setModuleName(this.name);
        this.fileMap.put(path, signFile);
    }

    public SignFile getChildFileAtPath(String path) {
        return this.fileMap.get(path);
    }

    public Map<String, SignFile> getChildFiles() {
        return this.fileMap;
    }

    public Boolean isInit() {
        return init;
    }


    public void setInit(Boolean init) {
        this.init = init;
    }

    public File getFile(){
        return this.moduleFile;
    }

    public void addDependModule(String moduleName) {
        this.dependModuleNames.add(moduleName);
    }

    public List<String> getDependModule() {
        return this.dependModuleNames;
    }

    public void addInitParam(String paramName, String paramValue) {
        this.params.put(paramName, paramValue);
    }

    public Map<String, String> getInitParam() {
        return this.params;
    }

    public void setModuleProcessor(String moduleProcessor) throws Exception {
        // A null or blank class name is ignored. A class that cannot be loaded, instantiated or
        // cast becomes one Exception, and the cause is dropped.
        if (moduleProcessor != null && !moduleProcessor.trim().equals("")) {
            try {
                this.moduleProcessor = (IModule) Class.forName(moduleProcessor).newInstance();
            } catch (Exception e) {
                throw new Exception("模块[" + this.getModuleName() + "]的初始化处理器[" + moduleProcessor + "]不存在");
            }
        }
    }

    public IModule getModuleProcessor() {
        return this.moduleProcessor;
    }
}
