package com.renletro.foundation.file.csv;

import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * CSV（分隔符文本）读取器，由 javacsv 的 com.csvreader.CsvReader 完成读取：
 * readRecord() 读一行，get(int) 取列，setUseComments(true) 跳过以 # 开始的行。
 */
public class CsvReader extends com.csvreader.CsvReader {

	/**
	 * @param in 输入流
	 * @param delimiter 列分隔符
	 * @param charset 字符集
	 */
	public CsvReader(InputStream in, char delimiter, Charset charset) {
		super(in, delimiter, charset);
	}

	/**
	 * @param in 输入
	 * @param delimiter 列分隔符
	 */
	public CsvReader(Reader in, char delimiter) {
		super(in, delimiter);
	}
}
