/*
 * Renames each file in one cache folder whose name starts with GZ3G_, replacing that prefix with
 * DG_3G_ and keeping the file in the same folder.
 */
package com.renletro.test;

import java.io.File;

public class RenameTest {

	public static void main(String[] args) throws Exception {
		File dir = new File("F:\\client\\rdcp_cache\\");
		for (File f : dir.listFiles()) {
			String name = f.getName();
			if (name.startsWith("GZ3G_")) {
				File dest = new File(f.getParentFile(),name.replaceFirst("GZ3G_","DG_3G_"));
				f.renameTo(dest);
			}
		}
		
	}

}
