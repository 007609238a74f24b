/*
 * A Module subtype that keeps its own dependency list, init-parameter map and processor, and
 * overrides the matching Module methods so those calls read and write these fields instead of the
 * parent's private copies. The processor is built by reflection from a class name and must
 * implement IModule.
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

/**
 * File Description:对应每个子模块
 *
 */
public class ExtendModule extends Module {
    private Log log = LogFactory.getLog(this.getClass());
    private List<String> dependModuleNames;
    private IModule moduleProcessor;
    private Map<String,String> params;

    public ExtendModule(File extendFile) {
        super(extendFile);
        this.dependModuleNames = new ArrayList<String>();
        this.params = new HashMap<String, String>();
    }

    @Override
    public void addDependModule(String moduleName) {
        this.dependModuleNames.add(moduleName);
    }

    @Override
    public List<String> getDependModule() {
        return this.dependModuleNames;
    }

    @Override
    public void addInitParam(String paramName, String paramValue) {
        this.params.put(paramName, paramValue);
    }

    @Override
    public Map<String, String> getInitParam() {
        return this.params;
    }

    @Override
    public void setModuleProcessor(String moduleProcessor) throws Exception {
        // A null or blank name leaves the processor as it was, which is null if it was never set.
        // Any failure to load, instantiate or cast the class is rethrown as one Exception that
        // names the module and the class, without the original cause.
        if (moduleProcessor != null && !moduleProcessor.trim().equals("")) {
            try {
                this.moduleProcessor = (IModule) Class.forName(moduleProcessor).newInstance();
            } catch (Exception e) {
                throw new Exception("模块[" + this.getModuleName() + "]的初始化处理器[" + moduleProcessor + "]不存在");
            }
        }
    }

    @Override
    public IModule getModuleProcessor() {
        return this.moduleProcessor;
    }
}
