package com.renletro.foundation.file;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * 文件工具类
 */
public class FileUtil {

	/**
	 * 取文件的类型（扩展名），带前面的点，例如 "a.XML" 返回 ".XML"。
	 * 只看最后一个路径分隔符之后的文件名；没有扩展名或文件名为 null 时返回空串
	 * 
	 * @param fileName 文件名或路径
	 */
	public static String getType(String fileName) {
		if (fileName == null)
			return "";
		int sep = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		int idx = fileName.lastIndexOf('.');
		if (idx <= sep)
			return "";
		return fileName.substring(idx);
	}

	/**
	 * 复制文件，目标文件已存在时覆盖，目标目录不存在时自动创建
	 * 
	 * @param src 源文件
	 * @param dest 目标文件
	 */
	public static void copy(File src, File dest) throws IOException {
		FileUtils.copyFile(src, dest);
	}
}
