/*
 * Runs a JavaScript snippet or script file as a query pre/post step. The context parameters are
 * copied into the engine bindings along with __cxt, __query and a ScriptResult bound as __result.
 * After evaluation, a block request from the script becomes an exception, and the script's value
 * can be stored back under the var name. An inline script takes precedence over a file.
 */
package com.renletro.framework.commonquery.proc;

import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.ProcessorInfo;
import com.renletro.service.security.entity.SysPUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * javascript 脚本预/后处理器
 */
public class ScriptProcessor implements IQueryProcessor {

	/**
	 * Shared by every instance; when it is set, file names are resolved under this directory,
	 * otherwise they are used as given.
	 */
	private static String scriptRootDir = null; 

	private ScriptEngineManager engineManager = new ScriptEngineManager();

	private Log log = LogFactory.getLog(getClass());

	/**
	 * (非 Javadoc)
	 * 
	 * @see com.renletro.framework.commonquery.proc.IQueryProcessor#getName()
	 */
	@Override
	public String getName() {
		return "script";
	}

	/**
	 * (非 Javadoc)
	 * 
	 * @see com.renletro.framework.commonquery.proc.IQueryProcessor#process(com.
	 *      sunrise.framework.commonquery.QueryContext,
	 *      com.renletro.framework.commonquery.config.ProcessorInfo)
	 */
	@Override
	public void process(QueryContext cxt, ProcessorInfo info) throws Exception {

		String varName = info.getParam("var");// 返回的变量名
		String script = info.getParam("script");
		String file = info.getParam("file");
		String encoding = info.getParam("encoding", "UTF-8");

		Object evalResult = null;

		// The engine is looked up by name on each call.
		ScriptEngine engine = engineManager.getEngineByName("JavaScript");
		Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);

		ScriptResult result = new ScriptResult(cxt);

		// Parameters are copied into engine scope, so assigning a new value to one of these names
		// in the script changes only the binding; __result.set writes through to the context
		// instead.
		bindings.putAll(cxt.getParams());
		bindings.put("__cxt", cxt);
		bindings.put("__query", cxt.getQuery());
		bindings.put("__result", result);

		if (!StringUtil.isNull(script)) {
			try {
				// Evaluation errors are logged and rethrown wrapped with the original as the
				// cause, so the caller sees a single message.
				evalResult = engine.eval(script);
			} catch (Exception ex) {
				log.error("执行脚本发生错误", ex);
				throw new Exception("运行脚本失败", ex);
			}
		} else if (!StringUtil.isNull(file)) {
			File f = null;
			if (StringUtil.isNull(scriptRootDir)) {
				log.warn("没有设置脚本文件根目录");
				f = new File(file);
			} else {
				f = new File(scriptRootDir,file);
			}			
			// A missing path or a directory fails before any stream is opened.
			if (!f.exists() || f.isDirectory()) {
				throw new Exception(new StringBuilder("文件不存在 [").append(file).append("]").toString());
			}
			FileInputStream in = null;
			try {
				in = new FileInputStream(f);
				// The file is decoded with the encoding parameter, which is "UTF-8" when absent.
				evalResult = engine.eval(new InputStreamReader(in, encoding));
			} catch (Exception ex) {
				log.error("执行脚本发生错误", ex);
				throw new Exception("运行脚本失败", ex);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
		} else {
			throw new Exception("必需指定脚本(script)或者脚本文件(file)");
		}

		// The block flag is checked only after the script finishes. A script that calls
		// __result.block("...") therefore still runs to its end before the step fails with that
		// message.
		if (result.block) {
			throw new Exception(result.message);
		}

		if (!StringUtil.isNull(varName)) {
			// A null script value leaves any existing parameter of that name untouched. Example:
			// with var "total" and a script ending in 3+4, the parameter total is set to the
			// result of 3+4.
			if (evalResult != null) {
				cxt.getParams().put(varName, evalResult);
			}
		}
	}

	/**
	 * 设置脚本文件根目录
	 * @param dir
	 */
	public static void setScriptRootDir(String dir) {
		scriptRootDir = dir;
	}
	
	
	/**
	 * Exposed to scripts as __result. set and get write and read context parameters directly,
	 * block marks the step to fail with a message, and message only records text without failing.
	 */
	public class ScriptResult {

		private boolean block = false;
		private String message;
		private QueryContext context;

		ScriptResult(QueryContext cxt) {
			this.context = cxt;
		}

		public void set(String name, Object param) {
			context.setParam(name, param);
		}

		public Object get(String name) {
			return context.getParam(name);
		}

		/**
		 * This is the only method that sets the flag, and nothing here clears it; each process
		 * call creates a new ScriptResult.
		 */
		public void block(String message) {
			block = true;
			this.message = message;
		}
		
		public void message(String message) {
			this.message = message;
		}
	}

	public static void main(String[] args) throws Exception {
		long st = System.currentTimeMillis();
		ScriptEngine se = new ScriptEngineManager().getEngineByName("js");
		System.out.println(System.currentTimeMillis() - st);
		st = System.currentTimeMillis();

		ScriptContext sc = se.getContext();
		int a[] = { 1, 2 };

		sc.setAttribute("a", a, ScriptContext.ENGINE_SCOPE);

		SysPUser user = new SysPUser();
		user.setAccount("admin");
		sc.setAttribute("user", user, ScriptContext.ENGINE_SCOPE);

		sc.setAttribute("root", ParamHelper.create(new String[] { "a", "b", "c" }, new Object[] { 1, 2, 3 }), ScriptContext.ENGINE_SCOPE);
		sc.setAttribute("out", new PrintWriter(System.out), ScriptContext.ENGINE_SCOPE);

		st = System.currentTimeMillis();
		System.out.println(System.currentTimeMillis() - st);

		se.put("a", "java.lang.System.exit(0);");
		Object result = se.eval("importPackage(java.lang);System.currentTimeMillis();");
		System.out.println(result);
		System.out.println(System.currentTimeMillis() - st);
		System.out.println("======");

	}
}
