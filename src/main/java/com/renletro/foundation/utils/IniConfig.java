package com.renletro.foundation.utils;

import com.nikhaldimann.inieditor.IniEditor;

/**
 * ini 配置文件（[section] 下的 option=value）
 * <p>
 * 读写、段和选项的查询都由 IniEditor 完成，这里只增加了带缺省值的读取。
 */
public class IniConfig extends IniEditor {

	/**
	 * @param isCaseSensitive 段名和选项名是否区分大小写
	 */
	public IniConfig(boolean isCaseSensitive) {
		super(isCaseSensitive);
	}

	/**
	 * 取选项值，段或选项不存在、或值为 null 时返回缺省值
	 * 
	 * @param section 段名
	 * @param option 选项名
	 * @param defaultValue 缺省值
	 */
	public String get(String section, String option, String defaultValue) {
		if (section == null || option == null || !hasSection(section))
			return defaultValue;
		String v = get(section, option);
		return v == null ? defaultValue : v;
	}
}
