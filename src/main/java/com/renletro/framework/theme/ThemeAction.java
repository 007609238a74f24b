/*
 * Web action that switches the session's theme and lists the themes declared in themes.properties
 * under ThemeFilter's theme root.
 */
package com.renletro.framework.theme;

import com.renletro.foundation.utils.ResourceConfig;
import com.renletro.framework.struts2.BaseAction;
import com.renletro.framework.struts2.Header;
import com.renletro.framework.struts2.JsonObject;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ThemeAction extends BaseAction {

	private String theme=null;

	@Override
	protected Object defaultAction() throws Exception {
		// Stores the requested name in the session. If setTheme was not called, theme is null, and
		// ThemeFilter then falls back to the default theme.
		ThemeFilter.setTheme(theme);
		return new JsonObject(new Header(0,"主题设置成功"),"主题设置成功");
	}
	
	
	public Set getThemeList(){
		// Needs ThemeFilter.init to have set the theme root path. The theme group's properties are
		// copied into a map and returned as its entry set; if the group is absent, an empty set is
		// returned.
		ResourceConfig cfg = ResourceConfig.getConfig(new File(
				request.getRealPath(ThemeFilter.getThemeRootPath()),
				"themes.properties"));
		ResourceConfig scfg = cfg.getGroupConfig("theme");
		if (scfg != null) {
			Properties p = scfg.getParams();
			Map newP=new HashMap();
			for(Object k:p.keySet()){
				String v=(String)p.get(k);
				newP.put(k, v);
			}
			return newP.entrySet();
		}
		return new HashSet();
	}
	
	public String themeList(){
		return "_themeList";
	}


	public String getTheme() {
		return theme;
	}


	public void setTheme(String theme) {
		this.theme = theme;
	}
	
	
	public static void main(String[] args) throws Exception{
		ResourceConfig config=ResourceConfig.getConfig(new File("E:\\Work\\Sunrise\\CorePlatform\\3000_发布区\\3100_源代码\\WebRoot\\themes\\themes.properties"));
		config.getGroupConfig("theme").getParams().list(System.out);
	}
}
