package com.renletro.module.file;

import com.renletro.module.ModuleConfig;
import com.renletro.module.bean.SignFile;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*******************************************************************************
 * 描述：文件监听器
 */
public class ModuleNotifyFile {

	private Log log = LogFactory.getLog(getClass());

	private FileMonitorThread fileMonitorThread;

	/**
	 * The map is static and shared. Each constructor call replaces both queues with new empty
	 * lists, dropping any pending entries.
	 */
	public static Map<Integer, LinkedList<SignFile>> fileMonitorQueueMap = new HashMap<Integer, LinkedList<SignFile>>(); // 文件变化队列 key: 监听器标识 value:待处理的队列
	public static final int MODULE_KEY = 1; // 模块路径
	public static final int EXTEND_KEY = 2; // 扩展路径

	private Map<Integer, Integer> watchIdMap = new HashMap<Integer, Integer>(); // 文件变动标记 <监控目录id,对应的模块或扩展> value:1 模块路径 2 扩展路径
	private ModuleConfig moduleConfig = null;

	public ModuleNotifyFile() throws Exception {

		fileMonitorQueueMap.put(MODULE_KEY, new LinkedList<SignFile>());
		fileMonitorQueueMap.put(EXTEND_KEY, new LinkedList<SignFile>());
		// ModuleConfig must already be initialized, otherwise this throws RuntimeException.
		moduleConfig = ModuleConfig.getInstance();
	}

	/**
	 * 启动文件监听线程
	 */
	public void addWacth() throws Exception {
		fileMonitorThread = new FileMonitorThread();
		// Each call starts another thread, and only the latest one is kept in fileMonitorThread.
		new Thread(fileMonitorThread).start();
	}


	/**
	 * 创建signFile，将路径转化为模块内的相对路径
	 * @param rootPath
	 * @param name
	 * @param wd 监听的路径 是 模块、扩展
	 * @return SignFile
	 */
	private SignFile createSignFile(String rootPath, String name, int wd) {
		SignFile signFile = null;
		try {
			signFile = new SignFile(new File(rootPath, name));
			// 模块名
			String moduleName = (String) name.subSequence(0, name.indexOf(File.separator));
			String fileUri = null;
			// A wd missing from watchIdMap unboxes null here and throws. The catch then returns
			// null.
			if(watchIdMap.get(wd) == EXTEND_KEY){
				// The cut comes after the first occurrence of the module's configured version, or
				// the main version if the module has none.
				String extendModuleAreaName = ModuleConfig.getInstance().getExtendModule(moduleName);
				// /extends/system/system/view/TEST221.html 的 fileUri = /view/TEST221.html
				fileUri = name.substring(name.indexOf(extendModuleAreaName, moduleName.length()) + extendModuleAreaName.length());
			}else if(watchIdMap.get(wd) == MODULE_KEY) {
				// With "/" as separator, "menu/view/a.html" gives "view/a.html".
				fileUri = name.substring(name.indexOf(File.separator)+1);
			}
			signFile.setModuleName(moduleName);
			signFile.setFileURI(fileUri);
		} catch (Exception e) {
			// The exception is logged and null is returned, so no partly filled SignFile is returned.
			log.error(e.getMessage(), e);
			signFile = null;
		}
		return signFile;
	}
	
	public static void main(String[] arg) throws Exception {
	}

}
