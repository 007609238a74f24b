package net.contentobjects.jnotify;

import java.util.Locale;

/**
 * 当前操作系统和处理器架构的名称，ResNativeLibraryLoader 用它找资源中的动态库目录：
 * 先找 "/native/&lt;架构&gt;-&lt;系统&gt;"（如 /native/i386-Linux、/native/amd64-Windows），
 * 再找 "/native/&lt;系统&gt;"。
 */
public class OSInfo {

	/**
	 * 平台目录名：架构-系统，如 "i386-Linux"
	 */
	public static String getNativeLibFolderPathForCurrentOS() {
		return getArchName() + "-" + getOSName();
	}

	/**
	 * 系统名：Windows、Mac、Linux，其他系统取 os.name 去掉空格
	 */
	public static String getOSName() {
		String name = System.getProperty("os.name", "");
		String lower = name.toLowerCase(Locale.ENGLISH);
		if (lower.contains("windows")) {
			return "Windows";
		}
		if (lower.contains("mac") || lower.contains("darwin")) {
			return "Mac";
		}
		if (lower.contains("linux")) {
			return "Linux";
		}
		return name.replaceAll("\\s", "");
	}

	/**
	 * 架构名：32 位 x86 统一为 i386，64 位 x86 统一为 amd64，其他取 os.arch
	 */
	public static String getArchName() {
		String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ENGLISH);
		if (arch.matches("^(x86|i[3-6]86|ia32|x32)$")) {
			return "i386";
		}
		if (arch.matches("^(x86_64|amd64|x64|em64t)$")) {
			return "amd64";
		}
		return arch;
	}
}
