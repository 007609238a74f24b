package com.renletro.framework.pdm;

import com.renletro.rdcp.dbdesign.PdmParser;
import com.renletro.rdcp.dbdesign.entity.PDM;

import java.io.File;

/**
 * 代码生成使用的PDM解析入口，交给 rdcp.dbdesign.PdmParser 解析
 */
public class Parser {
	/**
	 * 解析服务器上指定路径的PDM文件
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public static PDM pdmParser(String path) throws Exception {
		return PdmParser.parse(new File(path));
	}
}
