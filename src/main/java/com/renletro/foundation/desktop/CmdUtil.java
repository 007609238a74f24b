/*
 * Prints a prompt and reads console lines until one, trimmed and ignoring case, equals any given
 * word or input ends, then exits the JVM.
 */
package com.renletro.foundation.desktop;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class CmdUtil {
	public static void wait(String msg, String... words) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		System.out.println(msg);
		String line = in.readLine();
		boolean exit = false;
		while (!exit) {
			// Null means the input stream has ended.
			if (line != null) {
				line = line.trim();
				for (String word : words) {
					if (line.equalsIgnoreCase(word)) {
						exit = true;
					}
				}
				if (!exit) {
					// 输入不匹配时继续读取下一行
					line = in.readLine();
				}
			}else{
				// 输入结束，无法再读取到匹配的词
				exit = true;
			}
		}
		System.out.println("退出程序");
		// Terminates the process, so a call to wait never returns to its caller.
		System.exit(0);
	}
}
