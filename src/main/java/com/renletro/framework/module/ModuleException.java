/*
 * Exception that carries a message code and positional arguments, and builds its text only when
 * getMessage is called, from a code-to-template table shared by every instance. loadMessages fills
 * the table from a UTF-8 properties file. getMessage fills the template's {n} and {cause}
 * placeholders. Both lock on the table, so a lookup waits until a reload has finished.
 */
package com.renletro.framework.module;

import com.renletro.foundation.utils.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModuleException extends Exception {

	private static final Properties MESSAGES = new Properties();

	private static final Pattern PLACE_HOLDER_PATTERN = Pattern
			.compile("\\{\\w+\\}");

	private static final String REPLACE_PATTERN = "\\{|\\}";

	private String code = null;

	private String[] messages = null;

	public ModuleException(String code, String... messages) {
		this.code = code;
		this.messages = messages;
	}

	public ModuleException(String code, Throwable cause) {
		super(cause);
		this.code = code;
		this.messages = new String[] { cause.getMessage() };
	}

	public ModuleException(String code, Throwable cause, String... messages) {
		super(cause);
		this.code = code;
		this.messages = messages;
	}

	public String getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		String msg = null;
		synchronized (MESSAGES) {
			msg = MESSAGES.getProperty(code);
		}
		if (msg != null) {
			Matcher matcher = PLACE_HOLDER_PATTERN.matcher(msg);
			StringBuilder sb = new StringBuilder();
			int start = 0, end, lastIdx = 0;
			Integer idx;
			String holder;
			// Example: the template "Resource {0} failed: {cause}" with messages {"a.jsp"} gives
			// "Resource a.jsp failed: " followed by the cause's message, or by nothing when there
			// is no cause.
			while (matcher.find()) {
				start = matcher.start();
				end = matcher.end();
				holder = matcher.group();
				sb.append(msg.substring(lastIdx, start));

				holder = holder.replaceAll(REPLACE_PATTERN, "").trim();
				idx = StringUtil.getInt(holder);
				if ("cause".equalsIgnoreCase(holder)) {
					sb.append(getCause() == null ? "" : getCause().getMessage());
				} else if (idx != null && idx < messages.length) {
					sb.append(messages[idx]);
				}
				lastIdx = end;
			}
			if (lastIdx >= 0) {
				sb.append(msg.substring(lastIdx));
			}
			msg = sb.toString();
		}
		// When the code has no table entry, this is the cause's toString() for the cause
		// constructors and null for the messages-only constructor.
		return msg == null ? super.getMessage() : msg;
	}

	public static void loadMessages(File msgFile) {
		synchronized (MESSAGES) {
			// Clearing first makes codes deleted from the file disappear. If an IOException
			// occurs, the table stays empty or partly filled.
			MESSAGES.clear();
			Reader in = null;
			try {
				in = new InputStreamReader(new FileInputStream(msgFile),
						Charset.forName("UTF-8"));
				MESSAGES.load(in);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
		ModuleException.loadMessages(new File(
				"WebRoot/modules/exceptions.ini"));
		ModuleException ex = new ModuleException("M-00001");
		System.out.println(ex.getMessage());
	}

}
