/*
 * Runs one configured SQL statement and hands the result set to an output handler picked by the
 * query's result type ("easyui", "excel", "ftl", "template", a handler stored in the context, or
 * the default JSON list). execute stores the QueryContext in a thread-local before querying,
 * because the shared handlers read it back through getContext. Handlers then call
 * initColumnFormats to build number and date formats per column, and convert to render each cell
 * as text with them. Paging goes through PageHelper.queryPage unless the paging flag is "false".
 * Excel output is never paged.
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
 *<p><strong>PageList类型的IQueryExecutor</strong></p>
 *<p>用于将数据库查询的结果集输出为JSON、Excel或模板等格式。</p>
 */
public class PageListExecutor implements IQueryExecutor, ParamStringUtil.ParamStringAdapter {

	public static int MAX_SHEET_ROW_COUNT = 60000;
	/**
	 * Holds the context of the query running on the current thread, so the shared no-argument
	 * handlers can find it without being passed it.
	 */
	private static ThreadLocal<QueryContext> localContext = new ThreadLocal<QueryContext>();
	/**
	 * One handler instance of each kind serves every call; the JSON and FreeMarker handlers built
	 * this way take their context from getContext.
	 */
	private static JxlExcelHandler JXL_EXCEL_HANDLER = new JxlExcelHandler();
	private static POIExcelHandler POI_EXCEL_HANDLER =new POIExcelHandler();
	private static PageListJSonHandler PAGELIST_HANDLER = new PageListJSonHandler();
	private static PageListEasyUIGridHandler PAGELIST_EASYUI_GRID_HANDLER = new PageListEasyUIGridHandler();
	private static PageListFreeMarkerHandler FREEMARKER_HANDLER=new PageListFreeMarkerHandler();
	private static RamFreeMarkerHandler RAM_FREEMARKER_HANDLER=new RamFreeMarkerHandler();
	private static PageListCSVHandler CSV_HANDLER=new PageListCSVHandler();


	public static QueryContext getContext(){
		return localContext.get();
	}

	/**
	 * No grouping and up to eleven decimals, so 1234.5 prints as "1234.5" and 0.1 as "0.1".
	 */
	private static DecimalFormat numFmt = new DecimalFormat("#0.###########");
	private static SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd");


	@Override
	public String getName() {	
		return "pagelist";
	}

	/**
	 * Per-column format patterns taken from the "col-formats" query parameter through paramParsed;
	 * they are used by initColumnFormats.
	 */
	private Map<String,String> colFmtDefs  = new StringHashMap<>(true);
	private  Map<Object,Format> colFmts = new HashMap<Object,Format>();
	private DecimalFormat colNumFmt = new DecimalFormat();

	private SimpleDateFormat colDateFmt = new SimpleDateFormat();

	/**
	 * Looks up the format saved by initColumnFormats under "fmt_" plus the column name or 1-based
	 * index, and fails fast if that method has not run for this context. It returns null for
	 * columns that are neither numeric nor date/time.
	 */
	public Format getColumnFormat(Object column) {
		if(!"loaded".equals(getContext().get("__fmt_loaded")))
			throw new RuntimeException("请先调用 initColumnFormats 方法");
		return (Format)(getContext().get(new StringBuilder("fmt_").append(column).toString()));
	}

	
	public void initColumnFormats(ResultSetMetaData rsmd)throws Exception {
		int colCount = rsmd.getColumnCount();
		for( int i = 1 ; i <= colCount ; i++){
			String col = rsmd.getColumnName(i);
			int type = rsmd.getColumnType(i);
			Format fmt = null;
			switch(type){
				case Types.DECIMAL:				
				case Types.NUMERIC:		
				case Types.REAL:			 
			    case Types.FLOAT:		 
			    case Types.DOUBLE: 		 
			    	// A pattern from col-formats overrides the default; for example "AMOUNT=0.00"
			    	// makes AMOUNT print 3.14159 as "3.14".
			    	if(colFmtDefs.containsKey(col))
			    		fmt = new DecimalFormat(colFmtDefs.get(col));			    		
			    	else	    		
			    		fmt = (Format) numFmt.clone();

			    	break;
				case Types.DATE:
				case Types.TIME:
				case Types.TIMESTAMP:
					if(colFmtDefs.containsKey(col))
						fmt = new SimpleDateFormat(colFmtDefs.get(col));		    		
					else
						fmt = (Format) dateFmt.clone();

					break;	    
				// Other types get a null format, which convert never asks for because it formats
				// only numeric and date/time columns.
				default:
					break;
			}
			// 格式同时按列名和列序号保存在当前查询上下文中
			getContext().set(new StringBuilder("fmt_").append(col).toString(),fmt);
			getContext().set(new StringBuilder("fmt_").append(i).toString(),fmt);
		}		
		// Marker checked by getColumnFormat; it is set only after every column has its entry.
		getContext().set("__fmt_loaded","loaded");		
	}

	/**
	 * Resolves paging information, the paging flag and the SQL with its parameters, then runs the
	 * query through the handler chosen by the result type. It returns whatever that handler
	 * returns, or what PageHelper returns for paged queries.
	 */
	@Override
	public Object execute(SqlInfo info, QueryContext cxt) throws Exception {		
		cxt.set("_Executor", this);
		// A PageInfo already in the context is reused; otherwise a new one is filled from the
		// request, when there is one, and saved for the handlers to read.
		PageInfo pageInfo = (PageInfo) cxt.get("_Sunrise_PageInfo");
		if(pageInfo == null){
			pageInfo = new PageInfo();
			
			cxt.set("_Sunrise_PageInfo", pageInfo);
			if (cxt.get("_Sunrise_Request") != null) {
				pageInfo.getInfoFromRequest((ServletRequest) cxt.get("_Sunrise_Request"));
			}	
		}

		ResultSetHandler handler = (ResultSetHandler)cxt.get("_Sunrise_ResultHandler");
		
		// Must come before any query, since the handlers read the context from this thread-local.
		localContext.set(cxt);
		String type = cxt.getQuery().getResult();

		// excel 输出由 engine 参数决定使用的引擎
		String engine = (String)cxt.getParams().get("engine");

		// 分页支持: paging 为 false 时不分页
		String paging = (String)cxt.getParams().get("paging");	
		// The paging flag comes first from the call parameters, then the query configuration, then
		// the first item of pagingIndex.
		if(StringUtil.isNull(paging)){
			paging = cxt.getQueryParam("paging");	
		}

		if(StringUtil.isNull(paging)){
			String pagingIndex = (String)cxt.getParams().get("pagingIndex");	
			if(!StringUtil.isNull(pagingIndex)){
				// For example, pagingIndex "false,2" gives paging "false".
				paging = pagingIndex.trim().split(",")[0];
			}
		}
		
		String sql = info.getSql();		
		if( StringUtil.isNull(sql))
			throw new Exception("查询语句不能为空");
		Object[] params = null;
		// Only the text before the first semicolon is run, so "select * from t where a=?; select
		// 1" runs the first select with one parameter.
		int tmpIdx = sql.indexOf(";");
		if( tmpIdx != -1){
			// 只执行第一条语句，参数按其占位符个数截取
			sql = sql.substring(0,tmpIdx);			
			// The first N supplied parameters are copied, N being the placeholder count of the
			// kept statement, so at least that many must be supplied.
			params = new Object[getParamCount(sql)];
			System.arraycopy(info.getParams(), 0, params, 0, params.length);
		}else{
			params = info.getParams();
		}

		String colFormats = cxt.getQueryParam("col-formats");

		// Each name=value pair in "col-formats", separated by commas, reaches paramParsed and is
		// stored in colFmtDefs.
		ParamStringUtil.parseParamString(colFormats,",","=",this);		
		if("easyui".equalsIgnoreCase(type)){
			if("false".equalsIgnoreCase(paging)){				
				return QueryRunner.queryResultSet(QueryRunner.processOrderClause(sql, pageInfo),params, PAGELIST_EASYUI_GRID_HANDLER);
			}else{
				return PageHelper.queryPage(null,QueryRunner.processOrderClause(sql, pageInfo), pageInfo, params, PAGELIST_EASYUI_GRID_HANDLER);
			}
		}else if("excel".equalsIgnoreCase(type)){
			// The engine parameter picks POI or CSV, and any other value falls back to JXL; every
			// Excel branch runs the whole query without paging.
			if("poi".equalsIgnoreCase(engine))
				return QueryRunner.queryResultSet(QueryRunner.processOrderClause(sql, pageInfo),params,POI_EXCEL_HANDLER);
			else if ("csv".equalsIgnoreCase(engine))
				return QueryRunner.queryResultSet(QueryRunner.processOrderClause(sql, pageInfo),params,CSV_HANDLER);
			else
				return QueryRunner.queryResultSet(QueryRunner.processOrderClause(sql, pageInfo),params,JXL_EXCEL_HANDLER);
		}else if("ftl".equalsIgnoreCase(type)){
			if("false".equalsIgnoreCase(paging)){				
				return QueryRunner.queryResultSet(QueryRunner.processOrderClause(sql, pageInfo),params,FREEMARKER_HANDLER);
			}else{
				return PageHelper.queryPage(null,QueryRunner.processOrderClause(sql, pageInfo), pageInfo, params, FREEMARKER_HANDLER);
			}			
		}else if("template".equalsIgnoreCase(type)){
			if("false".equalsIgnoreCase(paging)){				
				return QueryRunner.queryResultSet(QueryRunner.processOrderClause(sql, pageInfo),params,RAM_FREEMARKER_HANDLER);
			}else{
				return PageHelper.queryPage(null,QueryRunner.processOrderClause(sql, pageInfo), pageInfo, params, RAM_FREEMARKER_HANDLER);
			}			
		}else if(handler!=null){
			// 使用上下文中指定的结果集处理类
			if("false".equalsIgnoreCase(paging)){
				// Reached only when the result type matches none of the names above and the
				// context holds a handler under _Sunrise_ResultHandler.
				return QueryRunner.queryResultSet(QueryRunner.processOrderClause(sql, pageInfo),params,handler);
			}else{
				return PageHelper.queryPage(null,QueryRunner.processOrderClause(sql, pageInfo),pageInfo,params,handler);
			}		

		}
		else{            
			// Default: the JSON list handler, paged unless paging is "false".
			if("false".equalsIgnoreCase(paging)){
				return QueryRunner.queryResultSet(QueryRunner.processOrderClause(sql, pageInfo),params,PAGELIST_HANDLER);
			}else{
				return PageHelper.queryPage(null,QueryRunner.processOrderClause(sql, pageInfo),pageInfo,params,PAGELIST_HANDLER);
			}			           
		}
	}


	/**
	 * Renders the cell at a 1-based column index as text, choosing the getter by the JDBC type.
	 * Date and numeric cells use the formats stored by initColumnFormats, so that method must run
	 * first on the same context.
	 */
	String convert(int column, int type,ResultSet rs)throws Exception{
		// Any SQL NULL becomes an empty string, whatever the column type.
		if(rs.getObject(column) == null)
			return "";

		switch(type){
		case Types.BOOLEAN:
			return rs.getBoolean(column) ? "true" : "false" ;
		// TINYINT is read as a short and BIT as an int, so both print as digits.
		case Types.TINYINT:		 
			return String.valueOf(rs.getShort(column));
		case Types.BIT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return String.valueOf(rs.getInt(column));
		case Types.BIGINT:
			return String.valueOf(rs.getLong(column));
		//以下为文本处理
		case Types.LONGVARCHAR:
		case Types.VARCHAR:
		case Types.LONGNVARCHAR:
		case Types.NVARCHAR:
		case Types.CHAR:
			// Text is converted from the database charset to the application charset.
			return StringUtil.changeEncoding(rs.getString(column),DBManager.getDbCharset(),DBManager.getAppCharset());
		case Types.BLOB:	
		case Types.BINARY:
		case Types.LONGVARBINARY:
			return "BLOB字段暂不支持";
		case Types.DATE:
	    case Types.TIME:
	    case Types.TIMESTAMP:
	    	// DATE, TIME and TIMESTAMP are all read as timestamps and printed with the column's
	    	// format, "yyyy-MM-dd" by default.
	    	return getColumnFormat(column).format(rs.getTimestamp(column));
		case Types.CLOB: 
			return ClobUtil.readClob(rs.getClob(column));	
		case Types.NUMERIC: 	
		case Types.DECIMAL:    
		case Types.REAL:       
	    case Types.FLOAT:		
	    case Types.DOUBLE:    
	    	// Read as BigDecimal and passed to the column's DecimalFormat.
	    	return getColumnFormat(column).format(rs.getBigDecimal(column));
		default:
			return StringUtil.valueOf(rs.getObject(column));
		}		
	}

	/**
	 * Counts the ? placeholders outside single quotes; "where a=? and b='?'" gives 1, since the
	 * quoted ? is skipped.
	 */
	private int getParamCount(String sql ){
		int count = 0;
		char[] chars = sql.toCharArray();
		boolean inQuote = false;
		for( int i =0 ; i < chars.length ; i++ )
			if( chars[i] == '\'')
				inQuote = !inQuote;
			else if( chars[i] == '?' && !inQuote)
				count++;
		return count;
	}
	/**
	 * Callback for the col-formats parser; names and values are trimmed before they are stored.
	 */
	public void paramParsed(String name, String value){		
		colFmtDefs.put(name.trim(),value.trim());		
	}

	/**
	 * Callers get a clone, so changes they make never reach the shared default format.
	 */
	public static DecimalFormat getNumFormat() {
		return (DecimalFormat) numFmt.clone();
	}

	public static SimpleDateFormat getDateFormat() {
		return (SimpleDateFormat) dateFmt.clone();
	}
	public static void main(String[] args) throws Exception {
		String str = "123\"2333\n\raasdf";
	    str = str.replaceAll("\"","\\\\\"").replaceAll("\r", "\\\\r").replaceAll("\n","\\\\n");
	    System.out.println(str);
	}
}
