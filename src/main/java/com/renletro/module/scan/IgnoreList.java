/*
 * Keeps a shared list of upper-case directory names that the scanners skip, matched against each
 * name upper-cased and trimmed.
 */
package com.renletro.module.scan;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IgnoreList {
	private static List<String> ignoreList = new ArrayList<String>();

	static {
		ignoreList.add(".SVN");
	}

	public static List<String> getIgnoreList() {
		return ignoreList;
	}

	public static boolean isInIgnoreList(File dir) {
		if (dir == null) {
			// A null entry counts as ignored.
			return true;
		} else {
			return ignoreList.contains(dir.getName().toUpperCase().trim());
		}
	}
}
