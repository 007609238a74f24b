/*
 * Polls registered directories on one background daemon thread and tells listeners when a file is
 * seen for the first time or its last-modified time has moved forward. monitor() stores a listener
 * wrapper and an upper-cased type list for each absolute directory path in two static maps, under
 * a shared lock, and the first call starts the thread. The runnable sleeps two seconds, takes the
 * lock and walks each directory recursively. It compares each matching file's lastModified with
 * the time it remembered for that path, then calls fileModified on every wrapper whose types
 * match. A time is remembered only after the listeners run, so the first pass reports every
 * existing file.
 */
package com.renletro.foundation.file;

import com.renletro.foundation.desktop.CmdUtil;
import com.renletro.foundation.utils.StringHashMap;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 文件监控类;本类支持通过注册监听器的方式来实现监控文件更新的机制; 一个类中包含一个守护线程,用来不停的扫描已经注册的所有文件夹,
 * 实际上这些文件夹之间没有必然的联系;每个文件夹下可以关联多个监听器,如果加载的时候指定了文件类型,则此监听器只负责对应部分文件类型的文件变化;
 * <p>
 * 此提到的 <b>文件变化</b> 一概认为是文件的最后修改时间晚于上次扫描时记录的时间,或者是首次扫描到的文件;
 * 
 * @see FileMonitorAdapter
 * 
 */
public class FileMonitor {
	private static Log log = LogFactory.getLog(FileMonitor.class);

	/**
	 * key是文件夹,值是监听器,一个文件夹可能有多个监听器
	 */
	static private Map<String, List<AdapterWrapper>> ADAPTERS = new StringHashMap<List<AdapterWrapper>>(false);

	/**
	 * key是文件夹,值是一个文件类型列表(有可能是空列表)
	 */
	static private Map<String, List<String>> FILE_TYPES = new StringHashMap<List<String>>(false);

	/**
	 * One filter is shared by all directories; the scan loop swaps in each directory's type list
	 * before listing it, which is only consistent because scans run on the single monitor thread
	 * under the lock.
	 */
	static private MonitorFileFilter filter = new MonitorFileFilter();

	/**
	 * 监控运行线程
	 */
	static private Thread monitorThread = null;

	/**
	 * Guards the maps and monitorThread; the monitor thread holds it for a whole scan, so
	 * monitor() waits for a running pass to end, while a listener calling monitor() from
	 * fileModified on that same thread re-enters without blocking.
	 */
	static private Lock lock = new ReentrantLock();

	/**
	 * 
	 * 加载文件监控内容,注册指定目录的监听器;<br>
	 * 
	 * 一个目录可以关联多个监听器;<br>
	 * 
	 * 一个监听器可以绑定不同的目录;<br>
	 * 
	 * 不同的监听器根据各自匹配的类型来进行触发;<br>
	 * 
	 * <pre>
	 * &#064;param dir 需要加监听的文件夹
	 * &#064;param adapter 监听器
	 * &#064;param types 文件类型列表,如果为空,表示监听全部类型;如 .xml .txt 等
	 * </pre>
	 */
	static public void monitor(File dir, FileMonitorAdapter adapter, String... types) {
		try {
			lock.lock();
			// Keying by absolute path makes a relative and an absolute spelling of the same
			// directory share one entry.
			String key = dir.getAbsolutePath();
			// 第一步,将监听器加入全局列表
			List<AdapterWrapper> wrappers = ADAPTERS.get(key);
			if (wrappers == null) {
				wrappers = new ArrayList<AdapterWrapper>();
				ADAPTERS.put(key, wrappers);
			}
			// Registering the same adapter twice adds two wrappers, so it is called twice per
			// change.
			wrappers.add(new AdapterWrapper(dir, types, adapter));// 将监听器的引用添加

			List<String> typeList = FILE_TYPES.get(key);
			if (typeList == null) {
				typeList = new ArrayList<String>();
				FILE_TYPES.put(key, typeList);
			}
			// An empty varargs call adds no types, so the list stays empty and every file type is
			// scanned.
			if (types != null) {
				for (String type : types) {
					// The list is shared by all listeners of the directory, so a listener
					// registered without types next to typed ones only receives files of those
					// types.
					typeList.add(type.toUpperCase());// 全部转化为大写
				}
			}

			if (monitorThread == null) {// 首次注册时启动守护线程
				monitorThread = new Thread(new MonitorRunnable());
				monitorThread.setDaemon(true);
				monitorThread.start();
			}
		} finally {
			lock.unlock();
		}
	}

	static class MonitorRunnable implements Runnable {
		/**
		 * Absolute file path to the lastModified value seen on the last notification.
		 */
		Map<String, Long> fileInfos = new StringHashMap<Long>();
		long sleepTime = 2000;
		/**
		 * Reused buffer, cleared before each directory is scanned.
		 */
		List<File> fileList = new ArrayList<File>();

		boolean stop = false;

		@Override
		public void run() {
			while (!stop) {
				try {
					Thread.sleep(sleepTime);
				} catch (Exception ex) {
				}
				if (lock == null) {
					return;
				} else {
					lock.lock();
					// Re-checked after taking the lock because finalize sets stop while holding
					// it.
					if (stop) {
						break;
					}
				}

				long startTime = System.currentTimeMillis();
				try {
					File dir = null;
					String key = "";
					// Iterating a copy of the keys lets a listener register another directory
					// during a callback; the new directory is scanned on the next pass.
					for (Iterator<String> iter = new ArrayList<String>(ADAPTERS.keySet()).iterator(); iter.hasNext();) {
						key = iter.next();
						dir = new File(key);

						List<String> types = FILE_TYPES.get(key);
						List<AdapterWrapper> wrappers = new ArrayList<AdapterWrapper>(ADAPTERS.get(key));// 得到一个文件夹下的所有监听器(副本,回调中可再注册)

						filter.setTypes(types);
						fileList.clear();
						try {
							getFiles(dir, types, fileList);// 扫描符合类型的文件
							startTime = System.currentTimeMillis();// 重新定义开始时间
							for (File f : fileList) {// 遍历加入的文件,不包括文件夹
								Long oldFile = fileInfos.get(f.getAbsolutePath());// 读取此文件上次的最后修改时间
								// For example, with 1000 recorded, a lastModified of 1000 is
								// skipped and 1500 is reported.
								if (oldFile != null && f.lastModified() <= oldFile) {// 如果文件修改时间小于等于上次时间
									// 则认为文件没有变化
									Thread.sleep(4); //此处睡眠一下,防止扫描时空转
									continue;
								}
								String t = FileUtil.getType(f.getName());
								for (AdapterWrapper w : wrappers) {
									if (w.shouldProcess(t)) {
										// A listener exception jumps to the catch below, ends this
										// directory's pass and leaves the file's time unrecorded,
										// so it is reported again next pass.
										w.getAdapter().fileModified(f);
									}
									Thread.sleep(2);
								}
								// Recorded only after all listeners ran.
								fileInfos.put(f.getAbsolutePath(), new Long(f.lastModified()));
							}
						} catch (Exception e) {
							log.error("文件监听失败", e);
						}
					}
				} finally {
					lock.unlock();
				}
			}
		}

		/**
		 * Stops the loop at its next check of stop, when this runnable is finalized.
		 */
		protected void finalize() throws Throwable {
			lock.lock();
			try {
				log.debug("销毁文件监听器");
				stop = true;
			} finally {
				lock.unlock();
			}
		}
	}

	/**
	 * Keeps the types exactly as passed, not upper-cased, which is why shouldProcess compares
	 * ignoring case.
	 */
	static class AdapterWrapper {
		private File dir = null;
		private String[] types = null;
		private FileMonitorAdapter adapter = null;

	
		public AdapterWrapper(File dir, String[] types, FileMonitorAdapter adapter) {
			super();
			this.dir = dir;
			this.types = types;
			this.adapter = adapter;
		}

		public File getDir() {
			return dir;
		}

		public String[] getTypes() {
			return types;
		}

		public FileMonitorAdapter getAdapter() {
			return adapter;
		}

		/**
		 * Null or empty types match every file. Otherwise the type must equal one entry, ignoring case.
		 */
		public boolean shouldProcess(String type) {
			if (types == null || types.length == 0) {
				return true;
			}
			for (String t : types) {
				if (t.equalsIgnoreCase(type)) {
					return true;
				}
			}
			return false;
		}

	}

	private static class MonitorFileFilter implements FileFilter {
		private List<String> types = null;

		@Override
		public boolean accept(File f) {
			// Directories must pass so getFiles can descend into them.
			if (f.isDirectory()) { // 如果是文件夹,一律返回true
				return true;
			}
			if (types == null || types.size() == 0) { // types为null或者长度为0,则认为符合条件
				return true;
			}
			// Upper-cased to match the list built in monitor().
			return types.contains(FileUtil.getType(f.getName()).toUpperCase());
		}

		/**
		 * @param types
		 *            the types to set
		 */
		public void setTypes(List<String> types) {
			this.types = types;
		}

	}

	/**
	 * Recursively collects matching files under dir into files; a missing path or a plain file
	 * adds nothing.
	 */
	private static void getFiles(File dir, List<String> types, List<File> files) {
		if (dir == null || !dir.exists() || !dir.isDirectory()) {
			return;
		}
		File[] children = dir.listFiles(filter);

		for (int i = 0; i < children.length; i++) {
			if (children[i].isFile()) {
				// types is the list monitor() always creates, so size() is safe here; empty means
				// every file.
				if (types.size() == 0 || types.contains(FileUtil.getType(children[i].getName()).toUpperCase())) {
					files.add(children[i]);
				}
			} else {
				getFiles(children[i], types, files);
			}
		}

	}

	/**
	 * Registers three directories with empty listeners and blocks on console input; the daemon
	 * monitor thread ends when CmdUtil exits the JVM.
	 */
	public static void main(String[] args) throws Exception {
		FileMonitor.monitor(new File("E:\\Work\\Example\\Product\\Sale\\Main\\WebContent\\WEB-INF\\querys"),
				new FileMonitorAdapter() {
					public void fileModified(File file) {
					}
				}, ".xml");
		FileMonitor.monitor(new File("E:\\Work\\Example\\Product\\Sale\\Main\\WebContent\\WEB-INF\\mappings"),
				new FileMonitorAdapter() {
					public void fileModified(File file) {
					}
				}, ".xml");
		FileMonitor.monitor(new File("E:\\Work\\Example\\Product\\Sale\\Main\\WebContent\\WEB-INF\\template"),
				new FileMonitorAdapter() {
					public void fileModified(File file) {
					}
				}, ".ftl");

		CmdUtil.wait("输入 q 退出", "q");
	}

}
