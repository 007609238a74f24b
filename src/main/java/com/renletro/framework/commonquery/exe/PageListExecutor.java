/*
 * Runs a configured list query and picks the handler that turns the result set into output: an
 * EasyUI grid, an Excel or CSV export, a FreeMarker page, a caller-supplied handler, or the
 * default JSON page. execute first binds the context and page info, putting the context in a
 * thread-local so the shared static handlers can read it during the same call. It then resolves
 * the result type and paging mode, keeps only the first SQL statement, and collects column format
 * definitions. Handlers call initColumnFormats, which must run before convert formats numeric or
 * date cells, because the formats live in the context under "fmt_" keys.
 */
package com.renletro.framework.commonquery.exe;

import com.renletro.foundation.dbutil.ClobUtil;
import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.PageHelper;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.ParamStringUtil;
import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.IQueryExecutor;
import com.renletro.framework.commonquery.config.SqlInfo;
import com.renletro.utils.PageInfo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;

/**
 * 
 * <h3>PageListExecutor</h3>
 */
public class PageListExecutor implements IQueryExecutor, ParamStringUtil.ParamStringAdapter {
	
	/**
	 * 每个sheet最大可以容纳多少条记录
	 */
	public static int MAX_SHEET_ROW_COUNT = 60000;
	
	/**
	 * The context of the query running on this thread, set by bind; the static handlers below are
	 * shared across requests and read it instead of holding their own.
	 */
	private static ThreadLocal<QueryContext> localContext = new ThreadLocal<QueryContext>();
	
	private static JxlExcelHandler JXL_EXCEL_HANDLER = new JxlExcelHandler();
	
	private static POIExcelHandler POI_EXCEL_HANDLER = new POIExcelHandler();
	
	private static PageListJSonHandler PAGELIST_HANDLER = new PageListJSonHandler();
	
	private static PageListEasyUIGridHandler PAGELIST_EASYUI_GRID_HANDLER = new PageListEasyUIGridHandler();
	
	private static PageListFreeMarkerHandler FREEMARKER_HANDLER = new PageListFreeMarkerHandler();
	
	private static RamFreeMarkerHandler RAM_FREEMARKER_HANDLER = new RamFreeMarkerHandler();
	
	private static PageListCSVHandler CSV_HANDLER = new PageListCSVHandler();
	
	/**
	 * Default patterns, handed out only as clones because these format classes keep mutable state
	 * and are not thread-safe; e.g. numFmt renders 3.50 as "3.5" and 12 as "12".
	 */
	private static DecimalFormat numFmt = new DecimalFormat("#0.###########");
	
	private static SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd");
	
	/*
	 * 存放列格式定义（列名 -> 格式串）
	 */
	private Map<String, String> colFmtDefs = new StringHashMap<String>(true);
	
	private Map<Object, Format> colFmts = new HashMap<Object, Format>();
	
	private DecimalFormat colNumFmt = new DecimalFormat();
	
	private SimpleDateFormat colDateFmt = new SimpleDateFormat();
	
	/**
	 * 返回当前线程的查询上下文
	 */
	public static QueryContext getContext() {
		return localContext.get();
	}
	
	public static DecimalFormat getNumFormat() {
		return (DecimalFormat)numFmt.clone();
	}
	
	public static SimpleDateFormat getDateFormat() {
		return (SimpleDateFormat)dateFmt.clone();
	}
	
	@Override
	public String getName() {
		return "pagelist";
	}
	
	/**
	 * 返回列格式化对象
	 * @param column 列索引或列名
	 * @return 列格式化对象
	 */
	public Format getColumnFormat(Object column) {
		// Refuses lookups before initColumnFormats has run on this thread's context; column may be
		// an index or a name, since both keys are stored.
		if (!"loaded".equals(getContext().get("__fmt_loaded"))) {
			throw new RuntimeException("请先调用 initColumnFormats 方法");
		}
		return (Format)getContext().get("fmt_"+column);
	}
	
	/**
	 * 初始化列格式化对象的map
	 * @throws Exception
	 */
	public void initColumnFormats(ResultSetMetaData rsmd) throws Exception {
		int colCount = rsmd.getColumnCount();
		for (int i=1;i<=colCount;i++){
			String col = rsmd.getColumnName(i);	
			int type = rsmd.getColumnType(i);
			Format fmt = null;
			// Only numeric and date/time types get a format, taken from col-formats when the
			// column name is defined there and otherwise cloned from the default; other types
			// store null.
			switch (type) {
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
				if (colFmtDefs.containsKey(col)) {
					fmt = new DecimalFormat(colFmtDefs.get(col));
				} else {
					fmt = (Format)numFmt.clone();
				}
				break;
			case Types.DATE:
			case Types.TIMESTAMP:
			case Types.TIME:
				if (colFmtDefs.containsKey(col)) {
					fmt = new SimpleDateFormat(colFmtDefs.get(col));
				} else {
					fmt = (Format)dateFmt.clone();
				}
				break;
			}
			// Stored under both the name and the 1-based index because convert has only the index;
			// e.g. column 3 named AMT sets fmt_AMT and fmt_3.
			getContext().set("fmt_"+col, fmt);
			getContext().set("fmt_"+i, fmt);
		}
		getContext().set("__fmt_loaded", "loaded");
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	public Object execute(SqlInfo info, QueryContext cxt) throws Exception {
		
		PageInfo pageInfo = bind(cxt);
		
		/*
		 * 获取指定的结果集处理器
		 */
		ResultSetHandler handler = (ResultSetHandler)cxt.get("_Sunrise_ResultHandler");
		
		/*
		 * 确定处理方式
		 */
		String type = (String)cxt.getParams().get("result");
		String engine = (String)cxt.getParams().get("engine");
		String paging = (String)cxt.getParams().get("paging");
		if (StringUtil.isNull(type)) {
			type = cxt.getQuery().getResult();
		}
		if (StringUtil.isNull(paging)) {
			paging = cxt.getQueryParam("paging");
		}
		if (StringUtil.isNull(paging)) {
			String pagingIndex = (String)cxt.getParams().get("pagingIndex");
			if (!StringUtil.isNull(pagingIndex)) {
				paging = pagingIndex.trim().split(",")[0];
			}
		}
		
		String sql = info.getSql();
		if (StringUtil.isNull(sql)) {
			throw new Exception("查询语句不能为空");
		}
		Object[] params = null;
		
		/*
		 * 判断请求是否包含多个sql语句，包含时只执行第一个
		 */
		int tmpIdx = sql.indexOf(";");
		// Only as many params as the first statement has placeholders are copied; e.g. two
		// placeholders before the semicolon keep the first two of info's params.
		if (tmpIdx != -1) {
			sql = sql.substring(0, tmpIdx);
			params = new Object[BatchSqlExecutor.getParamCount(sql)];
			System.arraycopy(info.getParams(), 0, params, 0, params.length);
		} else {
			params = info.getParams();
		}
		
		
		/*
		 * colFmts 格式： col=yyyy-MM-dd,col2=#0.00,col3=#0.###<br>
		 */
		String colFormats = cxt.getQueryParam("col-formats");
		// Each name=value pair of col-formats reaches paramParsed and becomes a per-column pattern
		// for initColumnFormats.
		ParamStringUtil.parseParamString(colFormats, ",", "=", this);
		
		/*
		 * 输出到easyui的数据网格！
		 */
		if ("easyui".equalsIgnoreCase(type)) {
			/**
			 * 说明不需要分页，则返回所有数据
			 */
			if ("false".equalsIgnoreCase(paging)){
				// For each result type, paging "false" runs the whole ordered query through the
				// handler; any other value pages it with PageHelper.queryPage and the bound page
				// info.
				return QueryRunner.queryResultSet(QueryRunner.processOrderClause(sql, pageInfo), params, PAGELIST_EASYUI_GRID_HANDLER);
			}
			return PageHelper.queryPage(null, QueryRunner.processOrderClause(sql, pageInfo), pageInfo, params, PAGELIST_EASYUI_GRID_HANDLER);
		}
		
		/*
		 * 输出到excel文件中
		 */
		if ("excel".equalsIgnoreCase(type)) {
			// Excel output is never paged; engine poi or csv selects those handlers, and any other
			// value uses the JXL handler.
			if ("poi".equalsIgnoreCase(engine)) {
				return QueryRunner.queryResultSet(QueryRunner.processOrderClause(sql, pageInfo), params, POI_EXCEL_HANDLER);
			} 
			else if ("csv".equalsIgnoreCase(engine)){
				return QueryRunner.queryResultSet(QueryRunner.processOrderClause(sql, pageInfo), params, CSV_HANDLER);
			}
			else {
				return QueryRunner.queryResultSet(QueryRunner.processOrderClause(sql, pageInfo), params, JXL_EXCEL_HANDLER);
			}
		}
		
		/*
		 * 一个输出到Freemarker引擎
		 */
		if ("ftl".equalsIgnoreCase(type)) {
			if ("false".equalsIgnoreCase(paging)){
				return QueryRunner.queryResultSet(QueryRunner.processOrderClause(sql, pageInfo), params, FREEMARKER_HANDLER);
			}
			return PageHelper.queryPage(null, QueryRunner.processOrderClause(sql, pageInfo), pageInfo, params, FREEMARKER_HANDLER);
		}
		
		// 直接用模板生成页面
		if ("template".equalsIgnoreCase(type)) {
			if ("false".equalsIgnoreCase(paging)){
				return QueryRunner.queryResultSet(QueryRunner.processOrderClause(sql, pageInfo), params, RAM_FREEMARKER_HANDLER);
			}
			return PageHelper.queryPage(null, QueryRunner.processOrderClause(sql, pageInfo), pageInfo, params, RAM_FREEMARKER_HANDLER);
		}
		
		
		/*
		 * 如果返回指定的结果集处理对象
		 */
		if (handler != null) {
			if ("false".equalsIgnoreCase(paging)){
				return QueryRunner.queryResultSet(QueryRunner.processOrderClause(sql, pageInfo), params, handler);
			}
			return PageHelper.queryPage(null, QueryRunner.processOrderClause(sql, pageInfo), pageInfo, params, handler);
		}
		
		/*
		 * 默认结果集处理器
		 */
		if ("false".equalsIgnoreCase(paging)){
			return QueryRunner.queryResultSet(QueryRunner.processOrderClause(sql, pageInfo), params, PAGELIST_HANDLER);
		}
		return PageHelper.queryPage(null, QueryRunner.processOrderClause(sql, pageInfo), pageInfo, params, PAGELIST_HANDLER);
	}
	
	/**
	 * Binds this executor, the PageInfo and the context of the thread that the handlers read.
	 */
	PageInfo bind(QueryContext cxt) {
		
		cxt.set("_Executor", this);
		
		/*
		 * 判断上下文中是否已有分页信息，没有则从请求中读取
		 */
		PageInfo pageInfo = (PageInfo)cxt.get("_Sunrise_PageInfo");
		// A page info already in the context is reused. Otherwise a new one is filled from the
		// servlet request when there is one, then stored so the handlers read the same object.
		if (pageInfo == null) {
			pageInfo = new PageInfo();
			if (cxt.get("_Sunrise_Request") != null) {
				pageInfo.getInfoFromRequest((ServletRequest)cxt.get("_Sunrise_Request"));
			}
			cxt.set("_Sunrise_PageInfo", pageInfo);
		}
		/*
		 * 设置当前会话到ThreadLocal中，供后继在handler中使用。
		 */
		localContext.set(cxt);
		return pageInfo;
	}
	
	/**
	 * Converts one cell to text; SQL NULL gives an empty string whatever the type. Character
	 * columns are re-encoded from the database charset to the application charset. Numeric and
	 * date columns use the format that initColumnFormats stored for this index, binary columns
	 * return a fixed message, and CLOBs are read in full.
	 */
	String convert(int column, int type, ResultSet rs) throws Exception {
		if (rs.getObject(column) == null) {
			return "";
		}
		switch (type) {
		case Types.CHAR:
		case Types.LONGNVARCHAR:
		case Types.LONGVARCHAR:
		case Types.VARCHAR:
		case Types.NVARCHAR:
			return StringUtil.changeEncoding(rs.getString(column), DBManager.getDbCharset(), DBManager.getAppCharset());
		case Types.BOOLEAN:
			return rs.getBoolean(column) ? "true":"false";
		case Types.TINYINT:
			return String.valueOf(rs.getShort(column));
		case Types.BIT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return String.valueOf(rs.getInt(column));
		case Types.BIGINT:
			return String.valueOf(rs.getLong(column));
		case Types.DECIMAL:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.NUMERIC:
			return getColumnFormat(column).format(rs.getBigDecimal(column));
		case Types.DATE:
		case Types.TIMESTAMP:
		case Types.TIME:
			return getColumnFormat(column).format(rs.getTimestamp(column));
		case Types.BLOB:
		case Types.BINARY:
		case Types.LONGVARBINARY:
			return "BLOB字段暂不支持";
		case Types.CLOB:
			return ClobUtil.readClob(rs.getClob(column));
		default:
			return StringUtil.valueOf(rs.getObject(column));
		}
	}
	
	@Override
	public void paramParsed(String name, String value) {
		colFmtDefs.put(name.trim(), value.trim());
	}
	
	/**
	 * Prints a sample string with quotes, CR and LF turned into backslash escapes.
	 */
	public static void main(String[] args) throws Exception {
		String str = "123\"2333\n\raasdf";
		str = str.replaceAll("\"", "\\\\\"").replaceAll("\r", "\\\\r").replaceAll("\n", "\\\\n");
		System.out.println(str);
	}
}
