/*
 * Issues serial codes per type from a control table. getSnCode looks up the type's control row and
 * caches it in a static map. It then builds an SNCode from the stored prefix, the current date
 * formatted by the row's pattern, and a counter. calcSnNumber resets the counter when the row's
 * rule says the period has changed, writes the next value to the table, then bumps the cached row.
 * The cached rows are shared state, and getSnCode is static synchronized, so in this JVM only one
 * thread at a time reads and advances them.
 */
package com.renletro.service.autocode;

import com.renletro.foundation.dbutil.BeanHandler;
import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.foundation.dbutil.meta.MetaDataHelper;
import com.renletro.foundation.dbutil.meta.TableInfo;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.core.Log;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 自动编码引擎。
 * 
 */
public class SNAutoCoder {
	/**
	 * 单例
	 */
	private static SNAutoCoder coder = new SNAutoCoder();

	/**
	 * 自动编码控制缓存。<br>
	 * <b>key:</b>sn_type<br>
	 * <b>value:</b>自动编码控制对象
	 */
	private static Map<String, SysBiSNControl> snMap = new HashMap<String, SysBiSNControl>();

	/**
	 * 构造函数
	 */
	private SNAutoCoder() {
		// Runs once at class load, through the static singleton; failures are only logged, so the
		// class still loads.
		try {
			TableInfo info = MetaDataHelper.getTableInfo(null, null,
					"SYS_BI_SNCONTROL");
			if (info == null) {
				CommonQueryHelper.executeResQuery(
						"/com/renletro/service/autocode/Q_SN_CODE.xml",
						"Q_CREATE_CONTROL_TABLE", null);
			}
		} catch (Exception ex) {
			Log.error("加载编码控制表信息失败", ex);
		}

	}

	/**
	 * 添加自动编码控制信息
	 * 
	 * @param sn
	 *            自动编码控制信息
	 * @throws Exception
	 */
	public void createSNControl(SysBiSNControl sn) throws Exception {
		CommonQueryHelper.executeResQuery(
				"/com/renletro/service/autocode/Q_SN_CODE.xml",
				"Q_CREATE_SNCONTROL", ParamHelper
						.create(new String[] { "sn" }, new Object[] { sn }));
	}

	public void updateSNControl(Map<String, Object> params) throws Exception {
		CommonQueryHelper.executeResQuery(
				"/com/renletro/service/autocode/Q_SN_CODE.xml",
				"Q_UPDATE_SNCONTROL", params);
	}

	/**
	 * 根据类型查找自动编码控制信息
	 * 
	 * @param type
	 * @return
	 * @throws Exception
	 */
	public SysBiSNControl findByType(String type) throws Exception {
		return CommonQueryHelper.executeResQuery(
				"/com/renletro/service/autocode/Q_SN_CODE.xml",
				"Q_FIND_SNCONTROL", ParamHelper.create(
						new String[] { "sn_type" }, new Object[] { type }),
				new BeanHandler<SysBiSNControl>(SysBiSNControl.class));
	}

	/**
	 * 获取某種類型的編號
	 * 
	 * @param type
	 * @return
	 */
	public static synchronized SNCode getSnCode(String type) {
		try {
			Calendar c = Calendar.getInstance();
			SNCode code = new SNCode();
			SysBiSNControl sn = snMap.get(type);
			// On a cache miss the row is loaded once and then reused for the life of the JVM, so
			// later edits to that row's prefix, formats or rule are not seen by this process. If
			// the lookup gives null, the dereference below throws and the call returns null; the
			// next call tries the lookup again because get still returns null.
			if (sn == null) {
				sn = coder.findByType(type);
				snMap.put(type, sn);
			}

			// With no last date, now is taken as the last date, so this call never triggers a
			// reset.
			if (sn.getNewest_date() == null)
				sn.setNewest_date(c.getTime());
			// An empty number format falls back to "#", which prints the count with no padding,
			// e.g. 7 as "7".
			if (StringUtil.isNull(sn.getSn_number_format()))
				sn.setSn_number_format("#");
			code
					.setSnCode(StringUtil.isNull(sn.getSn_code()) ? "" : sn
							.getSn_code());
			if (!StringUtil.isNull(sn.getSn_date_format())) {
				// Y and D are lowered so a stored "YYYYMMDD" becomes the SimpleDateFormat pattern
				// "yyyyMMdd"; M is kept because upper-case M means month.
				SimpleDateFormat fmt = new SimpleDateFormat(sn
						.getSn_date_format().replaceAll("Y", "y").replaceAll(
								"D", "d"));
				code.setSnDate(fmt.format(c.getTime()));
			}
			else {
				code.setSnDate("");
			}
			// The counter is advanced and stored here, so every successful call uses up one number
			// even if the caller drops the code.
			code.setSnNumber(toFixedLength(calcSnNumber(sn, c), sn
					.getSn_number_format()));
			code.setSnType(type);

			return code;
		} catch (Exception ex) {
			// Any failure, such as an unknown type or a failed update, ends in a null return;
			// SNCodeFunction and SNAutoCoderProcessor treat null as an error.
			Log.error("生成编码失败", ex);
		}
		return null;
	}

	/**
	 * 计算流水号
	 * 
	 * @param sn
	 *            自动编码控制信息
	 * @param current
	 *            日期类
	 * @return
	 * @throws Exception
	 */
	private static long calcSnNumber(SysBiSNControl sn, Calendar current)
			throws Exception {
		Calendar c = Calendar.getInstance();
		c.setTime(sn.getNewest_date());
		Map<String, Object> params = new HashMap<String, Object>();
		Date currDate = current.getTime();
		// The stored date is always set to now, whether or not the counter resets.
		params.put("newest_date", currDate);

		// The counter goes back to 0 only when the rule's period differs between the last date and
		// now; DATE_RULE_NORMAL matches no case, so its count never resets.
		switch (sn.getDate_rule()) {
		case SysBiSNControl.DATE_RULE_DAYLY:
			if (c.get(Calendar.YEAR) != current.get(Calendar.YEAR)
					|| c.get(Calendar.MONTH) != current.get(Calendar.MONTH)
					|| c.get(Calendar.DAY_OF_MONTH) != current
							.get(Calendar.DAY_OF_MONTH)) {
				sn.setNewest_date(currDate);
				sn.setSn_number(0);
			}
			break;
		case SysBiSNControl.DATE_RULE_WEEKLY:
			// Compares the week-based year and the week of year, so days on both sides of a year
			// boundary that fall in the same calendar week do not reset.
			if (c.getWeekYear() != current.getWeekYear()
					|| c.get(Calendar.WEEK_OF_YEAR) != current
							.get(Calendar.WEEK_OF_YEAR)) {
				sn.setNewest_date(currDate);
				sn.setSn_number(0);
			}
			break;
		case SysBiSNControl.DATE_RULE_MONTHLY:
			if (c.get(Calendar.YEAR) != current.get(Calendar.YEAR)
					|| c.get(Calendar.MONTH) != current.get(Calendar.MONTH)) {
				sn.setNewest_date(currDate);
				sn.setSn_number(0);
			}

			break;
		case SysBiSNControl.DATE_RULE_YEARLY:
			if (c.get(Calendar.YEAR) != current.get(Calendar.YEAR)) {
				sn.setNewest_date(currDate);
				sn.setSn_number(0);
			}
			break;
		}

		params.put("sn_type", sn.getSn_type());
		// Example: a daily row last used on an earlier day with sn_number 41 was reset to 0 above,
		// so 1 is written and returned.
		params.put("sn_number", sn.getSn_number() + 1);
		// The table is written before the cached row changes, so if the update throws, the cache
		// keeps the old count and the same number is tried again next time.
		coder.updateSNControl(params);

		sn.setSn_number(sn.getSn_number() + 1);

		return sn.getSn_number();

	}

	private static String toFixedLength(long number, String numberFormat) {
		// Example: format "00000" gives 42 as "00042" and 123456 as "123456"; "0" pads, "#" does
		// not.
		DecimalFormat fmt = new DecimalFormat(numberFormat);
		String result = fmt.format(number);
		return result;
	}

	public static void main(String[] args) throws Exception {
		// Prints prefix, date and number joined by SNCode.toString, or "null" if generation
		// failed.
		System.out.println(SNAutoCoder.getSnCode("TEST"));
	}
}
