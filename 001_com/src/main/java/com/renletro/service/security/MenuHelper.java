/*
 * Caches every menu row in a static map grouped by parent id, filled when the class loads and
 * refilled by each loadMenus call. It answers child-menu lookups and trims a parent's children to
 * those a given user may see. checkPermission walks the cached tree recursively: level-3 entries
 * are leaves gated by FunctionHelper, and any other entry is granted when at least one descendant
 * is. getUserMenus filters a copy, so the shared cache keeps every entry.
 */
package com.renletro.service.security;

import com.renletro.foundation.dbutil.ResultSetBeanConverter;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.core.ApplicationManager;
import com.renletro.service.security.entity.SysPMenu;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MenuHelper {
	private static Log log = LogFactory.getLog(MenuHelper.class);

	/**
	 * Keyed by parent_id; each list keeps the rows in the order the query returned them.
	 */
	private final static Map<String, List<SysPMenu>> MENU_MAP = new HashMap<String, List<SysPMenu>>();
	static {
		loadMenus();
	}

	public static void loadMenus() {
		// Clearing first makes a reload replace the cache rather than append to it; if the query
		// throws, the map is left empty or partly filled and the error is only logged.
		MENU_MAP.clear();
		try {
			CommonQueryHelper.executeQuery("service/security/Q_FRAMEWORK_SERVICE_SECURITY.xml", "Q_MENU_LIST",
					null, QueryContext.create(), new ResultSetHandler<Object>() {

						@Override
						public Object handle(ResultSet rs) throws Exception {
							ResultSetMetaData rsmd = rs.getMetaData();
							ResultSetBeanConverter<SysPMenu> converter = new ResultSetBeanConverter<SysPMenu>(rsmd,
									SysPMenu.class);
							while (rs.next()) {
								SysPMenu m = new SysPMenu();
								converter.convert(rs, m);
								// Children of the same parent collect into one list, created the
								// first time that parent id is seen.
								List<SysPMenu> mlist = MENU_MAP.get(m.getParent_id());
								if (mlist == null) {
									mlist = new ArrayList<SysPMenu>();
									MENU_MAP.put(m.getParent_id(), mlist);
								}
								mlist.add(m);
							}
							return null;
						}

					});
		} catch (Exception ex) {
			log.error("装载菜单信息失败", ex);
		}
	}

	public static List<SysPMenu> getMenus(String parentId) {
		// Returns the cached list itself, or null when no menu has this parent id.
		return MENU_MAP.get(parentId);
	}

	public static boolean checkPermission(Long userId, boolean isSuperAdmin, SysPMenu menu) throws Exception {
		if (isSuperAdmin) {
			return true;
		}
		// Level 3 is treated as a leaf; a leaf with no function id is open to every user.
		if (menu.getLevel_id() == 3) {
			if (StringUtil.isNull(menu.getFunction_id())) {
				return true;
			} else {
				return FunctionHelper.checkPermissions(userId, isSuperAdmin, true, menu.getFunction_id());
			}
		} else {
			// A non-leaf is visible only if some descendant leaf passes, e.g. a level-1 menu whose
			// one level-2 child holds a permitted level-3 entry returns true; a non-leaf with no
			// children returns false.
			List<SysPMenu> subMenus = MENU_MAP.get(menu.getId());
			if (subMenus != null && subMenus.size() != 0) {
				for (SysPMenu subMenu : subMenus) {
					if (checkPermission(userId, isSuperAdmin, subMenu)) {
						return true;
					}
				}
				return false;
			} else {
				return false;
			}
		}
	}

	public static List<SysPMenu> getUserMenus(Long userId, boolean isSuperAdmin, String parentId) throws Exception {
		List<SysPMenu> menus = getMenus(parentId);
		if (menus == null) {
			return null;
		}
		// Removals below work on this copy, so the cached list stays whole for other callers.
		menus = new ArrayList<SysPMenu>(menus);
		for (int i = 0; i < menus.size(); i++) {
			SysPMenu menu = menus.get(i);

			// In demo mode only the system code is checked; permission and status are not.
			if (ApplicationManager.isDemo()) {
				if (!StringUtil.isEquals(menu.getSys_code(), ApplicationManager.getSystemCode(),true)) {
					menus.remove(i);
					// Stepping back keeps the element that shifted into slot i from being skipped.
					--i;
				}
			} else {
				if (!checkPermission(userId, isSuperAdmin, menu)
						|| !StringUtil.isEquals(menu.getSys_code(), ApplicationManager.getSystemCode(),true)
						|| menu.getStatus() != 1) {
					menus.remove(i);
					--i;
				}
			}

		}
		return menus;
	}
}
