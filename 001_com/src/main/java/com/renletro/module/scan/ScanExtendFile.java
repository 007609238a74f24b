/*
 * Scans an extension root and maps each of its subdirectories to a Module built from one
 * configured child directory inside it. getCacheFiles asks ModuleConfig which child to use for
 * each subdirectory, wraps that child as a Module named after the subdirectory, and hands it to
 * the inherited getCacheModuleFiles. That method walks the child's tree and records its files. A
 * missing configured child aborts the whole scan with an exception. ConfigHandler is a SAX handler
 * that fills an ExtendModule from module_name, depend_module, processor and param elements.
 */
package com.renletro.module.scan;

import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.core.Log;
import com.renletro.module.ModuleConfig;
import com.renletro.module.bean.ExtendModule;
import com.renletro.module.bean.Module;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 扫描扩展文件下的module.config,使用moduleconfig文件进行替换
 *
 */
public class ScanExtendFile extends ScanModuleFile
{
    public ScanExtendFile(File file) throws Exception
    {
        super(file);
    }

    /**
     * Unlike the base scan, the Module is built on the configured child directory but is keyed and
     * named by the subdirectory. For example, a subdirectory orders for which getExtendModule
     * returns v2 yields map key orders and a Module on orders/v2 named orders.
     */
    @Override
    public Map<String, Module> getCacheFiles() throws Exception
    {
        Map<String, Module> cacheModuleFiles = new HashMap<String, Module>();
        File[] tempFileArray = this.file.listFiles();
        if (tempFileArray != null)
        {
            final ModuleConfig moduleConfig = ModuleConfig.getInstance();
            for (final File tempFile : tempFileArray)
            {
                // The same filters as the base scan apply: ignored entries, hidden entries and
                // plain files at the top level are skipped.
                if (IgnoreList.isInIgnoreList(tempFile))
                {
                    continue;
                }
                if (tempFile.isHidden())
                {// 隐藏文件
                    continue;
                }
                if (tempFile.isFile())
                {// 不是文件夹
                    continue;
                }
                // Only a direct child whose name matches exactly is accepted. If getExtendModule
                // returns null for this name, nothing matches and the exception below is thrown.
                File[] tempModuleFile = tempFile.listFiles(new FileFilter()
                {

                    @Override
                    public boolean accept(File pathname)
                    {
                        return pathname.getName().equals(moduleConfig.getExtendModule(tempFile.getName()));
                    }
                });
                if (tempModuleFile == null || tempModuleFile.length == 0)
                {
                    throw new Exception("扩展模块目录下的[" + tempFile.getName() + "]模块不存在[" + moduleConfig.getExtendModule(tempFile.getName()) + "]目录");
                }
                // Only the first matching child is used.
                Module module = new Module(tempModuleFile[0]);
                module.setModuleName(tempFile.getName());
                cacheModuleFiles.put(tempFile.getName(), getCacheModuleFiles(module));
            }
        }
        else
        {
            Log.warn("没有模块目录，不进行处理");
        }
        return cacheModuleFiles;
    }

    /**
     * 处理模块的配置文件，module.config.xml
     *
     *
     */
    private class ConfigHandler extends DefaultHandler
    {
        /**
         * Text collected by characters between tags. endElement clears it so text from one element
         * does not carry into the next.
         */
        private String tmpContent = null;
        /**
         * Name attribute of the latest param start tag, paired with its text in endElement.
         */
        private String tmpParamKey = null;

        private ExtendModule module;

        public ConfigHandler(ExtendModule module)
        {
            this.module = module;
        }

        public ExtendModule getModule()
        {
            return module;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            if (qName.equalsIgnoreCase("module_name"))
            {
                module.setModuleName(attributes.getValue("name"));
            }
            if (qName.equalsIgnoreCase("depend_module"))
            {
                module.addDependModule(attributes.getValue("name"));
            }
            if (qName.equalsIgnoreCase("processor"))
            {
                // A failure from setModuleProcessor is rethrown as SAXException, which stops the
                // parse.
                try
                {
                    module.setModuleProcessor(attributes.getValue("class"));
                }
                catch (Exception e)
                {
                    throw new SAXException(e);
                }
            }
            if (qName.equalsIgnoreCase("param"))
            {
                tmpParamKey = attributes.getValue("name");
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            // Only non-blank param text is stored, trimmed, so an empty param element adds
            // nothing. Both temporaries are cleared on every end tag, including end tags of other
            // elements.
            if (tmpContent != null && !StringUtil.isNull(tmpContent.trim()) && qName.equalsIgnoreCase("param"))
            {
                module.addInitParam(tmpParamKey, tmpContent.trim());
            }
            tmpContent = null;
            tmpParamKey = null;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            String str = new String(ch, start, length);

            // Chunks are appended to earlier text; the whole text is trimmed at the end tag.
            this.tmpContent = (this.tmpContent == null ? "" : this.tmpContent) + str;
        }
    }

    public static void main(String[] arg) throws Exception
    {

    }

}
