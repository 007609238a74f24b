/*
 * Keeps one static map of query executors keyed by name, filled when the class loads with the
 * built-in executors and then with any executors the default Configuration returns. Every public
 * executeQuery/executeResQuery overload ends in executeQuery(Query, Map, QueryContext). The file
 * forms look the query up through the context's config with mode 0 and the resource forms with
 * mode 1. The handler forms also force the "resultset" executor and put the handler into the
 * context. The core call resets FreeMarker, may open a transaction, runs the before processors,
 * picks an executor, builds the SqlInfo and executes it, runs the after processors, then commits
 * or rolls back.
 */
package com.renletro.framework.commonquery;

import com.renletro.foundation.dbutil.DBException;
import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.ClassUtils;
import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.config.Configuration;
import com.renletro.framework.commonquery.config.IQueryExecutor;
import com.renletro.framework.commonquery.config.ParamInfo;
import com.renletro.framework.commonquery.config.Query;
import com.renletro.framework.commonquery.config.QueryConfig;
import com.renletro.framework.commonquery.config.SqlInfo;
import com.renletro.framework.commonquery.exe.AutoUpdateExecutor;
import com.renletro.framework.commonquery.exe.BatchCallExecutor;
import com.renletro.framework.commonquery.exe.BatchQueryExecutor;
import com.renletro.framework.commonquery.exe.BatchSqlExecutor;
import com.renletro.framework.commonquery.exe.BeanQueryExecutor;
import com.renletro.framework.commonquery.exe.CallResutlSqlExecutor;
import com.renletro.framework.commonquery.exe.CallSqlExecutor;
import com.renletro.framework.commonquery.exe.CombosQueryExecutor;
import com.renletro.framework.commonquery.exe.FormBeanExecutor;
import com.renletro.framework.commonquery.exe.FormDataExecutor;
import com.renletro.framework.commonquery.exe.FormMapExecutor;
import com.renletro.framework.commonquery.exe.LabelValueListExecutor;
import com.renletro.framework.commonquery.exe.PageListExecutor;
import com.renletro.framework.commonquery.exe.ResultSetHandlerExecutor;
import com.renletro.framework.commonquery.exe.SimpleQueryExecutor;
import com.renletro.framework.commonquery.exe.TreeQueryExecutor;
import com.renletro.framework.commonquery.exe.TreesQueryExecutor;
import com.renletro.framework.commonquery.exe.UpdateExecutor;
import com.renletro.framework.commonquery.freemarker.QAutoConditionTemplateMethod;
import com.renletro.framework.commonquery.proc.ProcessResult;
import com.renletro.framework.commonquery.proc.ProcessorHelper;
import com.renletro.framework.freemarker.FreeMarkerUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 公共查询，工具类
 */
public class CommonQueryHelper {
    private static Log log = LogFactory.getLog(CommonQueryHelper.class);

    /**
     * 查询执行器
     */
    private static Map<String, IQueryExecutor> executors = new StringHashMap<IQueryExecutor>(true);

    static {

        // The built-ins go in first, so a custom executor from the configuration with the same
        // name, registered below, replaces the built-in one.
        CommonQueryHelper.registerExecutor(new PageListExecutor());
        CommonQueryHelper.registerExecutor(new UpdateExecutor());
        CommonQueryHelper.registerExecutor(new BatchSqlExecutor());
        CommonQueryHelper.registerExecutor(new CallSqlExecutor());
        CommonQueryHelper.registerExecutor(new BatchCallExecutor());
        CommonQueryHelper.registerExecutor(new LabelValueListExecutor());
        CommonQueryHelper.registerExecutor(new BatchQueryExecutor());
        CommonQueryHelper.registerExecutor(new SimpleQueryExecutor());
        CommonQueryHelper.registerExecutor(new ResultSetHandlerExecutor());
        CommonQueryHelper.registerExecutor(new TreeQueryExecutor());
        CommonQueryHelper.registerExecutor(new FormDataExecutor());
        CommonQueryHelper.registerExecutor(new AutoUpdateExecutor());
        CommonQueryHelper.registerExecutor(new BeanQueryExecutor());
        CommonQueryHelper.registerExecutor(new FormMapExecutor());
        CommonQueryHelper.registerExecutor(new FormBeanExecutor());
        CommonQueryHelper.registerExecutor(new CallResutlSqlExecutor());
        CommonQueryHelper.registerExecutor(new TreesQueryExecutor());
        CommonQueryHelper.registerExecutor(new CombosQueryExecutor());
        // 注册自定义执行器
        try {
            // A failure here is only logged. The built-in executors stay registered, and so do any
            // custom executors added before the failing step.
            final IQueryExecutor[] exes = Configuration
                    .defaultConfiguration().getExecutors();
            for (final IQueryExecutor exe : exes) {
                CommonQueryHelper.registerExecutor(exe);
            }
        } catch (final Exception ex) {
            CommonQueryHelper.log
                    .error("初始化自定义查询执行器失败，如果没有使用非系统内置的执行器，则可忽略该错误",
                            ex);

        }

    }

    /**
     * 注册查询执行器
     * 
     * @param exe
     */
    public static void registerExecutor(final IQueryExecutor exe) {
        // This is a plain map put, so a second executor with the same name silently replaces the
        // first.
        CommonQueryHelper.executors.put(exe.getName(), exe);
    }

    /**
     * 根据类名注册查询执行器
     * 
     * @param className
     *            执行器类名
     */
    public static void registerExecutorByClass(String name,
            final String className) {
        try {
            // Creation is skipped when the given name is already a key. Otherwise the new instance
            // is stored under its own getName(), which is the key that later lookups must use.
            if (!CommonQueryHelper.executors.containsKey(name)) {
                CommonQueryHelper.log.info(new StringBuilder("注册数据库中的查询执行器:")
                        .append(className).append(".").toString());
                final IQueryExecutor exec = ClassUtils.instanceObj(
                        IQueryExecutor.class, className);
                CommonQueryHelper.executors.put(exec.getName(), exec);
            }

        } catch (final Exception ex) {
            // Errors from loading or creating the class are logged and not rethrown, so the caller
            // cannot tell from the return whether registration happened.
            CommonQueryHelper.log.error(new StringBuilder("根据类名注册查询执行器:")
                    .append(className).append("出错.").toString(), ex);

        }
    }

    /**
     * 获取查询执行器
     * 
     * @param name
     * @return 执行器实例
     * @throws Exception
     */
    public static IQueryExecutor getExecutor(final String name)
            throws Exception {
        // An unknown name fails with an Exception that names the missing key instead of returning
        // null. executeQuery turns this into a DBException and a rollback.
        final IQueryExecutor e = CommonQueryHelper.executors.get(name);
        if (e != null) {
            return e;
        }
        throw new Exception(new StringBuilder("没有找到查询执行器 [").append(name).append(
                "]").toString());
    }

    /**
     * 根据类名获取查询执行器，首次获取时创建实例并缓存
     * 
     * @param className
     * @return 执行器实例
     * @throws Exception
     */
    public static IQueryExecutor getExecutorByClass(final String className)
            throws Exception {
        // For example, class name "a.b.MyExe" gives the key "_C_a.b.MyExe", so the instance is
        // created once and reused by later calls with that class. Locking the map keeps two
        // threads from both creating an instance for the same key.
        final String _key = new StringBuilder("_C_").append(className).toString();
        synchronized (CommonQueryHelper.executors) {
            IQueryExecutor e = CommonQueryHelper.executors.get(_key);
            if (e == null) {
                e = ClassUtils.instanceObj(IQueryExecutor.class, className);
                CommonQueryHelper.executors.put(_key, e);
            }
            return e;
        }

    }

    /**
     * 执行查询
     * 
     * @param file
     * @param queryId
     * @param params
     * @param handler
     * @return
     * @throws DBException
     */
    public static <T> T executeQuery(final String file, final String queryId,
            final Map<String, Object> params, final ResultSetHandler<T> handler)
            throws DBException {
        // Each call gets a fresh context from QueryContext.create().
        return CommonQueryHelper.executeQuery(file, queryId, params, QueryContext.create(), handler);
    }
    /**
     * 执行查询 (如果查询中需要依赖上下文，可使用此函数)
     * 
     * @param file
     * 配置文件相对路径或绝对路径
     * @param queryId
     * 查询ID
     * @param params
     * 参数
     * @param cxt
     * 执行上下文
     * @param handler
     * 数据处理器
     * @return
     * @throws DBException
     */
    @SuppressWarnings("unchecked")
    public static <T> T executeQuery(final String file, final String queryId,
            final Map<String, Object> params, final QueryContext cxt, final ResultSetHandler<T> handler)
            throws DBException {
        try {
            // Params go into the context before the lookup, with a new empty map used when params
            // is null. The original argument, possibly null, is still passed on, and the core
            // method replaces a null again.
            cxt.setParams(params == null ? new HashMap<String, Object>() : params);
            final Query query = cxt.getConfig().getQuery(file, queryId, 0);
            // Whatever executor the query config names is replaced by the one registered as
            // "resultset", and the handler is stored under "_Sunrise_ResultHandler" for that
            // executor to read. A String "_executor" or "_exetype" in params still takes
            // precedence in the core method.
            query.setExecutor("resultset");
            cxt.set("_Sunrise_ResultHandler", handler);
            return (T) executeQuery(query, params, cxt);
        } catch (final Exception ex) {
            // Any failure, including a DBException from the core method, is wrapped again in a new
            // DBException that carries the same message.
            throw new DBException(ex.getMessage(), ex);

        }
    }

    /**
     * 执行查询 (资源文件)
     * 
     * @param resource
     *            配置资源名
     * @param queryId
     *            查询标记
     * @param params
     *            查询参数
     * @param handler
     *            即 ResultSetHandler
     * @return
     * @throws DBException
     */
    public static <T> T executeResQuery(final String resource, final String queryId,
            final Map<String, Object> params, final ResultSetHandler<T> handler)
            throws DBException {
        return CommonQueryHelper.executeResQuery(resource, queryId, params, QueryContext.create(), handler);
    }

    /**
     * 执行查询 (资源文件)
     * 
     * @param resource
     * 配置资源名
     * @param queryId
     * 查询标记
     * @param params
     * 查询参数
     * @param cxt
     * 上下文
     * @param handler
     * 即 ResultSetHandler
     * @return
     * @throws DBException
     */
    @SuppressWarnings("unchecked")
    public static <T> T executeResQuery(final String resource, final String queryId,
            final Map<String, Object> params, final QueryContext cxt,
            final ResultSetHandler<T> handler) throws DBException {
        try {
            cxt.setParams(params == null ? new HashMap<String, Object>() : params);
            // Mode 1 selects a resource name where the file overloads pass 0 for a file path; the
            // rest matches the file form.
            final Query query = cxt.getConfig().getQuery(resource, queryId, 1);
            query.setExecutor("resultset");
            cxt.set("_Sunrise_ResultHandler", handler);
            return (T) executeQuery(query, params, cxt);
        } catch (final Exception ex) {
            throw new DBException(ex.getMessage(), ex);

        }
    }
    /**
     * 执行查询
     * 
     * @param query
     *            查询配置对象
     * @param params
     *            执行参数
     * @return
     * @throws DBException
     */
    public static Object executeQuery(final Query query,
            final Map<String, Object> params) throws DBException {
        return CommonQueryHelper.executeQuery(query, params, QueryContext
                .create());
    }

    /**
     * 执行查询
     * 
     * @param query
     * 查询配置对象
     * @param params
     * 执行参数
     * @param cxt
     * 执行上下文
     * @return
     * @throws DBException
     */
    public static Object executeQuery(final Query query,
            Map<String, Object> params, final QueryContext cxt)
            throws DBException {
        // The reset and the "condition" method bound to this context come first, so the trans
        // value and the later SQL templates are rendered against this call's context.
        FreeMarkerUtil.reset(cxt);

        FreeMarkerUtil.registerMethod("condition",
                new QAutoConditionTemplateMethod(cxt));
        if (params == null) {
            params = new HashMap<String, Object>();
        }
        cxt.setQuery(query);
        cxt.setParams(params);
        final QueryConfig config = cxt.getConfig();
        IQueryExecutor exe = null;
        // 配置 trans 决定是否使用事务
        final ParamInfo transParam = query.getParam("trans");
        boolean trans = false;
        if (transParam != null) {
            try {
                trans = "true".equalsIgnoreCase(StringUtil.trim(transParam
                        .isFreemarker() ? FreeMarkerUtil.process(transParam
                        .getValue(), cxt.getParams()) : transParam.getValue()));
            } catch (final Exception ex) {
                // A rendering failure is thrown here, before any transaction has begun, so there
                // is nothing to roll back.
                throw new DBException(ex);
            }
        }
        if (trans) {
            // The transaction starts before the before processors, so their work commits or rolls
            // back together with the query.
            DBManager.beginTransaction();
        }
        try {
            // 执行前处理器
            ProcessResult pResult = ProcessorHelper.before(cxt);

            // 处理器处理结果
            if (pResult != null && pResult.getResult() != 0
                    && pResult.isBreak()) {
                // 处理失败，手工抛出异常
                if (pResult.getException() == null) {
                    // The call aborts only when the processor result is non-null, its result code
                    // is non-zero and isBreak is set; a non-zero code without break carries on. A
                    // DBException from the processor is rethrown as is and any other exception is
                    // wrapped. When there is no exception, the processor's message becomes the
                    // error.
                    throw new DBException(pResult.getMessage());
                }
                if (pResult.getException() instanceof DBException) {
                    throw (DBException) pResult.getException();
                } else {
                    throw new DBException(pResult.getException());
                }

            }
            cxt.getConfig().processQueryParams(query, cxt);
            // Executor precedence is a String "_executor" in params, then "_exetype", then the
            // query's executor name, then its executor class. If "_executor" is present but not a
            // String, "_exetype" is not consulted and the query config decides.
            Object executor = params.get("_executor") ;
            if (executor == null) {
                executor = params.get("_exetype");
            }
            if (executor != null && executor instanceof String) {
                exe = CommonQueryHelper.getExecutor((String) executor);
            } else {

                if (!StringUtil.isNull(query.getExecutor())) {
                    exe = CommonQueryHelper.getExecutor(query
                            .getExecutor());
                } else if (!StringUtil.isNull(query.getExecutor_class())) {
                    exe = CommonQueryHelper.getExecutorByClass(query
                            .getExecutor_class());
                }
            }
            Object result = null;
            // With no executor the result is null, but the after processors still run and a
            // transaction still commits.
            if (exe == null) {
                CommonQueryHelper.log.debug(new StringBuilder("查询配置 [").append(
                        query.getCode()).append("] 没有指定执行器，不进行处理").toString());
            } else {
                // "_exeresult" wins over "result", and the chosen value is written into the Query
                // object itself through setResult. The cast means a non-String value fails with
                // ClassCastException, which is caught below and reported as a DBException.
                String qryResult = (String) params.get("_exeresult");
                if (StringUtil.isNull(qryResult)) {
                    qryResult = (String) params.get("result");
                }
                if (!StringUtil.isNull(qryResult)) {
                    query.setResult(qryResult);
                }
                // The SqlInfo is built only after the executor and the result setting are fixed.
                final SqlInfo sql = config.getSqlInfo(query, cxt);
                result = exe.execute(sql, cxt);

            }
            // 执行后处理器
            pResult = ProcessorHelper.after(cxt);
            // 处理器处理结果
            if (pResult != null && pResult.getResult() != 0
                    && pResult.isBreak()) {
                // 处理失败，手工抛出异常
                if (pResult.getException() == null) {
                    // The same abort rule applies as before execution. A break here rolls back the
                    // transaction even though the executor has already run.
                    throw new DBException(pResult.getMessage());
                }
                if (pResult.getException() instanceof DBException) {
                    throw (DBException) pResult.getException();
                } else {
                    throw new DBException(pResult.getException());
                }
            }
            if (trans) {
                // The commit comes only after the after processors pass, so a failure there undoes
                // the executor's changes.
                DBManager.commitTransaction();
            }
            return result;

        } catch (final DBException qe) {
            // A DBException keeps its own type and message, while any other exception is wrapped.
            // In both cases the transaction is rolled back only if this call began it.
            if (trans) {
                DBManager.rollBackTransaction();
            }
            throw qe;
        } catch (final Exception ex) {
            if (trans) {
                DBManager.rollBackTransaction();
            }
            throw new DBException(ex);
        }

    }

    /**
     * 执行用户查询的主要函数
     * 
     * @param file
     * @param queryId
     * @param params
     * @return
     * @throws DBException
     */

    public static Object executeQuery(final String file, final String queryId,
            final Map<String, Object> params) throws DBException {
        return CommonQueryHelper.executeQuery(file, queryId, params, QueryContext.create());
    }
    /**
     * 执行用户查询的主要函数
     * 
     * @param file
     * 配置文件相对路径或绝对路径
     * @param queryId
     * 查询ID
     * @param params
     * 执行参数
     * @param cxt
     * 执行上下文
     * @return
     * @throws DBException
     */
    public static Object executeQuery(final String file, final String queryId,
            final Map<String, Object> params, final QueryContext cxt) throws DBException {
        try {
            cxt.setParams(params == null ? new HashMap<String, Object>() : params);
            // The query is looked up with mode 0, a relative or absolute file path, and no
            // executor is forced, so the params or the query's own setting decide.
            return CommonQueryHelper.executeQuery(cxt.getConfig().getQuery(
                    file, queryId, 0), params, cxt);
        } catch (final Exception ex) {
            throw new DBException(ex.getMessage(), ex);

        }

    }

    /**
     * 执行查询 (资源文件)
     * 
     * @param resouce
     *            文件资源名
     * @param queryId
     *            查询ID
     * @param params
     *            执行参数
     * @return
     * @throws DBException
     */
    public static Object executeResQuery(final String resouce, final String queryId,
            final Map<String, Object> params) throws DBException {
        return CommonQueryHelper.executeResQuery(resouce, queryId, params, QueryContext.create());
    }
    /**
     * 执行查询 (资源文件)
     * 
     * @param resouce
     * 文件资源名
     * @param queryId
     * 查询ID
     * @param params
     * 执行参数
     * @param cxt
     * 执行上下文
     * @return
     * @throws DBException
     */
    public static Object executeResQuery(final String resouce, final String queryId,
            final Map<String, Object> params, final QueryContext cxt) throws DBException {
        try {
            cxt.setParams(params == null ? new HashMap<String, Object>() : params);
            // Mode 1 looks the query up as a resource name instead of a file path.
            return CommonQueryHelper.executeQuery(cxt.getConfig().getQuery(
                    resouce, queryId, 1), params, cxt);
        } catch (final Exception ex) {
            throw new DBException(ex.getMessage(), ex);

        }

    }

    public static void main(final String[] args) throws Exception {

        try {
            // Runs the "HELLO" query from "test.xml" with null params; failures are logged, not
            // thrown.
            CommonQueryHelper.executeQuery("test.xml", "HELLO", null);
        } catch (final Exception ex) {
            CommonQueryHelper.log.error("ERROR", ex);
        }
    }

}
