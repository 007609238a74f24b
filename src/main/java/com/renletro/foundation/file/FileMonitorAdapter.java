package com.renletro.foundation.file;

import java.io.File;

/**
 * 
 * 监听器接口
 * 
 */
public interface FileMonitorAdapter {
	/**
	 * 
	 * 文件修改了;首次扫描到文件或文件的最后修改时间发生变化时调用;
	 * 
	 * <pre>
	 * &#064;param file 修改了的文件
	 * </pre>
	 */
	public void fileModified(File file);
}
