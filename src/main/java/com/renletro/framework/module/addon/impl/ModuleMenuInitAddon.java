/*
 * Builds an in-memory menu tree for each module from its menus.csv and keeps it in three static
 * maps that every instance shares: menus by id, child lists by parent id, and the ids each module
 * added. init stores the module, loads the file once, then watches the module location for .csv
 * changes. Each change to menus.csv removes that module's menus, reloads them and re-sorts every
 * child list by order. unInit stops watching and removes the module's menus. Ids come from paths
 * through getNum, so the same path always gives the same id, and a repeated path is added only
 * once.
 */
package com.renletro.framework.module.addon.impl;

import com.renletro.foundation.file.FileMonitor;
import com.renletro.foundation.file.FileMonitorAdapter;
import com.renletro.foundation.file.csv.CsvReader;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.module.ModuleException;
import com.renletro.framework.module.addon.IModuleInitAddon;
import com.renletro.framework.module.runtime.Module;
import com.renletro.framework.module.runtime.ModuleManager;
import com.renletro.framework.module.runtime.ModuleURL;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ModuleMenuInitAddon implements IModuleInitAddon, FileMonitorAdapter {

	private static Log log = LogFactory.getLog(ModuleMenuInitAddon.class);

	/**
	 * Keyed by id; addMenu skips ids already present, so the first menu added with an id stays.
	 */
	private static Map<String, MenuInfo> MENU_MAP = new HashMap<String, MenuInfo>();

	/**
	 * Child lists keyed by parent id; top-level menus sit under getNum("/"), which is "47".
	 */
	private static Map<String, List<MenuInfo>> SUB_MENU_MAP = new HashMap<String, List<MenuInfo>>();

	/**
	 * Ids that each module actually added, so removeMenuFromDB can undo one module without
	 * touching menus owned by another.
	 */
	private static Map<String, List<String>> MODULE_MENUS = new HashMap<String, List<String>>();

	private Module module;

	/**
	 * Returns a copy so callers can iterate while a reload changes the shared list; returns null
	 * when the parent has no children.
	 */
	public static synchronized List<MenuInfo> getSubMenu(String parentId) {
		List<MenuInfo> subMenus = SUB_MENU_MAP.get(parentId);
		return subMenus == null ? null : new ArrayList<MenuInfo>(subMenus);
	}

	public void fileModified(File file) {
		// Other .csv files in the location also raise this event and are ignored here.
		if (!"menus.csv".equals(file.getName()))
			return;
		try {
			// Removing before loading makes rows deleted from the file disappear. If the file is
			// gone, the FileNotFoundException leaves the module with no menus.
			removeMenuFromDB(module);
			loadMenuToDB(module);
		} catch (FileNotFoundException e) {
			log.debug("由于没有找到菜单文件，因此不进行菜单的处理");
		} catch (IOException ioe) {
			log.error("处理模块菜单文件失败", ioe);
		}
	}

	public void init(Module module) throws ModuleException {
		this.module = module;
		// Calls the change handler directly to do the first load before monitoring starts.
		fileModified(new File(module.getLocation(), "menus.csv"));
		FileMonitor.monitor(module.getLocation(), this, ".csv");
	}

	public void unInit(Module module) throws ModuleException {
		FileMonitor.unMonitor(module.getLocation(), this);
		removeMenuFromDB(module);
	}

	private synchronized void loadMenuToDB(Module module) throws FileNotFoundException, IOException {
		// Reads from the runtime directory plus the module path, space separated and UTF-8. Column
		// 0 is a slash-separated path, column 1 the order, column 2 the url.
		CsvReader csv = new CsvReader(new FileInputStream(new File(ModuleManager.instance().getRuntimeDir(), module.getPath() + "/menus.csv")), ' ', Charset.forName("UTF-8"));
		try {
			csv.setUseComments(true);
			while (csv.readRecord()) {
				String path = csv.get(0);
				String[] paths = path.split("/");
				String parent = null;
				// Every segment becomes a menu. For "a/b": i=0 gives parent "/" and path "/a/";
				// i=1 gives parent "/a/" and path "/a/b/". Only the last segment gets the url and
				// order; ancestors get empty values, so their order is Integer.MAX_VALUE.
				for (int i = 0; i < paths.length; i++) {
					String pathSegment = paths[i];
					if (i > 0)
						parent = parent + paths[i - 1] + "/";
					else {
						parent = "/";
					}
					// ${module_path} in the url is replaced with module.getPath(true). If an
					// earlier row already created this path, addMenu drops this one, along with
					// its url and order.
					MenuInfo menu = new MenuInfo(module.getPath(), parent, pathSegment, i == paths.length - 1 ? csv.get(2).replaceAll("\\$\\{module_path}", module.getPath(true)) : "", i == paths.length - 1 ? csv.get(1) : "");

					addMenu(menu);
				}
			}
			// Re-sorts every child list, including those of other modules, after the whole file is
			// read.
			sortSubmenus();
			log.debug("已完成菜单的排序");
		} finally {
			csv.close();
		}
	}

	/**
	 * A duplicate id is ignored completely and is not recorded for this module, so unloading this
	 * module cannot remove another module's menu.
	 */
	public static synchronized void addMenu(MenuInfo menu) {
		if (!MENU_MAP.containsKey(menu.id)) {
			MENU_MAP.put(menu.id, menu);
			List<String> menus = MODULE_MENUS.get(menu.modulePath);
			if (menus == null) {
				menus = new ArrayList<String>();
				MODULE_MENUS.put(menu.modulePath, menus);
			}
			menus.add(menu.id);

			List<MenuInfo> subMenus = SUB_MENU_MAP.get(menu.parent_id);
			if (subMenus == null) {
				subMenus = new ArrayList<MenuInfo>();
				SUB_MENU_MAP.put(menu.parent_id, subMenus);
			}
			subMenus.add(menu);
		}
	}

	/**
	 * Sorts into an array and writes the result back into the same list, so the objects held in
	 * SUB_MENU_MAP stay the same. Arrays.sort on objects is stable, so menus with equal order keep
	 * the order they were read in.
	 */
	public static synchronized void sortSubmenus() {
		for (List<MenuInfo> menus : SUB_MENU_MAP.values()) {
			MenuInfo[] ms = menus.toArray(new MenuInfo[menus.size()]);
			Arrays.sort(ms, new Comparator<MenuInfo>() {
				public int compare(MenuInfo m1, MenuInfo m2) {
					return m1.getOrder() - m2.getOrder();
				}
			});
			menus.clear();
			menus.addAll(Arrays.asList(ms));
		}
	}

	public static synchronized void clearMenus() {
		SUB_MENU_MAP.clear();
		MENU_MAP.clear();
		MODULE_MENUS.clear();
	}

	private static synchronized void removeMenuFromDB(Module module) {
		// Takes the key array as a snapshot because emptied lists are removed from the map during
		// the loop.
		List<String> menus = MODULE_MENUS.remove(module.getPath());
		if (menus != null)
			for (String s : menus) {
				MenuInfo menu = MENU_MAP.remove(s);
				for (String k : SUB_MENU_MAP.keySet().toArray(new String[SUB_MENU_MAP.size()])) {
					List<MenuInfo> subMenus = SUB_MENU_MAP.get(k);
					if (subMenus != null) {
						subMenus.remove(menu);
						if (subMenus.size() == 0)
							SUB_MENU_MAP.remove(k);
					}
				}
			}
	}

	public static class MenuInfo {

		/**
		 * id
		 */
		private String id;

		/**
		 * 父节点ID
		 */
		private String parent_id;

		/**
		 * 节点路径
		 */
		private String path;

		/**
		 * 菜单名称,如,系统管理
		 */
		private String name;

		/**
		 * 菜单URL
		 */
		private String url;

		/**
		 * 顺序号
		 */
		private int order;

		/**
		 * 菜单所属的模块
		 */
		private String modulePath;

		private ModuleURL moduleUrl;

		/**
		 * path is parent+name+"/". id and parent_id are the character codes of path and parent.
		 * For example, parent "/" and name "a" give path "/a/", id "479747" and parent_id "47". An
		 * order that getInt cannot parse becomes Integer.MAX_VALUE, which sorts last.
		 */
		public MenuInfo(String modulePath, String parent, String name, String url, String order) {
			this.modulePath = modulePath;
			this.path = parent + name + "/";
			this.id = getNum(path);
			this.parent_id = getNum(parent);
			this.name = name;
			this.url = url;
			Integer orderValue = StringUtil.getInt(order);
			this.order = orderValue == null ? Integer.MAX_VALUE : orderValue;
			this.moduleUrl = new ModuleURL(url);
		}

		public ModuleURL getModuleUrl() {
			return moduleUrl;
		}

		public String getId() {
			return id;
		}

		public String getParent_id() {
			return parent_id;
		}

		public String getPath() {
			return path;
		}

		public String getName() {
			return name;
		}

		public String getUrl() {
			return url;
		}

		public int getOrder() {
			return order;
		}

		public String getModulePath() {
			return modulePath;
		}

	}

	// Concatenates the numeric code of every character
	public static String getNum(String text) {
		// A null text gives an empty string. The decimal codes are joined with no separator.
		if (text == null)
			return "";
		String result = "";
		for (char c : text.toCharArray()) {
			result += String.valueOf((int) c);
		}
		return result;
	}

	/**
	 * Prints two sibling menus that share one parent_id but have different ids.
	 */
	public static void main(String[] args) throws Exception {
		print(new MenuInfo("", "测试/测试1", "用户测试", "asdfasdfasdfa", "1"));
		print(new MenuInfo("", "测试/测试1", "角色测试", "aaaa", "2"));
	}

	public static void print(MenuInfo m) throws Exception {
		System.out.println(m.id);
		System.out.println(m.parent_id);
		System.out.println(m.path);
		System.out.println(m.name);
		System.out.println(m.url);
		System.out.println(m.order);
	}

}
