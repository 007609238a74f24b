/*
 * Startup initializer that a servlet filter calls with its FilterConfig. It first records the
 * config-mode parameter. It then loads, in order, data source configuration, form validation
 * rules, DB config, query executors and query processors, and finally calls DefaultInit.init. A
 * failure in any of the first three loads aborts startup with a ServletException. Failures while
 * reading executors or processors are only printed, and a bad row is skipped without stopping the
 * remaining rows. getConfigMode exposes the recorded mode statically.
 */
package com.renletro.rdcp.engine;

import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.commonquery.proc.ProcessorHelper;
import com.renletro.framework.core.DefaultInit;
import com.renletro.framework.core.FrameworkConfig;
import com.renletro.rdcp.system.DBconfigLoader;

import java.sql.ResultSet;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 配置库对框架的初始化类。<br>
 * 启动时对查询执行节点、查询处理器、数据源等信息进行加载。<br>
 * 可以直接在认证配置文件中使用，如下代码：<br>
 * <code>
 * <com.renletro.hiccl.auth.AuthFilter res="/com/renletro/rdcp/engine/res-frm-auth.xml" 
				type="rdcp"
				login-page=""
				active-timeout=""
				config-expire-timeout=""
				init-class="com.renletro.rdcp.engine.RDCPInit"
				config-mode="develope"
				cert-page="/page/iwork-fl/cert/selectCert.jsp"
				/>
 * </code>
 * 其中配置信息(config-mode)有两种：develope表示开发模式，product表示生产模式，无效值时使用开发模式。
 */
public class RDCPInit extends DefaultInit
{
	public static final int CONFIG_DEVELOPE = 0;

	public static final int CONFIG_PRODUCT = 1;

	/**
	 * Static, so all instances share it. It starts as development mode and switches only when
	 * "product" is given.
	 */
	private static int configMode = CONFIG_DEVELOPE;

	private Log log = LogFactory.getLog(this.getClass());

	@SuppressWarnings("unused")
	private FrameworkConfig frmConfig;

	@Override
	public void init(FilterConfig config) throws ServletException
	{
		String mode = config.getInitParameter("config-mode");
		if ("develope".equalsIgnoreCase(mode))
		{
			configMode = CONFIG_DEVELOPE;
		}
		else if ("product".equalsIgnoreCase(mode))
		{
			configMode = CONFIG_PRODUCT;
		}
		else
		{
			// A missing (null) parameter also lands here and leaves configMode unchanged.
			log.debug("指定了无效的配置模式，将使用开发模式");
		}

		
		try
		{
			// 加载数据源
			RDCPDataSourceConfigAdapter.loadAllDataSource();
		}
		catch (Exception ex)
		{
			log.error("装载数据源配置失败", ex);
			throw new ServletException(ex);
		}

		try
		{
			// 装载校验规则
			RDCPFormRuleAdapter.loadAllRules();
		}
		catch (Exception ex)
		{
			throw new ServletException(ex);
		}

		try
		{
			// 数据源配置初始化
			DBconfigLoader.loadDBconfig(null);
		}
		catch (Exception ex)
		{
			throw new ServletException(ex);
		}

		try
		{
			// Each row maps an executor name (column 1) to a class name (column 2). The per-row
			// try lets one unloadable class fail without skipping later rows.
			QueryRunner.queryResultSet("select name,class from RDC_QRY_EXECUTOR", new ResultSetHandler()
			{
				public Object handle(ResultSet rs) throws Exception
				{
					while (rs.next())
					{
						try
						{
							String name = rs.getString(1);
							String cls = rs.getString(2);
							CommonQueryHelper.registerExecutorByClass(name, cls);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					return null;
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		try 
		{
            // Same pattern as the executors, registering a processor class under its code.
            QueryRunner.queryResultSet("select code,class from rdc_qry_processor", new ResultSetHandler()
            {
            	public Object handle(ResultSet rs) throws Exception
            	{
            		while (rs.next())
            		{
            			try
            			{
            				String name = rs.getString(1);
            				String cls = rs.getString(2);
            				ProcessorHelper.registerProcessor(name, cls);
            			}
            			catch (Exception e)
            			{
            				e.printStackTrace();
            			}
            		}
            		return null;
            	}
            });
        }
        catch (Exception e) 
        {
        	e.printStackTrace();
        }
		// The framework default initialization runs last, after every registration above.
		super.init(config);

	}

	public static int getConfigMode()
	{
		return configMode;
	}
}
