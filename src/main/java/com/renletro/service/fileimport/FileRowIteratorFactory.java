/*
 * Selects a row iterator from a file type or name. Only the text after the last dot is used, so
 * "xlsx" and "data.XLSX" both give an ExcelFileRowIterator. An empty type returns null, and any
 * other type throws.
 */
package com.renletro.service.fileimport;

import com.renletro.foundation.utils.StringUtil;
import com.renletro.service.fileimport.xls.ExcelFileRowIterator;

import java.io.File;
import java.util.Map;

public class FileRowIteratorFactory {
	public static IFileRowIterator buildIterator(File file, String type, Map<String, Object> params) throws Exception {
		if (StringUtil.isNull(type)) {
			return null;
		}
		
		if (type.lastIndexOf(".") != -1) {
			type = type.substring(type.lastIndexOf(".") + 1);
		}
		
		if ("xls".equalsIgnoreCase(type) || "xlsx".equalsIgnoreCase(type)) {
			return new ExcelFileRowIterator(file, params);
		}
		
		throw new Exception(new StringBuilder("没有合适的文件迭代器 [").append(type).append("]").toString());
	}
}
