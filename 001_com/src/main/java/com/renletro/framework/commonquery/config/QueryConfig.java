/*
 * Turns XML query definitions into Query objects, and turns a query's statement into SQL text plus
 * an ordered parameter array. getQuery reads a file path or classpath resource and lets the SAX
 * ConfigHandler pick out the query whose id matches. It then merges in a parent query named by the
 * extends attribute. getSqlInfo renders the statement with FreeMarker, then rewrites every
 * bracketed variable or function expression through FunctionHelper, collecting the bound values as
 * it goes. With LOAD_MODE at 1, each getQuery call parses its source again.
 */
package com.renletro.framework.commonquery.config;

import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.PropertyUtil;
import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.foundation.utils.ToString;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.func.EvalResult;
import com.renletro.framework.commonquery.func.FunctionHelper;
import com.renletro.framework.commonquery.func.FunctionParam;
import com.renletro.framework.core.Constants;
import com.renletro.framework.core.LoginUser;
import com.renletro.framework.freemarker.FreeMarkerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 数据查询配置相关操作类
 */
public class QueryConfig {

	private Log log = LogFactory.getLog(getClass());

	/**
	 * 查询将从服务器中的资源文件系统中载入，文件路径为classpath路径
	 */
	public static final int CONFIG_RESOURCE = 1;

	/**
	 * 查询将从文件系统中载入，文件路径为指定的物理路径
	 */
	public static final int CONFIG_FILE = 0;

	/**
	 * 默认载入方式，1：每次只载入指定的查询，不使用缓存；其他：载入配置文件中所有查询并缓存
	 */
	private int LOAD_MODE = 1;

	/**
	 * Maps a file name, exactly as passed to getQuery, to the queries read from it, keyed by id.
	 * In the caching mode getQuery must register the inner map before parsing, because
	 * ConfigHandler fills it through QUERY_CACHE.get(file).
	 */
	private Map<String, Map<String, Query>> QUERY_CACHE = new StringHashMap<Map<String, Query>>(true);

	private Map<String, ResultSetHandler> resultHandlerMap = new StringHashMap<ResultSetHandler>(true);

	// 数据查询配置文件根目录
	private String configRoot = null;
	// SAX解析类厂，初始化一次应该就可以了
	private SAXParserFactory saxFactory = null;

	/**
	 * 变量名称组成验证正则, 支持字母、数字、下划线"_"和非单字节字符(如中文等)
	 */
	private String varNameReg = "(\\w|[^\\x00-\\xff])";

	/**
	 * 参数名称验证正则，变量点取 <br>
	 * 例如支持参数 abc.name
	 */
	private String paramNameReg = varNameReg + "+(\\.|" + varNameReg + ")*";

	/**
	 * 参数类型正则, 参数名称至少一个空格隔开的字符串 允许为空
	 */
	private String paramTypeReg = "(\\s*\\w*)?";

	/**
	 * 参数定义正则
	 */
	private String paramReg = "(['|\"]{0,1})" + paramNameReg + "(['|\"]{0,1})" + paramTypeReg;

	/**
	 * 参数带函数定义的正则
	 */
	private String funcReg = "\\[\\w+\\(\\s*(" + paramReg + "(\\s*,\\s*" + paramReg + ")*){0,1}\\s*\\)\\]";

	/**
	 * 直接参数引用的正则
	 */
	private String varReg = "\\[" + paramReg + "\\]";

	/**
	 * A scan of the SQL stops at either a function call such as [in(ids varchar,'x')] or a plain
	 * reference such as [user.name]; the function form is the first alternative.
	 */
	private String funcVarReg = funcReg + "|" + varReg;

	/**
	 * Delimiters that break a matched expression into its function name and arguments; the
	 * patterns above admit no brackets, parentheses or commas inside a name, so splitting on them
	 * cannot cut an argument apart.
	 */
	private String funcSplitReg = "\\[|\\(|,|\\)|\\]";

	private Pattern pattern = Pattern.compile(funcVarReg);
	private Pattern funcPattern = Pattern.compile(funcReg);
	private Pattern varPattern = Pattern.compile(varReg);

	/**
	 * Filled lazily by defaultConfig or directly by initDefault; stays null while construction
	 * fails.
	 */
	private static QueryConfig DEFAULT_CONFIG = null;

	/**
	 * Builds the SAX factory once, and every loadQuery call asks it for a new parser. setFeature
	 * throws when the platform parser lacks a feature, which makes construction fail.
	 */
	private QueryConfig(String configPath) throws Exception {
		this.configRoot = configPath;
		saxFactory = SAXParserFactory.newInstance();
		// 禁止解析外部实体
		saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	}

	/**
	 * Each instance keeps its own root directory and factory, apart from the default instance.
	 */
	public static QueryConfig createConfig(String configPath) throws Exception {
		QueryConfig cfg = new QueryConfig(configPath);
		return cfg;
	}

	/**
	 * Builds the default instance on first use with root <web root>/WEB-INF/querys. If that fails,
	 * null is returned and the next call tries again.
	 */
	public static QueryConfig defaultConfig() {
		if (DEFAULT_CONFIG == null) {
			initDefault(Constants.getWebRoot() + "/WEB-INF/querys");
		}
		return DEFAULT_CONFIG;
	}

	/**
	 * Any exception from construction is swallowed, so DEFAULT_CONFIG keeps whatever value it had
	 * before.
	 */
	public static void initDefault(String dir) {
		try {
			DEFAULT_CONFIG = createConfig(dir);
		} catch (Exception e) {

		}
	}

	/**
	 * 根据指定的路径及查询代号获取查询对象。type为CONFIG_FILE时，路径为文件路径，文件不存在时相对配置根目录查找；
	 * type为CONFIG_RESOURCE时，路径为classpath中的资源路径
	 * 
	 * @param file
	 * @param queryId
	 * @param type
	 * @return
	 * @throws Exception
	 */
	public Query getQuery(String file, String queryId, int type) throws Exception {
		/* 逐个载入查询时，不考虑缓存 */
		Query qry = null;
		// In this mode every call parses the source again and keeps only the requested query from
		// it.
		if (LOAD_MODE == 1) {
			if (type == CONFIG_FILE) {
				qry = this.loadQuery(file, queryId);
			} else {
				// Class.getResourceAsStream treats a path starting with / as classpath-absolute
				// and any other path as relative to this class's package; the system class loader
				// is tried next. A stream that is still null makes the SAX parser throw
				// IllegalArgumentException inside loadQuery.
				InputStream in = QueryConfig.class.getResourceAsStream(file);
				if (in == null) {
					in = ClassLoader.getSystemClassLoader().getResourceAsStream(file);
				}
				qry = this.loadQuery(file, in, queryId);
			}
		}

		else {
			// Caching branch: the first request for a file creates and registers its map and
			// parses the file to fill it; the query is then looked up by id, whether or not it was
			// just parsed.
			Map<String, Query> qryMap = this.QUERY_CACHE.get(file);
			if (qryMap == null) {
				qryMap = new StringHashMap<Query>(true);
				this.QUERY_CACHE.put(file, qryMap);

				if (type == CONFIG_FILE) {
					qry = this.loadQuery(file, queryId);
				} else {
					InputStream in = QueryConfig.class.getResourceAsStream(file);
					if (in == null) {
						in = ClassLoader.getSystemClassLoader().getResourceAsStream(file);
					}
					qry = this.loadQuery(file, in, queryId);
				}
			}

			qry = qryMap.get(queryId);
			if (qry == null) {
				throw new Exception("配置文件 [" + file + "] 中不存在id为 [" + queryId + "] 的查询");
			}
		}

		// Records how the query was located; Query defaults to CONFIG_RESOURCE until this is set.
		qry.setConfigType(type);

		// 继承处理
		String extendsQuery = qry.getExtendQuery();
		if (!StringUtil.isNull(extendsQuery)) {
			try {
				// extends holds either id, for a parent in the same source, or path;id. Example:
				// file /q/order.xml with base.xml;Q_BASE loads Q_BASE from /q/base.xml, while
				// /common/base.xml;Q_BASE is used as given. A value made only of semicolons splits
				// into an empty array and is ignored.
				String[] extInfo = extendsQuery.trim().split(";");
				if (extInfo.length < 1) {
					log.debug("不正确的继承写法 [" + extendsQuery + "]，忽略处理");
				} else {
					if (extInfo.length < 2) {
						queryId = extInfo[0].trim();
					} else {
						if (extInfo[0].startsWith("/")) {
							file = extInfo[0].trim();
						} else {
							int tmpIdx = file.lastIndexOf("/");
							if (tmpIdx >= 0) {
								file = file.substring(0, tmpIdx + 1) + extInfo[0].trim();
							} else {
								file = extInfo[0].trim();
							}
						}
						queryId = extInfo[1].trim();
					}

					// The parent is read with loadQuery rather than getQuery, so its own extends
					// attribute is not followed and only one level is merged.
					Query parentQry = null;
					if (type == CONFIG_FILE) {
						parentQry = this.loadQuery(file, queryId);
					} else {
						InputStream in = QueryConfig.class.getResourceAsStream(file);
						if (in == null) {
							in = ClassLoader.getSystemClassLoader().getResourceAsStream(file);
						}
						parentQry = this.loadQuery(file, in, queryId);
					}

					if (parentQry != null) {
						// Policy 1 prepends the parent statement, adds the parent processors and
						// parent-only params, and keeps the child's value for a param both define.
						qry.extend(parentQry, 1);
					} else {
						log.debug("未能装载父查询 [" + extendsQuery + "]");
					}
				}
			} catch (Exception ex) {
				// Logged and rethrown, so a parent that cannot be loaded makes the whole call
				// fail.
				log.debug("查询 [" + qry.getCode() + "] 无法继承 [" + extendsQuery + "]，原因：" + ex.getMessage());
				throw ex;
			}
		}
		return qry;
	}

	/**
	 * 预处理SQL，设置参数
	 * 
	 * @param qry
	 * @param cxt
	 * @return
	 * @throws Exception
	 */
	public SqlInfo getSqlInfo(Query qry, QueryContext cxt) throws Exception {
		return getSqlInfo(qry.getStmt(), cxt);
	}

	/**
	 * 预处理SQL，设置参数
	 * 
	 * @param sql
	 * @param cxt
	 * @return
	 * @throws Exception
	 */
	public SqlInfo getSqlInfo(String sql, QueryContext cxt) throws Exception {
		// FreeMarker runs first, so template directives can add or drop bracket expressions; the
		// bracket scan sees only the rendered text.
		Map<String, Object> root = cxt.getParams();
		String newSql = FreeMarkerUtil.process(sql, root);
		SqlInfo info = processSqlInfo(newSql, root, cxt);
		return info;
	}

	/**
	 * 处理SQL中含有的查询处理变量
	 * 
	 * @param sql
	 * @param params
	 * @param cxt
	 * @return
	 * @throws Exception
	 */
	public SqlInfo processSqlInfo(String sql, Map<String, Object> params, QueryContext cxt) throws Exception {
		SqlInfo info = new SqlInfo();
		StringBuffer sb = new StringBuffer();
		Matcher matcher = pattern.matcher(sql);

		List<FunctionParam> funcParams = new ArrayList<FunctionParam>();
		List<Object> allParam = new ArrayList<Object>();
		int lastEndIndex = 0;
		// Text between matches is copied verbatim, and each match is replaced by the SQL from
		// FunctionHelper. Values go into allParam in match order, so the parameter array follows
		// the left-to-right order of the expressions.
		while (matcher.find()) {
			int start = matcher.start();
			sb.append(sql, lastEndIndex, start);
			lastEndIndex = matcher.end();
			// funcParams is reused for every match, so it is cleared before each one.
			funcParams.clear();

			String group = matcher.group();
			// 自定义函数内容变量处理
			if (Pattern.matches(funcReg, group)) {
				// Example: [in(ids varchar,'x')] splits into "", "in", "ids varchar" and "'x'",
				// with trailing empty pieces dropped. The first non-empty piece is the function
				// name; each later piece is a name plus an optional type after a space.
				String[] tmp = group.split(funcSplitReg);
				String funcName = null;
				for (int i = 0; i < tmp.length; i++) {
					if (!StringUtil.isNull(tmp[i])) {
						if (funcName == null) {
							funcName = tmp[i].trim();
						} else {
							String[] p = tmp[i].trim().split(" ");
							FunctionParam fp = new FunctionParam();
							String pn = p[0].trim();
							/* 以引号开始的参数当作字符串参数 */
							if (pn.indexOf('"') == 0 || pn.indexOf('\'') == 0) {
								// Example: 'x' gives x as both name and value; an argument with no
								// closing quote only loses the opening one.
								if (pn.length() > 1 && (pn.lastIndexOf('"') == pn.length() - 1
										|| pn.lastIndexOf('\'') == pn.length() - 1)) {
									pn = pn.substring(1, pn.length() - 1);
								} else {
									/* 没有结束的引号 */
									pn = pn.substring(1);
								}
								fp.setName(pn);
								fp.setValue(pn);
							} else {
								fp.setName(pn);
								fp.setValue(this.getParamValue(fp.getName(), params));
							}
							if (p.length > 1) {
								fp.setType(p[1].trim());
							}
							funcParams.add(fp);
						}
					}
				}

				EvalResult r = FunctionHelper.eval(funcName, cxt, funcParams.toArray(new FunctionParam[funcParams
						.size()]));
				sb.append(r.getEvalSql());
				if (r.getEvalParam() != null && r.getEvalParam().length > 0) {
					allParam.addAll(Arrays.asList(r.getEvalParam()));
				}
			}
			// 变量Bean处理，此处使用了函数处理器处理，使代码重用，key为null
			else if (Pattern.matches(varReg, group)) {
				// Only the first non-empty piece matters here: [user.name varchar] yields name
				// user.name with type varchar, looked up the same way as a function argument.
				String[] tmp = group.split(funcSplitReg);
				String varName = null;
				for (int i = 0; i < tmp.length; i++) {
					if (!StringUtil.isNull(tmp[i])) {
						if (varName == null) {
							varName = tmp[i].trim();
							break;
						}
					}
				}

				String[] p = varName.split(" ");
				FunctionParam fp = new FunctionParam();
				fp.setName(p[0].trim());
				fp.setValue(this.getParamValue(fp.getName(), params));

				if (p.length > 1) {
					fp.setType(p[1].trim());
				}

				EvalResult r = FunctionHelper.eval(null, cxt, fp);
				sb.append(r.getEvalSql());
				if (r.getEvalParam() != null && r.getEvalParam().length > 0) {
					allParam.addAll(Arrays.asList(r.getEvalParam()));
				}
			}
			// 其他错误表达式
			else {
				throw new Exception("不正确的表达式 [" + group + "]");
			}
		}

		// Appends the tail after the last match; SQL with no expressions passes through unchanged
		// with an empty parameter array.
		sb.append(sql, lastEndIndex, sql.length());
		info.setSql(sb.toString());
		info.setParams(allParam.toArray());
		return info;
	}

	/**
	 * 计算查询配置中的参数值，放入执行上下文中
	 * 
	 * @param query
	 * @param cxt
	 */
	public void processQueryParams(Query query, QueryContext cxt) throws Exception {
		Map<String, ParamInfo> qryParam = query.getParamMap();
		// A null context leaves the query params unprocessed.
		if (qryParam == null || cxt == null) {
			return;
		}

		// Every configured param is rendered against the context's params unless its freemarker
		// attribute was "false", then stored in the context with addQueryParam.
		Iterator<String> keys = qryParam.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			ParamInfo pi = qryParam.get(key);
			String value = pi.isFreemarker() ? FreeMarkerUtil.process(pi.getValue(), cxt.getParams()) : pi.getValue();
			cxt.addQueryParam(key, value);
		}
	}

	/**
	 * 根据指定的文件路径装载配置文件，文件不存在时相对配置根目录查找
	 * 
	 * @param file
	 * @return
	 * @throws Exception
	 */
	private Query loadQuery(String file, String queryId) throws Exception {
		// Tries the path as given first, then relative to configRoot: a/b.xml under root
		// /web/WEB-INF/querys becomes /web/WEB-INF/querys/a/b.xml. The caller's string, not the
		// resolved path, is passed on as the name, so Query.getFile and cache keys match what
		// getQuery received.
		File f = new File(file);
		if (!(f.exists() && f.isFile())) {
			f = new File(configRoot, file);
		}

		if (f.exists() && f.isFile()) {
			return this.loadQuery(file, new FileInputStream(f), queryId);
		}

		throw new Exception("配置文件 [" + file + "] 或者 [" + f.getAbsolutePath() + "] 都不存在，无法装载查询 [" + queryId + "]");
	}

	/**
	 * 加载查询配置文件
	 * 
	 * @param name
	 * @param in
	 * @return
	 * @throws Exception
	 */
	public Query loadQuery(String name, InputStream in, String queryId) throws Exception {
		// A new handler and parser per call keep parse state apart; the stream is closed in
		// finally even when parsing fails.
		ConfigHandler handler = new ConfigHandler(name, queryId);
		SAXParser parser = saxFactory.newSAXParser();
		try {
			parser.parse(in, handler);
		} finally {
			if (in != null) {
				in.close();
			}
		}

		// A null query here means no query element with a matching id was read.
		Query qry = handler.getQuery();
		if (qry == null) {
			throw new Exception("配置文件 [" + name + "] 中不存在id为 [" + queryId + "] 的查询");
		}

		return qry;
	}

	/**
	 * 通过查询文本装载查询配置文件
	 * 
	 * @param name
	 * @param queryXml
	 * @param queryId
	 * @return
	 * @throws Exception
	 */
	public Query loadQuery(String name, String queryXml, String queryId) throws Exception {
		// Used by Query.parse. In load mode 1 the handler keeps only a query whose id equals
		// queryId, ignoring case.
		ConfigHandler handler = new ConfigHandler(name, queryId);
		SAXParser parser = saxFactory.newSAXParser();
		parser.parse(new InputSource(new StringReader(queryXml)), handler);

		Query qry = handler.getQuery();
		if (qry == null) {
			throw new Exception("传入的查询配置格式不正确");
		}

		return qry;
	}

	/**
	 * 查询配置文件处理类
	 */
	private class ConfigHandler extends DefaultHandler {
		private String file = null;
		private String queryId = null;

		/**
		 * In load mode 1 this is set only for the first query element whose id matches queryId, so
		 * a later duplicate id is ignored.
		 */
		private Query currentQry = null;
		private ProcessorInfo processorInfo = null;
		/**
		 * Set when a new query element starts after the wanted one, so the later stmt, param and
		 * processor content is dropped.
		 */
		private boolean end = false;
		/**
		 * Text gathered since the last consumed element. SAX may split one element's text over
		 * several characters calls, so the pieces are appended.
		 */
		private String tmpContent = "";
		private ParamInfo currentParam = null;
		/**
		 * True right after a query start tag, so the first text seen there replaces leftover
		 * content instead of being appended to it.
		 */
		private boolean isNewQuery = true;

		private ConfigHandler(String file, String queryId) {
			this.file = file;
			this.queryId = queryId;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if ("query".equalsIgnoreCase(qName)) {
				isNewQuery = true;
				if (currentQry != null) {
					// In load mode 1 a second query start means the wanted query is complete;
					// otherwise the finished query is stored in the file's cache map.
					if (LOAD_MODE == QueryConfig.CONFIG_RESOURCE) {
						end = true;
						return;
					}

					QUERY_CACHE.get(file).put(currentQry.getCode(), currentQry);
				}

				// A query without an id is skipped, and currentQry stays as it was.
				String id = attributes.getValue("id");
				if (StringUtil.isNull(id)) {
					return;
				}

				// Ids are compared ignoring case.
				if (LOAD_MODE == QueryConfig.CONFIG_RESOURCE && !id.equalsIgnoreCase(queryId)) {
					return;
				}

				String exe = attributes.getValue("exe");
				String type = attributes.getValue("type");
				String exeClass = attributes.getValue("exe_class");

				String result = attributes.getValue("result");

				currentQry = new Query();
				currentQry.setFile(file);
				currentQry.setCode(id);
				// exe wins; type is the fallback when StringUtil.isNull reports exe as empty.
				currentQry.setExecutor(StringUtil.isNull(exe) ? type : exe);
				currentQry.setExecutor_class(exeClass);
				currentQry.setResult(result);
				currentQry.setExtendQuery(attributes.getValue("extends"));
			}

			else if ("stmt".equalsIgnoreCase(qName)) {
			}

			else if ("param".equalsIgnoreCase(qName)) {
				currentParam = new ParamInfo();
				currentParam.setName(attributes.getValue("name"));
				// Params are rendered with FreeMarker unless freemarker="false" in any letter
				// case.
				currentParam.setFreemarker(!"false".equalsIgnoreCase(attributes.getValue("freemarker")));
			}

			else if ("processor".equalsIgnoreCase(qName)) {
				// Params read before the matching end tag go to this processor instead of to the
				// query.
				processorInfo = new ProcessorInfo();
				processorInfo.setName(attributes.getValue("name"));
				processorInfo.setType(attributes.getValue("type"));
				processorInfo.setSeq(attributes.getValue("seq"));
				processorInfo.setTrans(attributes.getValue("trans"));
				processorInfo.setBreakOnError(attributes.getValue("break"));
				processorInfo.setClassName(attributes.getValue("class"));
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			String str = new String(ch, start, length);
			if (str != null) {
				tmpContent = isNewQuery ? str : (tmpContent + str);
			}
			isNewQuery = false;
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Each end tag trims the gathered text, which strips the whitespace that sits between
			// elements.
			tmpContent = tmpContent == null ? "" : tmpContent.trim();
			if ("query-config".equalsIgnoreCase(qName)) {
				// Stores the file's last query, which no following query start tag would store.
				if (currentQry != null && LOAD_MODE != QueryConfig.CONFIG_RESOURCE) {
					QUERY_CACHE.get(file).put(currentQry.getCode(), currentQry);
				}
			}

			else if ("stmt".equalsIgnoreCase(qName)) {
				// Statement text outside the wanted query is discarded.
				if (currentQry == null || end) {
					tmpContent = "";
					return;
				}

				currentQry.setStmt(tmpContent);
				tmpContent = "";
			}

			else if ("param".equalsIgnoreCase(qName)) {
				if (currentParam == null) {
					return;
				}

				currentParam.setValue(tmpContent);
				// Inside a processor the param becomes a name/value pair of that processor;
				// otherwise the whole ParamInfo, with its freemarker flag, is added to the query.
				if (this.processorInfo != null) {
					if (currentQry == null || end) {
						return;
					}
					this.processorInfo.addParam(currentParam.getName(), currentParam.getValue());
				} else {
					if (currentQry == null || end) {
						return;
					}
					currentQry.addParam(currentParam);
				}
				tmpContent = "";
				currentParam = null;
			}

			else if ("processor".equalsIgnoreCase(qName)) {
				// processorInfo is cleared in every case, so later params attach to the query
				// again.
				if (currentQry != null && !end) {
					currentQry.addProcessor(this.processorInfo);
				}
				processorInfo = null;
			}
		}

		public Query getQuery() {
			return currentQry;
		}
	}

	/**
	 * 获取参数值，允许按照JAVA Bean格式使用参数点取
	 */
	public Object getParamValue(String nameExp, Map<String, Object> params) throws Exception {
		// An exact key wins over bean navigation, so a key literally named user.name is used as it
		// stands.
		if (params.containsKey(nameExp)) {
			return params.get(nameExp);
		}

		// 尝试按JAVA bean访问形式取值
		int idx = nameExp.indexOf(".");
		if (idx == -1) {
			return params.get(nameExp);
		}

		// The part before the first dot names the bean, and the rest is the property path:
		// user.name.first reads property name.first of params.get("user").
		return PropertyUtil.getProperty(params.get(nameExp.substring(0, idx)), nameExp.substring(idx + 1));
	}

	/**
	 * Manual run: loads a classpath query through the default config and prints the SQL and bound
	 * values. It calls processSqlInfo directly, so the FreeMarker step of getSqlInfo is skipped.
	 */
	public static void main(String[] args) throws Exception {
		QueryConfig config = QueryConfig.defaultConfig();
		System.out.println(config.funcReg);

		Query q = config.getQuery("/com/renletro/framework/commonquery/Q_UPLOAD.xml", "Q_TEST", CONFIG_RESOURCE);

		Map params = new HashMap();
		LoginUser u = new LoginUser();
		u.setName("test");
		params.put("user", u);

		Map root = new HashMap();
		root.put("strs", new int[] { 1, 2, 3 });
		params.put("root", root);

		SqlInfo si = config.processSqlInfo(q.getStmt(), params, QueryContext.create());
		System.out.println(si.getSql());
		System.out.println(ToString.array(si.getParams()));
	}
}
