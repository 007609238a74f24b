/*
 * Loads data-source mappings for each module from XML files under that module's "mappings"
 * directory in a runtime folder. The results go into a static map from module name to mapping name
 * to DataSourceMapping. Parsing is done by DSMappingHandler on a SAX parser with external entities
 * turned off. After the first scan, each mappings directory is watched through JNotify. Each watch
 * id maps back to its module, so created, modified or renamed XML files are parsed again into the
 * same inner map. getDs reads that map and throws when the module or the name is absent.
 */
package com.renletro.module.file;

import com.renletro.framework.core.DSMappingHandler;
import com.renletro.framework.core.DataSourceMapping;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.contentobjects.jnotify.JNotify;
import net.contentobjects.jnotify.JNotifyListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 数据资源管理器..
 *
 */

public  class ModuleDataSourceMapping {
	private static Log log = LogFactory.getLog(ModuleDataSourceMapping.class);
	/**
	 * Maps each module name to its mapping map. The inner map is created once per module folder
	 * and reused by later loads, and no code here removes entries.
	 */
	public static Map<String, Map<String, DataSourceMapping>> moduleDs = new HashMap<String, Map<String, DataSourceMapping>>();
	/**
	 * Filled only for modules that have a mappings directory, so that a listener callback can find
	 * the module for its watch id.
	 */
	public static Map<Integer,String> wacthIdForModule = new HashMap<Integer, String>();
	/**
	 * JNotify's mask for created, deleted, modified and renamed events combined.
	 */
	public static int  mask = JNotify.FILE_ANY;
	public static final String MAPPING_DIR_NAME="mappings";
	public static void loadMapping(String runtimeDir) throws Exception {
		File runtimeFile = new File(runtimeDir);
		// Every entry of runtimeDir is treated as a module folder, plain files included. listFiles
		// returns null when runtimeDir is not a readable directory, and then this loop throws a
		// NullPointerException.
		for (File moduleFile:runtimeFile.listFiles()){
			String moduleName=moduleFile.getName();
			if (moduleDs.get(moduleName)==null){
				moduleDs.put(moduleName, new HashMap<String, DataSourceMapping>());
			}
			File mappingFile=new File(moduleFile,MAPPING_DIR_NAME);
			if (mappingFile.exists()){
                scan(mappingFile,moduleDs.get(moduleName));
                wacthIdForModule.put(JNotify.addWatch(mappingFile.getPath(),mask,true,new DsNotifyFileListener()),moduleName);
            }
		}
	}


    public static void loadMapping(File file, Map<String, DataSourceMapping> dsMap) throws Exception {
        // Only regular files whose name ends in ".xml", checked case-insensitively, are parsed.
        // Any other file is passed over without error.
        if (file.isFile() && file.getName().toLowerCase().endsWith(".xml")) {
            log.debug("装置数据资源配置：" + file.getName());
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser parser = spf.newSAXParser();
                parser.parse(file,
                        new DSMappingHandler(dsMap));
            } catch (Exception e) {
                log.error("装置数据资源配置：" + file.getName() + "出错");
                throw e;
            }


        }

    }
	
    /**
     * Walks the tree depth first and passes every regular file to loadMapping, which skips names
     * that are not XML.
     */
    private static void scan(File file, Map<String, DataSourceMapping> dsMap) throws Exception {
        if (file.isFile()) {
            loadMapping(file, dsMap);
        } else {
            File[] files = file.listFiles();
            for (File tempFile : files) {
                if (tempFile.isFile()) {
                    loadMapping(tempFile, dsMap);
                } else {
                    scan(tempFile, dsMap);
                }
            }
        }
    }
    static class DsNotifyFileListener implements JNotifyListener{

        public void fileCreated(int wd, String rootPath, String name) {
            try {
                String module=wacthIdForModule.get(wd);
                loadMapping(new File(rootPath,name),moduleDs.get(module));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * A deleted file triggers no action, so mappings already loaded from it stay in the map.
         */
        public void fileDeleted(int wd, String rootPath, String name) {

        }

        public void fileModified(int wd, String rootPath, String name) {
            try {
                String module=wacthIdForModule.get(wd);
                loadMapping(new File(rootPath,name),moduleDs.get(module));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void fileRenamed(int wd, String rootPath, String oldName, String newName) {
            try {
                String module=wacthIdForModule.get(wd);
                loadMapping(new File(rootPath,newName),moduleDs.get(module));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public  static DataSourceMapping getDs(String moduleName,String dsName) throws Exception {
        if (moduleDs.get(moduleName)==null) {
            throw new Exception("系统不存在模块[" + moduleName + "]");
        }
        if (moduleDs.get(moduleName).get(dsName)==null) {
            throw new Exception("数据资源[" + dsName + "]不存在模块[" + moduleName + "]中");
        }
        return  moduleDs.get(moduleName).get(dsName);
    }
    public static void main(String[] arg) throws Exception{
        loadMapping("D:\\dev\\ideaWorkSpace\\RDCP\\WebRoot\\WEB-INF\\runtime");
        System.out.println(moduleDs.size());
    }
}
