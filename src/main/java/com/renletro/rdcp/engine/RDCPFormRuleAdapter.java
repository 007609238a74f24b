/*
 * Supplies form field validation rules read from the configuration database, one FormRule per form
 * holding a FormFieldRule per query row. When the framework parameter "rdcp-ds-load-once" is true,
 * which is the default, loadAllRules fills the static ruleMap at startup. After that, getFormRule
 * answers requests for the current formal system code from that map. Requests for other system
 * codes, or any request when load-once is off, run a fresh query through loadRule on every call.
 * reloadRule and removeRule change single cache entries, and every access to the map synchronizes
 * on the map itself.
 */
package com.renletro.rdcp.engine;

import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.foundation.validation.FormFieldRule;
import com.renletro.foundation.validation.FormRule;
import com.renletro.foundation.validation.IFormRuleAdapter;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.core.ApplicationManager;
import com.renletro.framework.core.DataSourceMapping;
import com.renletro.framework.core.DataSourceMappingConfig;
import com.renletro.framework.core.FrameworkConfig;

import java.sql.ResultSet;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 从RDCP系统中获取字段验证规则的适配器。<br>
 * 该适配器返回的字段规则包括以下项目：<br>
 * <b>字段编码</b>、<b>字段名称</b>、<b>数据类型：（字符、数字、日期、时间、日期时间）</b>、<b>字符长度</b>、<b>精度</b>、<br>
 * <b>正则表达式</b>、<b>是否校验</b>、<b>默认值</b>、<b>是否必填</b><br>
 *
 */
public class RDCPFormRuleAdapter implements IFormRuleAdapter
{

	private static Log log = LogFactory.getLog(RDCPFormRuleAdapter.class);

	/**
	 * Cache of rules keyed by form (data source) code. Every read and write in this class locks
	 * this map instance.
	 */
	private static Map<String, FormRule> ruleMap = new StringHashMap<FormRule>();

	/**
	 * Stays null until isLoadOnce first reads the configuration, then holds that answer for the
	 * life of the class.
	 */
	private static Boolean loadOnce = null;

	/**
	 * 重载指定的校验规则
	 * 
	 * @param sysCode
	 * @param form
	 */
	public static void reloadRule(String sysCode, String form)
	{
		// 只有与当前应用使用同一配置库系统时才更新缓存
		if (StringUtil.isEquals(sysCode, ApplicationManager.getFormalSystemCode(), true))
		{
			// The query runs before the lock is taken, so readers are not blocked while the
			// database is queried. loadRule yields null when the form has no mapping or the query
			// fails.
			FormRule rule = loadRule(sysCode, form);
			synchronized (ruleMap)
			{
				ruleMap.remove(form);
				ruleMap.put(form, rule);
			}
		}
	}

	/**
	 * 从规则列表中删除指定的规则
	 * 
	 * @param sysCode
	 * @param form
	 */
	public static void removeRule(String sysCode, String form)
	{
		// Only entries for the current formal system code are ever cached, so requests for other
		// systems are ignored here.
		if (StringUtil.isEquals(sysCode, ApplicationManager.getFormalSystemCode(), true))
		{
			synchronized (ruleMap)
			{
				ruleMap.remove(form);
			}
		}
	}

	/**
	 * 加载所有数据源的字段规则
	 * 
	 * @throws Exception
	 */
	static void loadAllRules() throws Exception
	{
		// 只有配置成全部装载时才会装载
		if (!isLoadOnce())
		{
			// With load-once off nothing is cached, and getFormRule queries per call instead.
			return;
		}
		// Unlike loadRule, the value array supplies only the system code and gives nothing for
		// "code".
		CommonQueryHelper.executeResQuery("/com/renletro/rdcp/engine/Q_CFG_DATASOURCE.xml",
				"Q_LOAD_DATASOURCE_PARAM", ParamHelper.create(new String[]
				{ "sys_code", "code" }, new Object[]
				{ ApplicationManager.getFormalSystemCode() }), QueryContext.create(), new ResultSetHandler<Object>()
				{
					@Override
					public Object handle(ResultSet rs) throws Exception
					{
						synchronized (RDCPFormRuleAdapter.ruleMap)
						{
							// The whole map is cleared and rebuilt under one lock, so a reader
							// sees either the old state or the finished new one.
							ruleMap.clear();
							FormRule rule = null;
							// Rows are grouped by consecutive DS_CODE, compared
							// case-insensitively. For example, rows A, A, B build rule A with two
							// fields and rule B with one. Grouping therefore relies on each code's
							// rows arriving together.
							String lastDSCode = null;
							while (rs.next())
							{
								String dsCode = rs.getString("DS_CODE");
								String dsName = rs.getString("DS_NAME");
								if (!StringUtil.isEquals(lastDSCode, dsCode, true))
								{
									rule = new FormRule();
									rule.setCode(dsCode);
									rule.setName(dsName);
									rule.setValidate(true);
									ruleMap.put(dsCode, rule);
								}
								rule.addFieldRule(convert(rs));
								lastDSCode = dsCode;
							}
							return null;
						}
					}
				});
	}

	/**
	 * Builds an uncached rule, taking its name from the data source mapping and its fields from
	 * the query rows. It returns null when there is no mapping, and it logs and returns null on
	 * any exception.
	 */
	private static FormRule loadRule(String sysCode, String form)
	{
		try
		{
			DataSourceMapping dsMapping = DataSourceMappingConfig.getDSMapping(sysCode, form);
			if (dsMapping == null)
			{
				return null;
			}
			final FormRule rule = new FormRule();
			rule.setName(dsMapping.getName());
			rule.setCode(form);
			rule.setValidate(true);
			CommonQueryHelper.executeResQuery("/com/renletro/rdcp/engine/Q_CFG_DATASOURCE.xml",
					"Q_LOAD_DATASOURCE_PARAM", ParamHelper.create(new String[]
					{ "sys_code", "code" }, new Object[]
					{ sysCode, form }), QueryContext.create(), new ResultSetHandler<Object>()
					{
						@Override
						public Object handle(ResultSet rs) throws Exception
						{
							while (rs.next())
							{
								rule.addFieldRule(convert(rs));
							}
							return null;
						}
					});
			return rule;
		}
		catch (Exception ex)
		{
			log.error("装载数据源参数失败", ex);
		}
		return null;
	}

	/**
	 * 返回指定表单的校验规则。
	 */
	@Override
	public FormRule getFormRule(String sysCode, String form)
	{

		// 与当前应用使用同一配置库系统且配置为全部装载时，从缓存中获取
		if (StringUtil.isEquals(sysCode, ApplicationManager.getFormalSystemCode(), true) && isLoadOnce())
		{
			// This is the cache path, so a form missing from the map returns null and is not
			// loaded on demand.
			synchronized (ruleMap)
			{
				return ruleMap.get(form);
			}
		}
		else
		{
			// Runs a query on every call, and the result is not stored in ruleMap.
			return loadRule(sysCode, form);
		}
	}

	private static boolean isLoadOnce()
	{
		if (loadOnce == null)
		{
			// The default is "true", and any other value disables load-once. There is no lock, but
			// concurrent first calls read the same setting.
			loadOnce = FrameworkConfig.getInstance().getParam("rdcp-ds-load-once", "true").equalsIgnoreCase("true");
		}
		return loadOnce;
	}

	@Override
	public boolean isCache()
	{
		return false;
	}

	/**
	 * 将配置库的数据类型转换成数据表校验组件使用的数据类型。
	 * 
	 * @param rs
	 * @return
	 * @throws Exception
	 */
	private static FormFieldRule convert(ResultSet rs) throws Exception
	{
		FormFieldRule field = new FormFieldRule();
		field.setName(rs.getString("NAME"));
		field.setCode(rs.getString("CODE"));
		// Type codes 1 to 4 map to NUMBER, DATE, TIME and DATETIME. Any other value becomes
		// STRING, including SQL NULL, which getInt reads as 0.
		switch (rs.getInt("TYPE"))
		{
		case 1:
			field.setType("NUMBER");
			break;
		case 2:
			field.setType("DATE");
			break;
		case 3:
			field.setType("TIME");
			break;
		case 4:
			field.setType("DATETIME");
			break;
		default:
			field.setType("STRING");
		}
		field.setLength(StringUtil.getInt(rs.getString("VAL_LENGTH")));
		field.setConstraint(rs.getInt("VAL_PRECISION"));
		field.setPattern(rs.getString("VALID_PATTERN"));
		// Only a value of exactly 1 turns validation on, and NULL reads as 0, so validation is
		// off.
		field.setValidate(rs.getInt("VALID_CHECK") == 1);
		field.setDefaultValue(rs.getString("DEFAULT_VAL"));
		// Only VAL_REQUIRED = 1 makes the field required. A NULL reads as 0 and leaves it
		// nullable.
		field.setNullable(rs.getInt("VAL_REQUIRED") != 1);
		return field;
	}

}
