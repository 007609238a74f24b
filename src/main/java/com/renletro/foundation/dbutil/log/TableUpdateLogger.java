/*
 * Dispatches INSERT, UPDATE and DELETE statements to matching log methods and lets tables be
 * registered for logging. log classifies the SQL with case-insensitive whole-string regexes and
 * returns -1 when the per-thread flag is FALSE or no pattern matches. registerLogTable loads or
 * builds a LOG_-prefixed copy of a table's structure with six extra leading columns, creates it
 * with its sequence when absent, and records it in the map that shouldLog reads. The user id and
 * the enable flag are kept per thread.
 */
package com.renletro.foundation.dbutil.log;

import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.meta.ColumnInfo;
import com.renletro.foundation.dbutil.meta.ITableCreator;
import com.renletro.foundation.dbutil.meta.MetaDataHelper;
import com.renletro.foundation.dbutil.meta.PrimaryKeyInfo;
import com.renletro.foundation.dbutil.meta.StandarTableCreator;
import com.renletro.foundation.dbutil.meta.TableInfo;
import com.renletro.foundation.utils.ClassUtils;
import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>提供 table数据更新日志功能</p>
 * <p>提供 logAndInsert ,logAndUpdate,logAndDelete 方法，适用于一下三条sql语句</p>
 * <li>INSERT INTO ... VALUES (......)</li>
 * <li>UPDATE table_name SET ....</li>
 * <li>DELETE .....</li>
 */
public class TableUpdateLogger {

    /**
     * Prefix shared by the log table name and its sequence, e.g. SYS_V_VISIT_ITEM gives
     * LOG_SYS_V_VISIT_ITEM and LOG_SYS_V_VISIT_ITEM_SEQ.
     */
    private static String LOG_PRE = "LOG_";
    
    private static final String SPLIT_PATTERN = "[\\s|\\r|\\n]+";
    /**
     * Each keyword letter is matched as an upper- or lower-case pair, so "Delete" and "DELETE"
     * both match; because Pattern.matches needs the whole string to match, leading whitespace
     * makes no pattern apply.
     */
    private static final String DELETE_PATTERN = "(d|D)(e|E)(l|L)(e|E)(t|T)(e|E)[\\s|\\r|\\n]+.*";
    private static final String INSERT_PATTERN = "(i|I)(n|N)(s|S)(e|E)(r|R)(t|T)[\\s|\\r|\\n]+(i|I)(n|N)(t|T)(o|O)[\\s|\\r|\\n]+.*";
    /**
     * [\w]+ admits one word-character table name, so "UPDATE A SET x=1" matches but a dotted name
     * such as "UPDATE S.A SET" does not, and log returns -1 for it.
     */
    private static final String UPDATE_PATTERN = "(u|U)(p|P)(d|D)(a|A)(t|T)(e|E)[\\s|\\r|\\n]+[\\w]+[\\s|\\r|\\n]+(s|S)(e|E)(t|T)[\\s|\\r|\\n]+.*";
    
    private static Log log = LogFactory.getLog(DBLoger.class);

    /**
     * The user id set by setUser, visible only to the thread that set it.
     */
    private static final ThreadLocal<Long> LOG_USER_LOCAL = new ThreadLocal<Long>();
    /**
     * Only an explicit FALSE turns logging off; null (never set) and TRUE both let log go on.
     */
    private static final ThreadLocal<Boolean> LOG_FLAG = new ThreadLocal<Boolean>();
    
    private static ITableCreator tableCreator = new StandarTableCreator();
    
    /**
     * Registered table name to its log table structure, filled by registerLogTable and read by
     * shouldLog.
     */
    private static Map<String, TableInfo> logTableInfos = new StringHashMap<TableInfo>(true);
    
    /**
     * Returns -1 when logging is off for this thread or the SQL is none of the three kinds,
     * otherwise the chosen method's result; any exception from it is wrapped in a SQLException.
     */
    public static int log(String sql, Object... params) throws SQLException{
    	Boolean f = LOG_FLAG.get();
    	if(f !=null && !f){
    		return  -1;
    	}
    	
    	try{
	    	// INSERT is tested before UPDATE and DELETE.
	    	if (Pattern.matches(INSERT_PATTERN ,sql)){
	    		return logAndInsert(sql, params);
	    	}else if (Pattern.matches(UPDATE_PATTERN, sql)){
	    		return logAndUpdate(sql, params);
	    	}else if (Pattern.matches(DELETE_PATTERN, sql)){
	    		return logAndDelete(sql, params);
	    	}else{
	    		return -1;
	    	}
    	}catch(Exception ex){
    		throw new SQLException(ex);
    	}
    }
    
    /**
     * 判断该表是否已注册为需要记录日志的表
     * 
     * @param tableName
     */
    public static boolean shouldLog(String tableName){
    	// The name is trimmed before lookup, so " EMP " finds an entry registered as "EMP".
    	if (tableName != null && logTableInfos.containsKey(tableName.trim())){
    		return true;
    	}
    	return false;
    }
    
    /**
     * 
     * 记录insert语句的日志（尚未实现，始终返回0）
     * 
     * @param sql
     * @param params
     * @return
     * @throws Exception
     */
    public static int logAndInsert(String sql, Object... params) throws Exception{
    	return 0;
    }
       
    /**
     * 
     * 记录update语句的日志（尚未实现，始终返回0）
     * 
     * @param updateSql
     * @param params
     * @return
     */
    public static int logAndUpdate(String updateSql, Object... params){
    	return 0;
    }
    
    
    
    /**
     * 
     * 记录delete语句的日志（尚未实现，始终返回0）
     * 
     * @param deleteSql
     * @param params
     * @return
     * @throws Exception
     */
    public static int logAndDelete(String deleteSql, Object... params) throws Exception{
    	return 0;
    }

    /**
     * 
     * 设置更新用户id
     * @param userId
     */
    public static void setUser(long userId){
    	// Stored per thread, so a user set on one request thread does not leak to others.
    	LOG_USER_LOCAL.set(userId);
    }
    
    /**
     * 
     * 注册日志表，日志表不存在时创建日志表及其序列
     * 
     * @param tableName
     * @throws Exception
     */
    public static void registerLogTable(String tableName) throws Exception{
    	// A null or empty name registers nothing.
    	if(StringUtil.isNull(tableName)){
    		return;
    	}
    	Connection con = DBManager.getConnection();
    	// The log table is looked up first; only when the source table's LOG_ table is absent are
    	// the source structure read and the table and sequence created.
    	TableInfo logTable = MetaDataHelper.getTableInfo(con, null, null, LOG_PRE + tableName);
    	if (logTable == null){
    		TableInfo srcTable = MetaDataHelper.getTableInfo(con, null, null, tableName);
    		logTable =  createLogTable(srcTable);
    		
    		// The table is created before the sequence, and an existing log table gets neither.
    		tableCreator.createTable(con, logTable);
            createLogSequence(tableName);
        }
        // The entry is keyed by the name as given, without trimming, which is the key shouldLog
        // checks.
        logTableInfos.put(tableName, logTable);  	
    }

    /**
     * 
     * 创建log表结构信息
     * 
     * @param srcInfo
     * @return
     * @throws Exception
     */
    private static TableInfo createLogTable(TableInfo srcInfo) throws Exception{
    	// Works on a copy from ClassUtils.copyObject, and the name is then replaced by its LOG_
    	// form.
    	TableInfo logTable = ClassUtils.copyObject(srcInfo);
        logTable.setTable_Name(LOG_PRE + srcInfo.getTable_Name()  );
        // The six log columns come first and the source columns follow, e.g. 10 source columns
        // give an array of 16.
        ColumnInfo[] logCols = new ColumnInfo[logTable.getColumns().length + 6];
        logCols[0] = buildColumn("LOG_ID",     Types.BIGINT,	   "NUMBER", 16,0, null,"NO");
        logCols[1] = buildColumn("LOG_USER_ID",Types.BIGINT,	   "NUMBER", 8, 0, null,"NO");
        logCols[2] = buildColumn("LOG_TIME",   Types.BIGINT,	   "NUMBER", 14,0, null,"NO");
        logCols[3] = buildColumn("LOG_NOTE",   Types.NVARCHAR,	   "NVARCHAR2", 255,0, null,"YES");
        logCols[4] = buildColumn("LOG_FLAG",   Types.NVARCHAR,	   "NVARCHAR2", 34, 0, null,"NO");
        logCols[5] = buildColumn("LOG_MARK",   Types.NVARCHAR,	   "NVARCHAR2", 34, 0, null,"NO");
        // Copies all source columns into slots 6 onward; the count logCols.length - 6 equals the
        // source column count.
        System.arraycopy(logTable.getColumns(), 0, logCols, 6, logCols.length-6);
        logTable.setColumns(logCols);
        
        // LOG_ID becomes the single primary key, carrying the copied table's catalog, schema and
        // name.
        PrimaryKeyInfo key = new PrimaryKeyInfo();
        key.setColumn_Name("LOG_ID");
    	key.setTable_Cat(logTable.getTable_Cat());
    	key.setTable_Name(logTable.getTable_Name());
    	key.setTable_Schem(logTable.getTable_Schem());
        logTable.setPrimaryKeys(key);
        
        return logTable;
    }
    
	private static void createLogSequence(String srcTableName) throws Exception {
		// Builds e.g. "CREATE SEQUENCE LOG_SYS_V_VISIT_ITEM_SEQ START WITH 1 INCREMENT BY 1 CACHE
		// 20" and runs it through QueryRunner.update.
		String sql = new StringBuilder("CREATE SEQUENCE ").append(LOG_PRE).append(srcTableName).append("_SEQ")
													      .append(" START WITH 1")
													      .append(" INCREMENT BY 1")
													      .append(" CACHE 20")
													      .toString();
		QueryRunner.update(sql);
    }
    
    /**
     * Sets only name, type code, type name, size, digits, default and the IS_NULLABLE text; every
     * other ColumnInfo field keeps its Java default.
     */
    private static ColumnInfo buildColumn(String name, int type,  String typeName, int size, int digits, String def, String nullAble){
    	ColumnInfo c = new ColumnInfo();
    	c.setColumn_Name(name);
    	c.setData_Type(type);
    	c.setType_Name(typeName);
    	c.setColumn_Size(size);
    	c.setDecimal_Digits(digits);
    	c.setColumn_Def(def);
    	c.setIs_NullAble(nullAble);
        return c;
    }
    
    public static void main(String[] args) throws Exception {
    	DBLoger.setUser(1L);
        String sql = "DELETE SYS_V_VISIT_ITEM WHERE ID>=52";
        DBLoger.registerLogTable("SYS_V_VISIT_ITEM");
		int result = QueryRunner.update(sql);
		System.out.println("共删除" + result  + "条记录");
    }
}
