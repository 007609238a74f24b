/*
 * Runs paged queries on SQL Server by turning the caller's parameters into literals in the SQL
 * text, then passing that text, the page number and the page size to a stored procedure named
 * Pager_SP. Both query methods take the same path: use the caller's connection or open one, create
 * the procedure once if configuration allows, build the literal SQL with preProcessSql and
 * paramToSql, execute, then read a count result set followed by a page result set. The static
 * INIT_STATUS flag is shared by all instances, and a lock on the class guards it, so the procedure
 * is set up at most once. QueryRunner's current query parameters decide whether the result set and
 * statement are closed, and a connection is closed only when this class opened it.
 */
package com.renletro.foundation.dbutil.mssql;

import com.renletro.foundation.dbutil.BeanListHandler;
import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.IPageQuery;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.ToString;
import com.renletro.utils.PageInfo;
import com.renletro.utils.PageList;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sql Server 的分页查询类
 */
public class SqlServerPageQuery implements IPageQuery {

	private Log log = LogFactory.getLog(getClass());
	
    /**
     * 分页存储过程语句初始化标志
     */
    private static volatile boolean INIT_STATUS = false;
	
	@Override
	public <T> PageList<T> queryPageList(Connection con, final String sql, PageInfo pageInfo, Object[] params,
			Class<T> clz) throws Exception {
		CallableStatement cs = null;
		ResultSet rs = null;
		// Records whether the connection was opened here, so the finally block closes only
		// connections this method owns and leaves a caller's connection open.
		boolean newCon = false;
		try {
			if (pageInfo == null)
				throw new Exception("没有任何分页的信息");

			PageList<T> pList = new PageList<T>();

			pList.setPageInfo(pageInfo);
			
			if(con == null) {
                con = DBManager.getConnection();
                newCon = true;
            }

            // This runs before prepareCall because the call below needs Pager_SP to exist; when
            // auto creation is off, the procedure must already be in the database.
            if(!INIT_STATUS) {
                createStoreProcedure(con);
            }
            
            
            // Parameters are written into the text as literals rather than bound, since the
            // procedure takes the whole query as one string argument.
            String tSql = preProcessSql(sql, params);
            
            log.debug("\n执行语句: [" + tSql + "]");
            
			// Argument order matches the procedure: query text, 1-based page number, rows per
			// page.
			cs = con.prepareCall("EXEC Pager_SP ?,?,?");
            cs.setString(1, tSql);
            cs.setInt(2, pageInfo.getPage());
            cs.setInt(3, pageInfo.getPageSize());
           
            boolean hasRS = cs.execute();
            
            int totalCount = 0 ;
            
            if (hasRS) {
                // 取得总记录数
            	rs = cs.getResultSet();
            	
            	// With a configured version of 2005 or higher (the default is 2000), the first
            	// result set is skipped and the counts are read from the next one; otherwise the
            	// first result set already holds them.
            	if(DBManager.getConfig().getIntConfig("version", 2000) >= 2005) {
            		if(cs.getMoreResults())
            			rs = cs.getResultSet();
            		
            	}
            	
                // The count row carries TotalCount and PageCount; only TotalCount is kept, and it
                // stays 0 when the row is missing.
                if (rs.next()){
                    totalCount = rs.getInt("TotalCount");
                    rs.getInt("PageCount");
                }

                // The result set after the counts holds the rows of the requested page, mapped to
                // clz by BeanListHandler.
                if(cs.getMoreResults()) {
                	rs = cs.getResultSet();
                	pList.setList( new BeanListHandler<T>(clz).handle(rs));
                }
                
            }
            
            pageInfo.setTotalCount(totalCount);
			// Guarantees a non-null list, so an empty page or a missing page result set yields an
			// empty list.
			if(pList.getList() == null) {
				pList.setList(new ArrayList<T>());
			}
			return pList;
		} catch (SQLException ex) {
			log.error("执行查询失败", ex);
			// The SQLException is logged with its stack trace, then rethrown as a plain Exception
			// carrying only its message.
			throw new Exception("查询失败，信息：" + ex.getMessage());
		} finally {
			QueryRunner.QueryParams qParam = QueryRunner.getQueryParams();
			// When there are no current QueryParams, both the result set and the statement are
			// closed; otherwise each is closed only if its auto-close flag is set.
			if(qParam == null || qParam.isAutoCloseRS())
				QueryRunner.close(rs);
			
			if(qParam == null || qParam.isAutoCloseStmt())
				QueryRunner.close(cs);
			
			if(newCon)
                QueryRunner.close(con);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renletro.foundation.dbutil.IPageQuery#queryPage(java.sql.Connection,
	 *      java.lang.String, com.renletro.utils.PageInfo, java.lang.Object[],
	 *      com.renletro.foundation.dbutil.ResultSetHandler)
	 */
	@Override
	public <T> T queryPage(Connection con, String sql, PageInfo pageInfo, Object[] params, ResultSetHandler<T> handler)
			throws Exception {
		CallableStatement cs = null;
		ResultSet rs = null;
		boolean newCon = false;
		try {
			if (pageInfo == null)
				throw new Exception("没有任何分页的信息");

			if(con == null) {
                con = DBManager.getConnection();
                newCon = true;
            }

            if(!INIT_STATUS) {
                createStoreProcedure(con);
            }
            
            String tSql = preProcessSql(sql, params);
            
            log.debug("\n执行语句: [" + tSql + "]");
            
			cs = con.prepareCall("EXEC Pager_SP ?,?,?");
            cs.setString(1, tSql);
            cs.setInt(2, pageInfo.getPage());
            cs.setInt(3, pageInfo.getPageSize());
           
            boolean hasRS = cs.execute();
            
            int totalCount = 0 ;
            
            if (hasRS) {
                // 取得总记录数
            	rs = cs.getResultSet();
            	
            	if(DBManager.getConfig().getIntConfig("version", 2000) >= 2005) {
            		if(cs.getMoreResults())
            			rs = cs.getResultSet();
            		
            	}
            	
                if (rs.next()){
                    totalCount = rs.getInt("TotalCount");
                    rs.getInt("PageCount");
                }
                // Unlike queryPageList, the total is set only when the procedure returned a result
                // set.
                pageInfo.setTotalCount(totalCount);
                if(cs.getMoreResults()) {
                	rs = cs.getResultSet();
                	return handler.handle(rs);
                }
                
            }
            
            // Reached when no result set or no page result set came back, so callers get null here
            // rather than an empty result.
            return null;
		} catch (SQLException ex) {
			log.error("执行查询失败", ex);
			throw new Exception("查询失败，信息：" + ex.getMessage());
		} finally {
			QueryRunner.QueryParams qParam = QueryRunner.getQueryParams();
			if(qParam == null || qParam.isAutoCloseRS())
				QueryRunner.close(rs);
			
			if(qParam == null || qParam.isAutoCloseStmt())
				QueryRunner.close(cs);
			
			if(newCon)
                QueryRunner.close(con);
		}
	}

	/**
	 * Walks the '?' marks from left to right, copying the text between them and replacing each
	 * mark with the next parameter as a SQL literal; extra parameters are ignored, and too few
	 * raise an exception naming the missing position. A null after a bare '=' turns the comparison
	 * into IS NULL, but not after '<=', '>=' or '!=', whose character before '=' is in "<>!".
	 * Example: "a = ? AND b = ?" with {null, "O'x"} gives "a  IS NULL AND b = 'O''x'".
	 */
	private String preProcessSql(String sql, Object... params) throws Exception {
		int paramIndex = 0;
		int index = sql.indexOf("?");
		int lastIndex = 0;
		
		String newSql = "";
		
		while(index != -1) {
			paramIndex ++;
			if(paramIndex > params.length) {
                throw new Exception("第 [" + paramIndex + "] 个参数没有设置值");
            }
            newSql += sql.substring(lastIndex, index);

            Object param = params[paramIndex - 1];
            // The nearest '=' before this mark counts only if nothing but whitespace follows it
            // and it is not at index 0, which keeps charAt(tmpIdx - 1) in range.
            int tmpIdx = newSql.lastIndexOf("=");
            boolean isEq = tmpIdx > 0 && newSql.substring(tmpIdx + 1).trim().isEmpty()
                    && "<>!".indexOf(newSql.charAt(tmpIdx - 1)) == -1;
            if(param == null && isEq) {
                newSql = newSql.substring(0, tmpIdx) + " IS NULL";
            }
            else {
                newSql += paramToSql(param);
            }
            lastIndex = index+1;
			
			index = sql.indexOf("?", index + 1);
		}
		
		newSql += sql.substring(lastIndex);
		
		return newSql;
	}
	
	/**
	 * Strings and other objects are quoted, with embedded single quotes doubled; numbers go
	 * through ToString.number unquoted; dates become quoted yyyy-MM-dd'T'HH:mm:ss.SSS text in the
	 * JVM default time zone; null becomes the keyword NULL.
	 */
	private String paramToSql(Object param) {
        if(param == null) {
            return "NULL";
        }
        else if(param instanceof String) {
            // 单引号转义，防止SQL注入
            return "'" + ((String) param).replace("'", "''") + "'";
        }
        else if(param instanceof Number) {
            return ToString.number((Number) param);
        }
        else if(param instanceof java.util.Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format((java.util.Date) param) + "'";
        }
        
        return "'" + String.valueOf(param).replace("'", "''") + "'";
    }
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renletro.foundation.dbutil.IPageQuery#getDBMS()
	 */
	@Override
	public int getDBMS() {
		// Same value that MsSqlMetaDataHelper passes to SqlTypeMap.getTypeMap.
		return 2;
	}

	/**
	 * 创建分页存储过程
	 * 
	 * @param con
	 *            数据库连接对象
	 */
	private void createStoreProcedure(Connection con) {
		// Checks the flag again under the class lock so concurrent first calls attempt creation
		// only once, and only if param.auto_pagesp (default false) is on. Any existing procedure
		// is dropped and then recreated. The flag is set in finally, so a failed create is only
		// logged as a warning and is never tried again.
		synchronized (SqlServerPageQuery.class) {
		boolean auto_create = DBManager.getConfig().getBoolConfig("param.auto_pagesp", false);
		if(INIT_STATUS || !auto_create)
			return;
		
		try {
			String sql = "IF EXISTS (SELECT 1\n"
				+ "            FROM  sysobjects\n"
				+ "           WHERE  id = object_id('Pager_SP')\n"
				+ "            AND   type = 'P')\n"
				+ "   DROP PROCEDURE Pager_SP";
			QueryRunner.update(con, sql);

			// The procedure opens a server cursor over @sqlstr and returns one row with the page
			// count and the total row count. It then turns the page number into the first row
			// position (page 3 of size 20 starts at row 41), fetches @pagesize rows from there and
			// closes the cursor.
			sql = "CREATE PROCEDURE Pager_SP\n" + " @sqlstr NVARCHAR(4000), --查询字符串\n"
					+ " @currentpage int, --第N页 \n"
					+ "@pagesize int --每页行数\n"
					+ " AS\n"
					+ " SET NOCOUNT on\n"
					+ " DECLARE @P1 int, --P1是游标的id\n"
					+ " @rowcount int\n"
					+ " EXEC sp_cursoropen @P1 output,@sqlstr,@scrollopt=1,@ccopt=1,@rowcount=@rowcount output\n"
					+ " SELECT ceiling(1.0*@rowcount/@pagesize) AS [PageCount],@rowcount AS [TotalCount]--,@currentpage AS [CurrentPage]\n"
					+ " SET @currentpage=(@currentpage-1)*@pagesize+1\n"
					+ " EXEC sp_cursorfetch @P1,16,@currentpage,@pagesize \n"
					+ " EXEC sp_cursorclose @P1\n" + " SET nocount OFF";

			QueryRunner.update(con, sql);
		} catch (Exception e) {
			log.warn("创建分页存储过程失败，可能该存储过程已经创建");
		} finally {
            INIT_STATUS = true;
        }
		}
	}

}
