/*
 * Keeps a static registry from absolute directory path to adapter wrappers and to wanted
 * extensions, and polls it from one daemon thread. monitor() registers a wrapper, merges its
 * extensions into the directory's list, and starts the thread on first use. Every 1.5 seconds the
 * thread scans each registered directory recursively and compares each file's lastModified with
 * the time it recorded. On a new or newer file it calls fileModified on every wrapper whose types
 * accept the extension. Every registry change and the whole scan synchronize on the ADAPTERS map.
 */
package com.renletro.foundation.file;

import com.renletro.foundation.desktop.CmdUtil;
import com.renletro.foundation.utils.StringHashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 文件监视器，用于监视指定目录，一旦有新文件加入或修改则执行对应的监视器处理。
 * 
 */
public class FileMonitor {

	private final static Log log = LogFactory.getLog(FileMonitor.class);

	/**
	 * 监听路径与监听适配器的映射
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Map<String, List<AdapterWrapper>> ADAPTERS = (Map) new StringHashMap(false);

	/**
	 * 监听路径与监听文件类型的映射
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Map<String, List<String>> FILE_TYPES = (Map) new StringHashMap(false);

	/**
	 * 文件监视进程
	 */
	private static Thread monitorThread = null;

	/**
	 * The lock that the monitor thread holds while it calls the adapters' fileModified.
	 */
	public static Object getLock() {
		// Returns ADAPTERS itself, so a caller holding this lock blocks both registry changes and
		// the scan, and no fileModified call runs meanwhile.
		return ADAPTERS;
	}

	/**
	 * 判断是否在处理指定文件夹
	 * 
	 * @param dir
	 *            文件夹
	 * @param adapter
	 *            适配器对象
	 * @return
	 */
	public static boolean isMonitoring(File dir, FileMonitorAdapter adapter) {
		return isMonitoring(dir.getAbsolutePath(), adapter);
	}

	/**
	 * 判断是否在处理指定文件夹
	 * 
	 * @param dir
	 *            文件夹
	 * @param adapter
	 *            适配器对象
	 * @return
	 */
	public static boolean isMonitoring(String dir, FileMonitorAdapter adapter) {
		// Keys are stored as absolute paths by monitor(), so a relative string here finds nothing.
		synchronized (ADAPTERS) {
			List<AdapterWrapper> adpts = ADAPTERS.get(dir);
			if (adpts == null || adpts.size() == 0) {
				return false;
			}
			for (AdapterWrapper a : adpts) {
				if (a.isMonitoring(dir, adapter)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 取消对指定目录的监听
	 * 
	 * @param dir
	 *            文件夹
	 * @param adapter
	 *            适配器对象
	 */
	public static void unMonitor(File dir, FileMonitorAdapter adapter) {
		unMonitor(dir.getAbsolutePath(), adapter);
	}

	/**
	 * 取消对指定目录的监听
	 * 
	 * @param path
	 *            文件夹
	 * @param adapter
	 *            适配器对象
	 */
	public static void unMonitor(String path, FileMonitorAdapter adapter) {
		synchronized (ADAPTERS) {
			List<AdapterWrapper> adpts = ADAPTERS.get(path);
			if (adpts != null) {
				// Only the first matching wrapper is removed; an adapter registered twice for a
				// directory needs two calls.
				for (int i = 0; i < adpts.size(); i++) {
					if (adpts.get(i).isMonitoring(path, adapter)) {
						adpts.remove(i);
						break;
					}
				}
			}
			// 删掉已经没有监听器的目录
			if (adpts == null || adpts.size() == 0) {
				ADAPTERS.remove(path);
			}
		}
	}

	/**
	 * 监听指定目录，如果目录中文件发生变更则回调指定适配器。
	 * 
	 * @param dir
	 *            将要监听的文件夹
	 * @param adapter
	 *            适配器
	 * @param types
	 *            关注的文件扩展名，无扩展名或扩展名都包含时可不指定。
	 */
	public static void monitor(File dir, FileMonitorAdapter adapter, String... types) {
		synchronized (ADAPTERS) {
			// 首次监听，则打开监听进程。
			if (monitorThread == null) {
				monitorThread = new Thread(new MonitorRunnable());
				monitorThread.setDaemon(true);
				monitorThread.start();
			}

			String key = dir.getAbsolutePath();
			List<AdapterWrapper> wrappers = ADAPTERS.get(key);
			if (wrappers == null) {
				wrappers = new ArrayList<AdapterWrapper>();
				ADAPTERS.put(key, wrappers);
			}
			// A wrapper is appended on every call, so registering the same adapter twice makes it
			// receive each change twice.
			wrappers.add(new AdapterWrapper(dir, types, adapter));

			List<String> typeList = FILE_TYPES.get(key);
			if (typeList == null) {
				typeList = new ArrayList<String>();
				FILE_TYPES.put(key, typeList);
			}
			// Calling with no extensions gives an empty array, not null; the list stays empty and
			// the scan then lists all files.
			if (types == null) {
				return;
			}
			for (String t : types) {
				if (t == null || t.isEmpty()) {
					continue;
				}
				// A leading dot is stripped and the rest trimmed, e.g. ".xml" becomes "xml", the
				// form FileUtils.listFiles expects.
				if (t.charAt(0) == '.') {
					t = t.substring(1).trim();
				}
				typeList.add(t);
			}
		}
	}

	/**
	 * 文件监视线程Runnable
	 */
	static class MonitorRunnable implements Runnable {

		/**
		 * 监听目录上最近一次文件的变更信息
		 */
		Map<String, Long> fileInfos = new StringHashMap<Long>();

		/**
		 * 采样间隔
		 */
		long sleepTime = 1500L;

		/**
		 * 执行条件
		 */
		boolean stop = false;

		/**
		 * 重载run方法，监视文件变更并回调监听者
		 */
		public void run() {
			Thread.currentThread().setName("File-Monitor");
			while (!stop) {
				try {
					// An interrupt only cuts this sleep short; the loop goes on until stop is set.
					Thread.sleep(sleepTime);
				} catch (Exception e) {
					// 不做任何处理
				}
				if (stop) {
					break; // fast break, 在下一轮循环前停止线程执行。
				}

				@SuppressWarnings("unused")
				long nowtime = System.currentTimeMillis();
				synchronized (ADAPTERS) {
					File dir = null;
					String key = "";
					try {
						// The map and each list are copied because adapters run on this thread
						// while it holds the reentrant lock, and could call monitor or unMonitor
						// mid-iteration.
						Map<String, List<AdapterWrapper>> tmp = new HashMap<String, List<AdapterWrapper>>(ADAPTERS);
						Set<Map.Entry<String, List<AdapterWrapper>>> entrys = tmp.entrySet();
						for (Map.Entry<String, List<AdapterWrapper>> entry : entrys) {
							key = entry.getKey();
							// 文件发生变更，则循环适配器，对每个适配器回调其fileModified()方法。
							List<AdapterWrapper> adpts = new ArrayList<AdapterWrapper>(entry.getValue());
							dir = new File(key);
							// A directory that is missing or not a directory is skipped this pass
							// and checked again next pass.
							if (!dir.isDirectory()) {
								continue; // 忽略非法的配置目录
							}

							// 查询需要处理的文件扩展名，原则上应该不为null
							List<String> types = FILE_TYPES.get(key);
							// 未指定扩展名时扫描全部文件
							String[] exts = (types == null || types.size() == 0) ? null
									: types.toArray(new String[types.size()]);

							// 扫描文件列表。
							Collection<File> fileList = FileUtils.listFiles(dir, exts, true);

							// 进行变更比对
							nowtime = System.currentTimeMillis();
							for (File f : fileList) {
								Long oldFile = fileInfos.get(f.getAbsolutePath());
								// fileInfos starts empty, so the first pass reports every existing
								// matching file; later passes report only files whose timestamp
								// grew. Deleted files are never reported.
								if (oldFile == null || f.lastModified() > oldFile) {
									// This extension is compared case-insensitively against each
									// wrapper's types.
									String t = FileUtil.getType(f.getName());
									// 新文件或文件变更了
									// 要求所有适配器按自己要求处理文件变更
									for (AdapterWrapper w : adpts) {
										if (w.shouldProcess(t)) {
											try {
												// A failing adapter is logged and the others still
												// run, and the file's time is still recorded
												// afterwards.
												w.getAdapter().fileModified(f);
											} catch (Exception ex) {
												FileMonitor.log.error("处理文件失败", ex);
											}
										}

										// 释出一点时间给其他线程，其他线程可能对该监听文件有更新访问请求。
										Thread.sleep(10L);
									}
									// 记录文件上次修改时间
									fileInfos.put(f.getAbsolutePath(), new Long(f.lastModified()));
								} else {
									// 释出一点时间给其他线程，其他线程可能对该监听文件有更新访问请求。
									Thread.sleep(20L);
								}
							}
						}
					} catch (Exception e) {
						// An exception outside an adapter call ends this whole pass; files not yet
						// recorded are reported on the next one.
						FileMonitor.log.error("文件监听失败", e);
					}
				}
			}
		}

		/**
		 * 重载finalize方法，等文件的监听线程执行完毕后再销毁。
		 * 
		 * @throws Throwable
		 */
		protected void finalize() throws Throwable {
			// Taking the same lock makes stop wait for a scan in progress; the loop then exits
			// after its current sleep.
			synchronized (ADAPTERS) {
				// 在监听线程执行时设置了synchronized，我们这里也是
				// 所以如果有一个线程在处理ADAPTERS，这里会等待处理完了再做修改。
				FileMonitor.log.debug("销毁文件监听器");
				stop = true;
			}
		}
	}

	/**
	 * 监听适配器持有者，监听适配器对象定义给定目录下的哪些类型文件需要由该适配器处理。
	 * 
	 */
	static class AdapterWrapper {

		/**
		 * 监听的目录对象
		 */
		private File dir = null;

		/**
		 * 要监听的文件扩展名列表
		 */
		private String[] types = null;

		/**
		 * 实际执行操作的文件监视适配器
		 */
		private FileMonitorAdapter adapter = null;

		/**
		 * 判断是否是指定的目录-适配器。
		 * 
		 * @param path
		 *            目录
		 * @param adapter
		 *            适配器。
		 * @return
		 */
		public boolean isMonitoring(String path, FileMonitorAdapter adapter) {
			// Any null on either side counts as no match.
			if (path == null || adapter == null || this.dir == null || this.adapter == null) {
				return false;
			}
			// Matches on the absolute path of the stored directory and on equals() of the adapter.
			if (!path.equals(this.dir.getAbsolutePath()) || !adapter.equals(this.adapter)) {
				return false;
			}
			return true;
		}

		/**
		 * 构造函数
		 * 
		 * @param dir
		 *            监视的目录
		 * @param types
		 *            监视的文件扩展名列表
		 * @param adapter
		 *            适配器
		 */
		public AdapterWrapper(File dir, String[] types, FileMonitorAdapter adapter) {
			this.dir = dir;
			this.types = types;
			this.adapter = adapter;
		}

		/**
		 * @return 监听的目录对象
		 */
		public File getDir() {
			return dir;
		}

		/**
		 * @return 要监听的文件扩展名列表
		 */
		public String[] getTypes() {
			return types;
		}

		/**
		 * @return 实际执行操作的文件监视适配器
		 */
		public FileMonitorAdapter getAdapter() {
			return adapter;
		}

		/**
		 * 判断是否该处理某类型的文件。
		 * 
		 * @param type
		 *            文件扩展名
		 * @return 是否该处理
		 */
		public boolean shouldProcess(String type) {
			// Types as passed to monitor(), leading dots included, are kept here; null or empty
			// means every file is accepted.
			if (types == null || types.length == 0) {
				return true; // 未指明则全部由该适配器处理。
			}
			for (String t : types) {
				if (t.equalsIgnoreCase(type)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * 测试用例
	 * 
	 * @param args
	 */
	public static void main(String[] args) throws Exception {
		// Registers three directories with adapters that do nothing, then blocks on console input
		// until "q" is entered; the daemon monitor thread ends with the JVM.
		monitor(new File("E:\\Work\\Sunrise\\Product\\Sale\\Main\\WebContent\\WEB-INF\\querys"),
				new FileMonitorAdapter() {
					public void fileModified(File file) {

					}
				}, ".xml");

		monitor(new File("E:\\Work\\Sunrise\\Product\\Sale\\Main\\WebContent\\WEB-INF\\mappings"),
				new FileMonitorAdapter() {
					public void fileModified(File file) {

					}
				}, ".xml");

		monitor(new File("E:\\Work\\Sunrise\\Product\\Sale\\Main\\WebContent\\WEB-INF\\template"),
				new FileMonitorAdapter() {
					public void fileModified(File file) {

					}
				}, ".ftl");

		CmdUtil.wait("输入 q 退出", new String[] { "q" });
	}
}
