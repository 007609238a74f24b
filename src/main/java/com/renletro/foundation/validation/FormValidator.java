/*
 * All state is static: the rules directory and its file index, guarded by the class lock; the
 * adapter list; and the adapter-rule cache, guarded by its own monitor. getFormRule asks
 * getFileRule first, which rescans on a miss and reparses any file whose modification time
 * changed. It then tries the cache, then each adapter in order. validateForm walks the form's
 * field rules and looks up each field's request values. validateField then checks emptiness, the
 * value count, and each value's type, length and pattern, adding messages to one
 * FormValidateResult. Until init is called, rulesDir is null and only adapters supply rules.
 */
package com.renletro.foundation.validation;

import com.renletro.foundation.utils.ParamStringUtil;
import com.renletro.foundation.utils.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 表单校验：取表单的校验规则，按规则校验提交的参数。
 * <p>
 * 规则有两个来源，按顺序查找：
 * <ol>
 * <li>规则目录（init指定，默认WEB-INF/rules）及其子目录下的规则文件；</li>
 * <li>registerRuleAdapter注册的适配器（如RDCP从配置库取规则），适配器的isCache()为true时结果缓存在这里。</li>
 * </ol>
 * <p>
 * 规则文件格式（UTF-8文本，扩展名不限，代码生成器生成的是 generate/&lt;表&gt;/R_&lt;表&gt;_Edit.ftl）：
 * <pre>
 * # 以#或//开头的行及空行被忽略
 * code=R_ORDERS_Edit&amp;name=%u8BA2%u5355&amp;validate=true
 * code=order_no&amp;name=%u5355%u53F7&amp;type=STRING&amp;nullable=false&amp;length=20
 * code=amount&amp;name=%u91D1%u989D&amp;type=NUMBER&amp;length=12&amp;constraint=2&amp;default=0
 * code=order_date&amp;type=DATE&amp;nullmessage=%u8BF7%u586B%u5199%u65E5%u671F
 * </pre>
 * 第一行是表单（FormRule：code、name、validate），其后每行一个字段（FormFieldRule：code、name、type、
 * nullable、validate、constraint、length、pattern、invalidmessage、nullmessage、default、occurrence）。
 * 参数以&amp;分隔，名称与值以=分隔，值按JavaScript的escape()编码（%XX、%uXXXX），所以值中的&amp;、=及中文要编码。
 * <p>
 * 规则名（getFormRule的formName）可以是：文件名（不含扩展名）、相对规则目录的路径（不含扩展名，以/分隔），
 * 或文件第一行的code；不区分大小写。文件修改后下次取规则时重新读取；找不到时重新扫描目录，
 * 所以运行中生成的规则文件也能被找到。
 */
public class FormValidator {

	private static Log log = LogFactory.getLog(FormValidator.class);

	/**
	 * In each array the formats are tried in order, and the first is the one named in the error
	 * message.
	 */
	private static final String[] DATE_FORMATS = { "yyyy-MM-dd" };
	private static final String[] DATETIME_FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" };
	private static final String[] TIME_FORMATS = { "HH:mm:ss", "HH:mm" };

	/**
	 * 规则目录
	 */
	private static File rulesDir;

	/**
	 * 规则文件，键为规则名的小写
	 */
	private static Map<String, RuleFile> ruleFiles = new HashMap<String, RuleFile>();

	/**
	 * 注册的规则适配器
	 */
	private static List<IFormRuleAdapter> adapters = new CopyOnWriteArrayList<IFormRuleAdapter>();

	/**
	 * 缓存的适配器规则，键为 系统代码|规则名 的小写
	 */
	private static Map<String, FormRule> adapterRules = new HashMap<String, FormRule>();

	/**
	 * 指定规则目录并读取其中的规则文件
	 * @param dir 规则目录，不存在时只使用适配器的规则
	 */
	public static void init(String dir) {
		synchronized (FormValidator.class) {
			// A blank dir leaves rulesDir null, which turns file lookups off. The index is emptied
			// before scanning, so findLoaded finds nothing and every file is parsed again;
			// adapters stay registered, but their cached rules are dropped.
			rulesDir = StringUtil.isNull(dir) ? null : new File(dir);
			ruleFiles = new HashMap<String, RuleFile>();
			adapterRules.clear();
			scan();
		}
	}

	/**
	 * 注册规则适配器，目录中找不到的规则按注册顺序向适配器查找
	 * @param adapter 规则适配器
	 */
	public static void registerRuleAdapter(IFormRuleAdapter adapter) {
		// Duplicates by equals are ignored; registration order is lookup order.
		if (adapter != null && !adapters.contains(adapter)) {
			adapters.add(adapter);
		}
	}

	/**
	 * 取表单的校验规则
	 * @param sysCode 系统代码（只用于适配器）
	 * @param formName 规则名（表单名或数据源代码）
	 * @return 校验规则，没有时返回null
	 */
	public static FormRule getFormRule(String sysCode, String formName) {
		if (StringUtil.isNull(formName)) {
			return null;
		}
		// File rules always take precedence over adapters, whether cached or not.
		FormRule rule = getFileRule(formName);
		if (rule != null) {
			return rule;
		}
		String cacheKey = (sysCode == null ? "" : sysCode) + "|" + formName;
		// Lower-casing makes "Orders" and "ORDERS" share one entry, and a null sysCode shares with
		// an empty one: (null, "R_Orders") gives "|r_orders".
		cacheKey = cacheKey.toLowerCase();
		// The lock covers only map access, so adapters are called unlocked; two concurrent misses
		// may both query them, and the later put replaces the earlier rule.
		synchronized (adapterRules) {
			rule = adapterRules.get(cacheKey);
		}
		if (rule != null) {
			return rule;
		}
		for (IFormRuleAdapter adapter : adapters) {
			try {
				// A throwing adapter is logged and treated like one that returned null, so the
				// next adapter is asked; rules from adapters whose isCache() is false are fetched
				// again on every call.
				rule = adapter.getFormRule(sysCode, formName);
			} catch (Exception e) {
				log.error("从适配器 [" + adapter.getClass().getName() + "] 取表单规则 [" + formName + "] 失败", e);
				rule = null;
			}
			if (rule != null) {
				if (adapter.isCache()) {
					synchronized (adapterRules) {
						adapterRules.put(cacheKey, rule);
					}
				}
				return rule;
			}
		}
		return null;
	}

	/**
	 * 按规则校验表单参数
	 * @param rule 校验规则
	 * @param params 表单参数（请求参数）
	 * @return 校验结果，没有错误信息时表示校验通过
	 */
	public static FormValidateResult validateForm(FormRule rule, Map<String, String[]> params) {
		FormValidateResult result = new FormValidateResult();
		if (rule == null) {
			return result;
		}
		for (FormFieldRule field : rule.getFieldRules()) {
			// Fields with validate off or a blank code are skipped entirely, including the
			// required-value check.
			if (field == null || !field.isValidate() || StringUtil.isNull(field.getCode())) {
				continue;
			}
			validateField(field, getValues(params, field.getCode()), result);
		}
		return result;
	}

	/**
	 * 校验一个字段的值
	 */
	private static void validateField(FormFieldRule field, String[] values, FormValidateResult result) {
		String label = StringUtil.isNull(field.getName()) ? field.getCode() : field.getName();
		// A missing parameter, an empty array, or any blank element among several values counts as
		// empty. For ["a", ""] on a non-nullable field, the empty message is added and "a" is
		// still checked below, so a field can report two messages.
		boolean hasEmpty = values == null || values.length == 0;
		if (values != null) {
			for (String v : values) {
				if (v == null || v.trim().length() == 0) {
					hasEmpty = true;
				}
			}
		}
		if (hasEmpty && !field.isNullable()) {
			result.addErrorMessage(StringUtil.isNull(field.getNullMessage()) ? label + "不能为空" : field.getNullMessage());
		}
		// Only null stops here; an empty array passes on, and the loops below do nothing for it.
		if (values == null) {
			return;
		}
		Integer occurrence = field.getOccurrence();
		// A limit of 0 or less, or none, means unlimited; with occurrence 1 and ["a", "b"], one
		// message is added and no value is checked. invalidmessage replaces this text too.
		if (occurrence != null && occurrence.intValue() > 0 && values.length > occurrence.intValue()) {
			result.addErrorMessage(invalid(field, label + "最多只能有" + occurrence + "个值"));
			return;
		}
		// Blank values were handled by the empty check; the first bad value ends the field, so
		// each field reports at most one format error.
		for (String v : values) {
			if (v == null || v.trim().length() == 0) {
				continue;
			}
			String error = checkValue(field, v, label);
			if (error != null) {
				//每个字段只报一次格式错误
				result.addErrorMessage(invalid(field, error));
				return;
			}
		}
	}

	/**
	 * 按类型、长度、正则表达式检查一个非空值
	 * @return 错误信息，通过时为null
	 */
	private static String checkValue(FormFieldRule field, String value, String label) {
		// The type is trimmed and compared ignoring case. Any other or missing type is treated as
		// text, and only text gets the character-length check here, since numbers are measured in
		// checkNumber.
		String type = StringUtil.isNull(field.getType()) ? FormFieldRule.TYPE_TEXT : field.getType().trim();
		if (FormFieldRule.TYPE_NUMBER.equalsIgnoreCase(type)) {
			String error = checkNumber(field, value.trim(), label);
			if (error != null) return error;
		} else if (FormFieldRule.TYPE_SHORT_DATE.equalsIgnoreCase(type)) {
			if (!isDate(value.trim(), DATE_FORMATS)) return label + "必须是日期，格式为" + DATE_FORMATS[0];
		} else if (FormFieldRule.TYPE_LONG_DATE.equalsIgnoreCase(type)) {
			if (!isDate(value.trim(), DATETIME_FORMATS)) return label + "必须是日期时间，格式为" + DATETIME_FORMATS[0];
		} else if (FormFieldRule.TYPE_TIME.equalsIgnoreCase(type)) {
			if (!isDate(value.trim(), TIME_FORMATS)) return label + "必须是时间，格式为" + TIME_FORMATS[0];
		} else {
			//文本：长度不能超过length（未指定时为constraint）
			Integer length = field.getLength();
			// The raw value is measured in UTF-16 chars, so surrounding spaces count, while the
			// type checks above work on the trimmed value.
			if (length != null && length.intValue() > 0 && value.length() > length.intValue()) {
				return label + "的长度不能超过" + length;
			}
		}
		String pattern = field.getPattern();
		// The pattern applies to every type after the type check, to the untrimmed value and over
		// the whole string. It is compiled on each call, and an invalid regex is logged and then
		// ignored, so the value passes.
		if (!StringUtil.isNull(pattern)) {
			try {
				if (!Pattern.compile(pattern).matcher(value).matches()) {
					return label + "的格式不正确";
				}
			} catch (PatternSyntaxException e) {
				log.warn("字段 [" + field.getCode() + "] 的正则表达式不正确: " + pattern, e);
			}
		}
		return null;
	}

	/**
	 * 数字：length为总位数，constraint为小数位数
	 */
	private static String checkNumber(FormFieldRule field, String value, String label) {
		BigDecimal num;
		try {
			// The value arrives trimmed; BigDecimal accepts forms like "+5" and "1e3" but not
			// "1,000".
			num = new BigDecimal(value);
		} catch (NumberFormatException e) {
			return label + "必须是数字";
		}
		int scale = field.getConstraint();
		// Stripping trailing zeros makes "1.50" count as one decimal, and for "1000" it gives 1E+3
		// with scale -3, hence the clamp to 0.
		BigDecimal plain = num.stripTrailingZeros();
		int fraction = Math.max(plain.scale(), 0);
		// A constraint of 0 or less sets no limit on decimals; with constraint 2, "1.234" has 3
		// decimals and is rejected.
		if (scale > 0 && fraction > scale) {
			return label + "的小数位数不能超过" + scale;
		}
		Integer length = field.getLength();
		// The integer check runs only when length exceeds constraint. Integer digits are precision
		// minus scale of the stripped value: "12345.6" has 5 and "1000" (1E+3) has 4. With length
		// 12 and constraint 2, up to 10 integer digits pass; the sign is not counted.
		if (length != null && length.intValue() > 0 && length.intValue() > scale) {
			int intDigits = plain.precision() - plain.scale();
			int maxInt = length.intValue() - Math.max(scale, 0);
			if (intDigits > maxInt) {
				return label + "的整数位数不能超过" + maxInt;
			}
		}
		return null;
	}

	/**
	 * 严格按格式之一解析整个字符串
	 */
	private static boolean isDate(String value, String[] formats) {
		for (String fmt : formats) {
			SimpleDateFormat sdf = new SimpleDateFormat(fmt);
			sdf.setLenient(false);
			// Parsing with a ParsePosition and checking that it reached the end rejects trailing
			// text, and non-lenient mode rejects out-of-range fields; "10:30" fails "HH:mm:ss" and
			// then matches "HH:mm".
			ParsePosition pos = new ParsePosition(0);
			if (sdf.parse(value, pos) != null && pos.getIndex() == value.length()) {
				return true;
			}
		}
		return false;
	}

	private static String invalid(FormFieldRule field, String defaultMessage) {
		// invalidmessage replaces every format, length, pattern and occurrence message of the
		// field, but not the empty message.
		return StringUtil.isNull(field.getInvalidMessage()) ? defaultMessage : field.getInvalidMessage();
	}

	/**
	 * 取参数值，参数名先按原样再按忽略大小写查找
	 */
	private static String[] getValues(Map<String, String[]> params, String code) {
		if (params == null) {
			return null;
		}
		// An exact match wins; otherwise the first key equal ignoring case, in the map's iteration
		// order, is used.
		String[] values = params.get(code);
		if (values != null) {
			return values;
		}
		for (Map.Entry<String, String[]> entry : params.entrySet()) {
			if (code.equalsIgnoreCase(entry.getKey())) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * 从规则文件取规则，文件修改过则重新读取
	 */
	private static FormRule getFileRule(String formName) {
		// The key is normalized the way scan stores it (trimmed, backslashes turned to '/',
		// lower-cased), so a name with a backslash, such as "Sub" + "\\" + "R_X_Edit", finds the
		// path key "sub/r_x_edit".
		String key = formName.trim().replace('\\', '/').toLowerCase();
		// The whole lookup, including scans and reparses, runs under the class lock that init also
		// takes, so it does not see a half-set directory and index.
		synchronized (FormValidator.class) {
			if (rulesDir == null) {
				return null;
			}
			RuleFile rf = ruleFiles.get(key);
			if (rf == null) {
				// A miss triggers a full directory walk, so a file written at run time is found,
				// but every lookup of an unknown name walks the tree again.
				scan();
				rf = ruleFiles.get(key);
			}
			if (rf == null) {
				return null;
			}
			if (!rf.file.isFile()) {
				// A deleted file drops only this key; its other alias keys remain until the next
				// scan, and each of them then fails this test.
				ruleFiles.remove(key);
				return null;
			}
			// Any change of modification time, earlier or later, triggers a reparse. The RuleFile
			// is shared by all its alias keys, so they all see the new rule. On IOException the
			// old rule and time are kept, and the read is retried on the next call.
			if (rf.file.lastModified() != rf.lastModified) {
				try {
					rf.rule = parse(rf.file);
					rf.lastModified = rf.file.lastModified();
				} catch (IOException e) {
					log.error("读取规则文件失败: " + rf.file, e);
				}
			}
			return rf.rule;
		}
	}

	/**
	 * 扫描规则目录，读取其中的规则文件
	 */
	private static void scan() {
		if (rulesDir == null || !rulesDir.isDirectory()) {
			return;
		}
		Map<String, RuleFile> files = new HashMap<String, RuleFile>();
		// The walk fills a new map while findLoaded still reads the old one, and only then
		// replaces it, so removed files leave the index and unchanged ones keep their parsed
		// rules.
		scan(rulesDir, "", files);
		ruleFiles = files;
	}

	private static void scan(File dir, String prefix, Map<String, RuleFile> files) {
		File[] list = dir.listFiles();
		if (list == null) {
			return;
		}
		for (File f : list) {
			// Hidden entries whose names start with a dot, files and directories alike, are
			// skipped.
			if (f.getName().startsWith(".")) {
				continue;
			}
			if (f.isDirectory()) {
				scan(f, prefix + f.getName() + "/", files);
				continue;
			}
			String baseName = f.getName();
			int dot = baseName.lastIndexOf('.');
			// Only the last extension is removed: "a.b.ftl" gives "a.b", and a name without a dot
			// stays whole.
			if (dot > 0) {
				baseName = baseName.substring(0, dot);
			}
			//已读过且未修改的文件沿用原来的规则
			RuleFile rf = findLoaded(f);
			if (rf == null) {
				rf = new RuleFile();
				rf.file = f;
				try {
					rf.rule = parse(f);
					rf.lastModified = f.lastModified();
				} catch (IOException e) {
					log.error("读取规则文件失败: " + f, e);
					// A file that fails to parse is left out of the index under every key.
					continue;
				}
			}
			String path = (prefix + baseName).toLowerCase();
			// The path key is always written, while the base name and the first-line code are
			// added only if still free, so the first file met keeps a short alias. listFiles gives
			// no fixed order, so which file wins a clash between directories is not determined.
			files.put(path, rf);
			if (!files.containsKey(baseName.toLowerCase())) {
				files.put(baseName.toLowerCase(), rf);
			}
			if (rf.rule != null && !StringUtil.isNull(rf.rule.getCode()) && !files.containsKey(rf.rule.getCode().toLowerCase())) {
				files.put(rf.rule.getCode().toLowerCase(), rf);
			}
		}
	}

	private static RuleFile findLoaded(File f) {
		// The search is linear over all index entries, aliases included; a file is reused only if
		// it is the same File with the same modification time.
		for (RuleFile rf : ruleFiles.values()) {
			if (rf.file.equals(f) && rf.lastModified == f.lastModified()) {
				return rf;
			}
		}
		return null;
	}

	/**
	 * 读取一个规则文件：第一行为表单，其后每行一个字段
	 */
	private static FormRule parse(File file) throws IOException {
		FormRule rule = null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// String.trim keeps U+FEFF, so a BOM at the start of the first line is removed
				// here, and the rest is then trimmed again.
				if (line.startsWith("\uFEFF")) {
					line = line.substring(1).trim();
				}
				// Comment markers are tested after trimming, so indented "#" or "//" lines are
				// skipped too.
				if (line.length() == 0 || line.startsWith("#") || line.startsWith("//")) {
					continue;
				}
				// The first remaining line fills the form from its & and = pairs, and each later
				// line fills one field; a field line without a code is dropped.
				if (rule == null) {
					rule = new FormRule();
					ParamStringUtil.parseParamString(line, "&", "=", rule);
				} else {
					FormFieldRule field = new FormFieldRule();
					ParamStringUtil.parseParamString(line, "&", "=", field);
					if (!StringUtil.isNull(field.getCode())) {
						rule.addFieldRule(field);
					}
				}
			}
		} finally {
			reader.close();
		}
		// An empty or comment-only file still yields a rule, with no fields.
		if (rule == null) {
			rule = new FormRule();
		}
		if (StringUtil.isNull(rule.getCode())) {
			// Without a code on the first line, the file name minus its last extension is used, so
			// "R_ORDERS_Edit.ftl" gives "R_ORDERS_Edit".
			String name = file.getName();
			int dot = name.lastIndexOf('.');
			rule.setCode(dot > 0 ? name.substring(0, dot) : name);
		}
		return rule;
	}

	/**
	 * 一个规则文件及读取时的修改时间
	 */
	private static class RuleFile {
		File file;
		long lastModified;
		FormRule rule;
	}
}
