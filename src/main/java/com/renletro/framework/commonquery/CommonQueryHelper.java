/*
 * Serves as the entry point that runs a configured query. It first looks up the Query from a file
 * or a classpath resource through the context's configuration, then sends it through a fixed
 * pipeline. The pipeline resets and registers the FreeMarker template methods, optionally opens a
 * transaction, runs the before-processors, processes parameters, chooses an executor and runs it
 * against the generated SQL, then runs the after-processors and commits. On failure it rolls back
 * and wraps the error in QueryException. Executors live in one static map shared by all callers:
 * it is filled at class load with the built-in set and any configured ones, and later through
 * name- or class-based registration.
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
import com.renletro.framework.commonquery.freemarker.QFunctionTemplateMethod;
import com.renletro.framework.commonquery.proc.ProcessResult;
import com.renletro.framework.commonquery.proc.ProcessorHelper;
import com.renletro.framework.freemarker.FreeMarkerUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 使用帮助类，统一提供给外部执行查询。
 */
public class CommonQueryHelper {
    private static Log log = LogFactory.getLog(CommonQueryHelper.class);

    /**
     * Registry keyed by executor name; class-based instances share this map under keys prefixed
     * with _C_. Registering a name a second time replaces the earlier executor.
     */
    private static Map<String, IQueryExecutor> executors = new StringHashMap<IQueryExecutor>(true);

    // 注册执行器
    static {
        // 注册内置执行器
        registerExecutor(new PageListExecutor());
        registerExecutor(new UpdateExecutor());
        registerExecutor(new BatchSqlExecutor());
        registerExecutor(new CallSqlExecutor());
        registerExecutor(new BatchCallExecutor());
        registerExecutor(new LabelValueListExecutor());
        registerExecutor(new BatchQueryExecutor());
        registerExecutor(new SimpleQueryExecutor());
        registerExecutor(new ResultSetHandlerExecutor());
        registerExecutor(new TreeQueryExecutor());
        registerExecutor(new FormDataExecutor());
        registerExecutor(new AutoUpdateExecutor());
        registerExecutor(new BeanQueryExecutor());
        registerExecutor(new FormMapExecutor());
        registerExecutor(new FormBeanExecutor());
        registerExecutor(new CallResutlSqlExecutor());
        registerExecutor(new TreesQueryExecutor());
        registerExecutor(new CombosQueryExecutor());

        // 注册自定义执行器
        try {
            // Configured executors are registered after the built-ins, so a configured executor
            // that returns a built-in's name replaces it.
            IQueryExecutor[] exes = Configuration.defaultConfiguration().getExecutors();
            for (IQueryExecutor exe : exes) {
                registerExecutor(exe);
            }
        } catch (Exception ex) {
            // 对于自定义配置文件CONFIG未定义的，也不会影响执行，故不抛异常。
            log.error("初始化自定义查询执行器失败，如果没有使用非系统内置的执行器，则可忽略该错误", ex);
        }
    }

    /**
     * 注册查询执行器到配置中。
     * 
     * @param exe
     */
    public static void registerExecutor(IQueryExecutor exe) {
        // Keyed by the executor's own getName(); a duplicate name replaces the previous entry
        // without any notice.
        executors.put(exe.getName(), exe);
    }

    /**
     * 根据类名的形式注册查询执行器，名称未注册时会将该类实例化并注册。
     * 
     * @param name
     * @param className
     */
    public static void registerExecutorByClass(String name, String className) {
        try {
            // The check uses the given name, but the new instance is stored under its own
            // getName(), so name only decides whether the class gets instantiated at all.
            if (!executors.containsKey(name)) {
                log.info(new StringBuilder("注册数据库中的查询执行器:").append(className).append(".").toString());
                IQueryExecutor exec = ClassUtils.instanceObj(IQueryExecutor.class, className);
                executors.put(exec.getName(), exec);
            }
        } catch (Exception ex) {
            // Failures are only logged: the caller gets no exception and the registry stays
            // unchanged.
            log.error(new StringBuilder("根据类名注册查询执行器:").append(className).append("出错.").toString(), ex);
        }
    }

    /**
     * 根据查询配置中的执行器名称，获取“执行器”实例。
     * 
     * @param name 执行器名称。
     * @return 查询执行器实例。
     * @throws QueryException 未找到执行器异常。
     */
    public static IQueryExecutor getExecutor(String name) throws QueryException {
        // Reads the same map that registration writes, so executors added at runtime are found
        // here too.
        IQueryExecutor e = executors.get(name);
        if (e != null) {
            return e;
        }
        // A missing executor is reported as a configuration-load error.
        throw new QueryException(new StringBuilder("没有找到查询执行器 [").append(name).append("]").toString()).setType(QueryException.TYPE_CONFIG_LOAD);
    }

    /**
     * 根据类名，反射获取实例。
     * 
     * @param className 类名。
     * @return 实例。
     * @throws QueryException 未找到类名异常。
     */
    public static IQueryExecutor getExecutorByClass(String className) throws QueryException {
        try {
            // The _C_ prefix keeps class-based instances apart from name-registered executors in
            // the shared map.
            String _key = new StringBuilder("_C_").append(className).toString();

            IQueryExecutor e;
            // Lookup and insert happen under the map's lock, so concurrent callers create and
            // cache one instance per class name, and later calls reuse it.
            synchronized (executors) {
                e = executors.get(_key);
                if (e == null) {
                    e = ClassUtils.instanceObj(IQueryExecutor.class, className);
                    executors.put(_key, e);
                }
            }

            return e;
        } catch (Exception ex) {
            // Class loading or instantiation failures surface as configuration-load errors.
            throw new QueryException(ex).setType(QueryException.TYPE_CONFIG_LOAD);
        }
    }

    /**
     * 执行查询，使用指定的ResultSetHandler引用返回对象。
     * 
     * @param file 查询配置文件路径。
     * @param queryId 查询对应的ID。
     * @param params 查询使用的参数。
     * @param handler ResultSetHandler引用，用于返回查询对象。
     * @return 处理后的对象。
     * @throws DBException 查询异常。
     */
    public static <T> T executeQuery(String file, String queryId, Map<String, Object> params, ResultSetHandler<T> handler) throws DBException {
        return executeQuery(file, queryId, params, QueryContext.create(), handler);
    }

    /**
     * 执行查询，使用指定的ResultSetHandler引用返回对象。
     * 
     * @param file 查询配置文件路径。
     * @param queryId 查询对应的ID。
     * @param params 查询使用的参数。
     * @param cxt 查询上下文，包含查询运行相关的参数.
     * @param handler ResultSetHandler引用，用于返回查询对象。
     * @return 处理后的对象。
     * @throws DBException 查询异常。
     */
    @SuppressWarnings("unchecked")
    public static <T> T executeQuery(String file, String queryId, Map<String, Object> params, QueryContext cxt, ResultSetHandler<T> handler)
            throws DBException {
        // A null params becomes an empty map before the lookup; the core overload repeats the same
        // substitution.
        cxt.setParams(params == null ? new HashMap<String, Object>() : params);

        // The third argument is 0 here and 1 in executeResQuery, distinguishing the file form from
        // the classpath-resource form.
        Query query = cxt.getConfig().getQuery(file, queryId, 0);
        // Whatever executor the configuration names is overridden with the one registered as
        // resultset, on the Query object returned by getQuery.
        query.setExecutor("resultset");
        // The handler is passed on through the context under this key, not as an argument to the
        // core executeQuery.
        cxt.set("_Sunrise_ResultHandler", handler);

        // The cast is unchecked: the result has whatever type the executor returns.
        return (T) executeQuery(query, params, cxt);
    }

    /**
     * 根据配置路径从classpath中加载配置并执行查询。
     * 
     * @param resouce 配置文件在classpath中的相对路径。[注:必须以"/"为开头]
     * @param queryId 查询对应的ID。
     * @param params 查询使用的参数。
     * @param handler ResultSetHandler引用，用于返回查询对象。
     * @throws DBException 查询异常。
     */
    public static <T> T executeResQuery(String resouce, String queryId, Map<String, Object> params, ResultSetHandler<T> handler) throws DBException {
        return executeResQuery(resouce, queryId, params, QueryContext.create(), handler);
    }

    /**
     * 根据配置路径从classpath中加载配置并执行查询。
     * 
     * @param resouce 配置文件在classpath中的相对路径。[注:必须以"/"为开头]
     * @param queryId 查询对应的ID。
     * @param params 查询使用的参数。
     * @param cxt 查询上下文，包含查询运行相关的参数.
     * @param handler ResultSetHandler引用，用于返回查询对象。
     * @throws DBException 查询异常。
     */
    @SuppressWarnings("unchecked")
    public static <T> T executeResQuery(String resouce, String queryId, Map<String, Object> params, QueryContext cxt, ResultSetHandler<T> handler)
            throws DBException {
        cxt.setParams(params == null ? new HashMap<String, Object>() : params);

        // Same as the file form above, but the query is loaded with lookup mode 1 from the
        // classpath.
        Query query = cxt.getConfig().getQuery(resouce, queryId, 1);
        query.setExecutor("resultset");
        cxt.set("_Sunrise_ResultHandler", handler);

        return (T) executeQuery(query, params, cxt);
    }

    /**
     * 执行查询。
     * 
     * @param query 查询实例。
     * @param params 查询使用的参数。
     * @throws DBException 查询异常。
     */
    public static Object executeQuery(Query query, Map<String, Object> params) throws DBException {
        return executeQuery(query, params, QueryContext.create());
    }

    /**
     * 执行查询。
     * 
     * @param query 查询实例。
     * @param params 查询使用的参数。
     * @param cxt 查询上下文，包含查询运行相关的参数.
     * @throws DBException 查询异常。
     */
    public static Object executeQuery(Query query, Map<String, Object> params, QueryContext cxt) throws DBException {

        // Resets the FreeMarker environment for this context before registering, so a func or
        // condition method left by an earlier query is replaced; condition is bound to this
        // context.
        FreeMarkerUtil.reset(cxt); // 重置freemarker的环境，先移除一样的方法。
        FreeMarkerUtil.registerMethod("func", new QFunctionTemplateMethod());
        FreeMarkerUtil.registerMethod("condition", new QAutoConditionTemplateMethod(cxt));

        if (params == null) {
            params = new HashMap<String, Object>();
        }

        // Query and params must be in the context before any processor, parameter processing or
        // template rendering below reads them.
        cxt.setQuery(query);
        cxt.setParams(params);

        QueryConfig config = cxt.getConfig();
        IQueryExecutor exe = null;

        // The optional trans parameter decides whether the whole run is one transaction; a
        // FreeMarker value is rendered against the params first. Example: a value that renders to
        // " TRUE " is trimmed and matches case-insensitively, so a transaction starts; any other
        // text, or no parameter at all, leaves trans false.
        ParamInfo transParam = query.getParam("trans");
        boolean trans = false;
        if (transParam != null) {
            try {
                trans = "true".equalsIgnoreCase(StringUtil.trim(transParam.isFreemarker() ? FreeMarkerUtil.process(transParam.getValue(), cxt.getParams()) : transParam.getValue()));
            } catch (Exception ex) {
                // A rendering failure is raised before any transaction has begun, so there is
                // nothing to roll back.
                throw new QueryException(ex).setType(QueryException.TYPE_PROCESSOR_EXE);
            }
        }
        if (trans) {
            DBManager.beginTransaction();
        }

        try {
            // 执行前置处理器，一旦遇到[break=true]就停止整个查询。
            ProcessResult pResult = ProcessorHelper.before(cxt);
            // Stops only when all three conditions hold: a result object exists, its result code
            // is non-zero and it asks to break. A non-zero result without break lets the query
            // continue.
            if (pResult != null && pResult.getResult() != 0 && pResult.isBreak()) {
                if (pResult.getException() == null) {
                    throw new QueryException(pResult.getMessage());
                } else if (pResult.getException() instanceof QueryException) {
                    throw ((QueryException) pResult.getException()).setType(QueryException.TYPE_PROCESSOR_EXE);
                } else {
                    throw new QueryException(pResult.getException()).setType(QueryException.TYPE_PROCESSOR_EXE);
                }
            }

            // Runs after the before-processors, so a processor that breaks also prevents parameter
            // processing and executor lookup.
            cxt.getConfig().processQueryParams(query, cxt);

            // Executors are chosen in this order: a String _executor in params, else a String
            // _exetype, then the query's executor name, then its executor class. Example: params
            // containing _exetype="update" run the executor registered under that name, whatever
            // the query configures.
            Object executor = params.get("_executor");
            if (executor == null) {
                executor = params.get("_exetype");
            }
            // A non-String _executor is ignored, and _exetype is not consulted in that case.
            if (executor != null && executor instanceof String) {
                exe = getExecutor((String) executor);
            } else if (!StringUtil.isNull(query.getExecutor())) {
                exe = getExecutor(query.getExecutor());
            } else if (!StringUtil.isNull(query.getExecutor_class())) {
                exe = getExecutorByClass(query.getExecutor_class());
            }

            Object result = null;
            // 执行SQL
            if (exe == null) {
                // With no executor the result stays null, yet the after-processors still run and
                // any transaction is still committed.
                log.debug(new StringBuilder("查询配置 [").append(query.getCode()).append("] 没有指定执行器，不进行处理").toString());
            } else {
                // SQL is generated only once an executor is known, from the query and the
                // now-processed context.
                SqlInfo sql = config.getSqlInfo(query, cxt);
                result = exe.execute(sql, cxt);
            }

            // 执行后置处理器，一旦遇到[break=true]就停止整个查询。
            pResult = ProcessorHelper.after(cxt);
            // Uses the same break rule as the before-processors.
            if (pResult != null && pResult.getResult() != 0 && pResult.isBreak()) {
                if (pResult.getException() == null) {
                    throw new QueryException(pResult.getMessage()).setType(QueryException.TYPE_PROCESSOR_EXE);
                } else if (pResult.getException() instanceof QueryException) {
                    throw ((QueryException) pResult.getException()).setType(QueryException.TYPE_PROCESSOR_EXE);
                } else {
                    throw new QueryException(pResult.getException()).setType(QueryException.TYPE_PROCESSOR_EXE);
                }
            }

            // The commit happens only after the after-processors pass, so a breaking
            // after-processor rolls back the executor's work.
            if (trans) {
                DBManager.commitTransaction();
            }

            return result;
        } catch (QueryException qe) {
            if (trans) {
                DBManager.rollBackTransaction();
            }
            // Rolls back, then attaches this query to a QueryException that does not yet carry
            // one; the exception keeps the type it was given.
            throw qe.getQuery() == null ? qe.setQuery(query) : qe;
        } catch (Exception ex) {
            if (trans) {
                DBManager.rollBackTransaction();
            }
            // Any other failure, including a DBException that is not a QueryException, is wrapped
            // with type -1, which QueryException.toString shows as unknown.
            throw new QueryException(ex).setType(-1);
        }
    }

    /**
     * 执行查询。
     * 
     * @param file 查询配置文件路径。
     * @param queryId 查询对应的ID。
     * @param params 查询使用的参数。
     * @throws DBException 查询异常。
     */
    public static Object executeQuery(String file, String queryId, Map<String, Object> params) throws DBException {
        // Uses a fresh context from QueryContext.create().
        return executeQuery(file, queryId, params, QueryContext.create());
    }

    /**
     * 执行查询。
     * 
     * @param file 查询配置文件路径。
     * @param queryId 查询对应的ID。
     * @param params 查询使用的参数。
     * @param cxt 查询上下文，包含查询运行相关的参数.
     * @throws DBException 查询异常。
     */
    public static Object executeQuery(String file, String queryId, Map<String, Object> params, QueryContext cxt) throws DBException {
        cxt.setParams(params == null ? new HashMap<String, Object>() : params);
        // Lookup mode 0 loads from a configuration file path; params may still be null here, and
        // the core overload replaces it.
        return executeQuery(cxt.getConfig().getQuery(file, queryId, 0), params, cxt);
    }

    /**
     * 根据配置路径从classpath中加载配置并执行查询。
     * 
     * @param resouce 配置文件在classpath中的相对路径。[注:必须以"/"为开头]
     * @param queryId 查询对应的ID。
     * @param params 查询使用的参数。
     */
    public static Object executeResQuery(String resouce, String queryId, Map<String, Object> params) throws DBException {
        return executeResQuery(resouce, queryId, params, QueryContext.create());
    }

    /**
     * 根据配置路径从classpath中加载配置并执行查询。
     * 
     * @param resouce 配置文件在classpath中的相对路径。[注:必须以"/"为开头]
     * @param queryId 查询对应的ID。
     * @param params 查询使用的参数。
     * @param cxt 查询上下文，包含查询运行相关的参数.
     */
    public static Object executeResQuery(String resouce, String queryId, Map<String, Object> params, QueryContext cxt) throws DBException {
        cxt.setParams(params == null ? new HashMap<String, Object>() : params);
        // Lookup mode 1 loads from the classpath resource.
        return executeQuery(cxt.getConfig().getQuery(resouce, queryId, 1), params, cxt);
    }

    public static void main(String[] args) throws Exception {
        try {
            // Runs a sample query with no params and logs any failure.
            executeQuery("test.xml", "HELLO", null);
        } catch (Exception ex) {
            log.error("ERROR", ex);
        }
    }
}
