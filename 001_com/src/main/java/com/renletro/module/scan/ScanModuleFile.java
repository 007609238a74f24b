/*
 * Walks a module root directory and records every file below each module subdirectory in a Module,
 * returning the Modules keyed by subdirectory name. getCacheFiles picks the subdirectories, and
 * getCacheModuleFiles stores the target Module in the shared module field. The recursive scan then
 * adds each file it finds to whatever Module that field holds, so scan relies on
 * getCacheModuleFiles having set it first.
 */
package com.renletro.module.scan;

import com.renletro.framework.core.Log;
import com.renletro.module.ModuleConfig;
import com.renletro.module.bean.Module;
import com.renletro.module.bean.SignFile;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 扫描模块文件
 *
 */
public class ScanModuleFile
{
    protected File file;
    /**
     * Module currently being filled; replaced on each getCacheModuleFiles call.
     */
    protected Module module;

    public static final String MODULE_EXTENSION_NAME = ".cfg.xml";

    public ScanModuleFile(File file) throws Exception
    {
        // Rejects a missing path or a regular file, so file is an existing directory once
        // construction succeeds.
        if (!file.exists() || file.isFile())
        {//不是目录
            throw new Exception(file.getName() + "不是目录");
        }
        this.file = file;
    }

    /**
     * 扫描文件
     *
     * @param file
     */
    protected void scan(File file)
    {
        // A plain file passed in directly is added as a single entry with no directory walk.
        if (file.isFile())
        {
            SignFile signFile = new SignFile(file);
            module.addChildFile(signFile);
            return;
        }
        for (final File tempFile : file.listFiles())
        {// 将文件夹的子文件添加到缓存中
            // Files are added without the ignore-list check; only subdirectories are tested
            // against IgnoreList before descending.
            if (tempFile.isFile())
            {
                SignFile signFile = new SignFile(tempFile);
                module.addChildFile(signFile);
            }
            else
            {
                if (IgnoreList.isInIgnoreList(tempFile))
                {
                    continue;
                }
                scan(tempFile);
            }
        }
    }

    /**
     * 取得缓存文件
     *
     * @param module 模块，该模块需要选中一级目录
     * @return 模块信息
     */
    protected Module getCacheModuleFiles(Module module)
    {
        // Setting the field before scanning is required, because scan writes into this field
        // rather than into a parameter.
        this.module = module;
        scan(this.module.getFile());
        return this.module;
    }

    /**
     * 获取缓存文件
     *
     * @return 缓存集合
     * @throws Exception 异常
     */
    public Map<String, Module> getCacheFiles() throws Exception
    {
        Map<String, Module> cacheModuleFiles = new HashMap<String, Module>();
        File[] moduleFileArray = this.file.listFiles();
        if (moduleFileArray != null)
        {
            for (File moduleFile : moduleFileArray)
            {
                if (IgnoreList.isInIgnoreList(moduleFile))
                {
                    continue;
                }
                if (moduleFile.isHidden())
                {// 隐藏文件
                    continue;
                }
                if (moduleFile.isFile())
                {// 不是文件夹
                    continue;
                }
                // Each remaining top-level directory becomes one Module, filled by the recursive
                // scan before it is stored.
                cacheModuleFiles.put(moduleFile.getName(), getCacheModuleFiles(new Module(moduleFile)));
            }
        }
        else
        {
            Log.warn("没有模块目录，不进行处理");
        }
        return cacheModuleFiles;
    }

    public static void main(String[] arg) throws Exception
    {

        ModuleConfig config = ModuleConfig.getInstance("D:\\dev\\ideaWorkSpace\\RDCP\\WebRoot", "extends/module.config.xml");
        File moduleFile = new File(config.getModulePath());
        ScanModuleFile scanModuleFile = new ScanModuleFile(moduleFile);
        scanModuleFile.getCacheFiles();
    }

}
