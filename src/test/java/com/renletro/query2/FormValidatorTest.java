/*
 * Writes rule files into a temporary folder, points FormValidator at it, and checks both how a
 * FormRule is looked up and how request values are judged against it. Each test first writes the
 * files, then calls init on the folder root, then asks getFormRule. The check helper turns
 * name/value pairs into the multi-valued parameter map that validateForm takes, and returns only
 * the error messages. A rule file holds one form line followed by one line per field, each written
 * as query-string pairs with percent-escaped values.
 */
package com.renletro.query2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.renletro.foundation.validation.FormRule;
import com.renletro.foundation.validation.FormValidator;

/**
 * The rule files under the rules directory and the checks of FormValidator, which DataSourceFilter and
 * FrameWorkAction rest on.
 */
public class FormValidatorTest {

	/**
	 * A fresh folder for each test, so each test writes into its own empty root before calling
	 * init on it.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Creates any missing folders under the temporary root, so a path like generate/ORDERS/x.ftl
	 * can be written, and writes one UTF-8 line per argument. It returns the file so that its
	 * modified time can be moved later.
	 */
	private File write(String path, String... lines) throws Exception {
		File f = new File(dir.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		return f;
	}

	/**
	 * A repeated name adds a value instead of replacing it: "tag","x","tag","y" gives tag -> [x,
	 * y], which is how a field gets more than one value. Pairs must come in an even count; a name
	 * without a value makes the loop read past the end of the array and throw.
	 */
	private static List<String> check(FormRule rule, String... nameValues) {
		Map<String, String[]> params = new HashMap<String, String[]>();
		for (int i = 0; i < nameValues.length; i += 2) {
			String[] old = params.get(nameValues[i]);
			String[] vals = old == null ? new String[1] : Arrays.copyOf(old, old.length + 1);
			vals[vals.length - 1] = nameValues[i + 1];
			params.put(nameValues[i], vals);
		}
		return FormValidator.validateForm(rule, params).getErrorMessage();
	}

	@Test
	public void rulesAreFoundByFileNamePathOrCodeAndReadAgainWhenChanged() throws Exception {
		// The form's name is written in the %u escape form and is read back decoded, as the
		// assertion on getName shows.
		File f = write("generate/ORDERS/R_ORDERS_Edit.ftl", "# comment", "code=ORDER_FORM&name=%u8BA2%u5355&validate=true",
				"code=no&name=%u5355%u53F7&length=4");
		FormValidator.init(dir.getRoot().getAbsolutePath());
		// One rule is found three ways: by the file name without folder or extension, in any case;
		// by the relative path without extension; and by the code on its form line, also in any
		// case. The first argument is given both as RDCP and as null.
		FormRule rule = FormValidator.getFormRule("RDCP", "r_orders_edit");
		assertEquals("订单", rule.getName());
		assertTrue(rule.isValidate());
		assertEquals(rule, FormValidator.getFormRule(null, "generate/ORDERS/R_ORDERS_Edit"));
		assertEquals(rule, FormValidator.getFormRule(null, "order_form"));
		assertNull(FormValidator.getFormRule(null, "NONE"));

		// The file is rewritten with validate=false, and its modified time is then moved two
		// seconds ahead. This makes the stored time differ from the one seen at the first read, so
		// the next lookup reloads the file.
		write("generate/ORDERS/R_ORDERS_Edit.ftl", "code=ORDER_FORM&validate=false", "code=no&length=4");
		f.setLastModified(f.lastModified() + 2000);
		assertTrue(!FormValidator.getFormRule(null, "ORDER_FORM").isValidate());
	}

	@Test
	public void valuesAreCheckedByTypeLengthScaleDatePatternAndOccurrence() throws Exception {
		// amount allows five digits with at most two after the point, which leaves three before
		// it. day is a nullable date, and mail must have one @ between other characters. tag is
		// nullable, allows two values and has its own messages. memo is not checked.
		write("R.txt", "code=R&validate=true", "code=amount&name=A&type=NUMBER&length=5&constraint=2",
				"code=day&name=D&type=DATE&nullable=true", "code=mail&name=M&nullable=true&pattern=%5B%5E@%5D+@%5B%5E@%5D+",
				"code=tag&name=T&nullable=true&occurrence=2&nullmessage=none&invalidmessage=bad%20tag", "code=memo&name=N&nullable=true&validate=false");
		FormValidator.init(dir.getRoot().getAbsolutePath());
		FormRule rule = FormValidator.getFormRule(null, "R");
		assertEquals(Arrays.asList(), check(rule, "amount", "123.45", "day", "2024-02-29", "mail", "a@b", "tag", "x", "tag", "y"));
		// 1.234 has three decimals, which is over the scale of 2.
		assertEquals(Arrays.asList("A的小数位数不能超过2"), check(rule, "amount", "1.234"));
		// 1234 has four integer digits, which is over 5 - 2 = 3.
		assertEquals(Arrays.asList("A的整数位数不能超过3"), check(rule, "amount", "1234"));
		// amount is absent and not nullable, so it fails. 2023 is not a leap year, so day fails
		// too. The absent nullable fields add no messages.
		assertEquals(Arrays.asList("A不能为空", "D必须是日期，格式为yyyy-MM-dd"), check(rule, "day", "2023-02-29"));
		// amount 1 passes and mail fails because it has no @. The three tag values exceed the
		// occurrence of 2, so tag reports its invalidmessage, with %20 decoded to a space.
		assertEquals(Arrays.asList("M的格式不正确", "bad tag"), check(rule, "amount", "1", "mail", "ab", "tag", "1", "tag", "2", "tag", "3"));
	}
}
