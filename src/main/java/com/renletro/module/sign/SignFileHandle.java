/*
 * Finds marked, id-tagged blocks in text files so the blocks can be swapped during a merge.
 * fileTypeMap gives, per file extension, a regex for the start marker and one for the end marker.
 * analysisFile stores each block body in the SignFile under its id, and getParam pulls that id out
 * of a marker line.
 */
package com.renletro.module.sign;

import com.renletro.foundation.utils.StringUtil;
import com.renletro.module.bean.SignFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignFileHandle {

	public static Map<String, String[]> fileTypeMap = new HashMap<String, String[]>();

	public static final String PARAM_ID = "id";

	static {
		fileTypeMap.put("js", new String[] { "//MOD_START([\\w\\W]*)", "//MOD_END" });
		fileTypeMap.put("jsp", new String[] { "<!--MOD_START([\\w\\W]*)-->", "<!--MOD_END-->" });
		fileTypeMap.put("java", new String[] { "//MOD_START([\\w\\W]*)", "//MOD_END" });
		fileTypeMap.put("xml", new String[] { "<!--MOD_START([\\w\\W]*)-->", "<!--MOD_END-->" });
		fileTypeMap.put("css", new String[] { "\\/\\*MOD_START([\\w\\W]*)\\*\\/", "\\/\\*MOD_END\\*\\/" });
		fileTypeMap.put("html", new String[] { "<!--MOD_START([\\w\\W]*)-->", "<!--MOD_END-->" });
		fileTypeMap.put("ftl", new String[] { "<#--MOD_START([\\w\\W]*)-->", "<#--MOD_END-->" });
	}

	public static SignFile analysisFile(SignFile signFile) throws Exception {

		File file = signFile.getFile();

		// The extension is the text after the last dot, or the whole name if it has none; it must
		// be a key of fileTypeMap, which mergeFile checks before calling, or exp is null.
		String fileType = file.getName().substring(file.getName().lastIndexOf(".") + 1);

		String[] exp = fileTypeMap.get(fileType);

		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
		StringBuffer sb = new StringBuffer();
		while (br.ready()) {
			String readLine = br.readLine();
			if (StringUtil.matchPattern(readLine.trim(), exp[0])) {
				String signId = getParam(readLine, PARAM_ID);
				while (br.ready()) {
					readLine = br.readLine();
					if (StringUtil.matchPattern(readLine.trim(), exp[1]))
						break;
					sb.append(readLine + "\n");
				}
				signFile.addSignContent(signId, sb.toString());
				// Cleared so the next block starts empty; marker lines themselves are never
				// stored.
				sb.delete(0, sb.length());
			}
		}
		}
		return signFile;
	}

	public static String getParam(String signStr, String paramName) {
		String value = null;
		// The lookbehind keeps only the word after paramName=; for "<!--MOD_START id=nav-->" the
		// match stops at the dash and gives "nav". The last match wins, and no match gives null.
		String regex = "(?<=\\b" + paramName + "=)\\w+\\b";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(signStr);
		while (matcher.find()) {
			value = matcher.group();
		}
		return value;
	}

}
