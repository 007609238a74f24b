/*
 * Renders an inline FreeMarker template to standard output: it unescapes seriesconfig, parses it
 * as JSON with the json function, and for each entry prints true or false for whether test matches
 * that entry's pattern field.
 */
package com.renletro.test;

import com.renletro.framework.freemarker.FreeMarkerUtil;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class FreemarkerTest {
	public static void main(String[] args) throws Exception {
		String ftl = "<#assign sconfig=json(unescape(seriesconfig),'$.')><#list sconfig as s>${(test?matches(s.pattern))?string}</#list>";
		Map root = new HashMap();
		root.put("test", "网络中心");
		root.put("seriesconfig", "%5b%0a%7b%0a%22pattern%22%3a%22%u7f51%u7edc%u4e2d%u5fc3%2e%2a%22%2c%0a%22colour%22%3a%22%23FF0000%22%2c%0a%22type%22%3a%22bar%22%0a%7d%2c%0a%7b%0a%22pattern%22%3a%22%2e%2a%22%2c%0a%22type%22%3a%22bar%22%0a%7d%0a%5d");
		
		// The writer wraps System.out, so the rendered text goes to the console.
		FreeMarkerUtil.process(ftl, root, new PrintWriter(System.out));
			 
	}
}
