/*
 * Imports the rows of an uploaded spreadsheet into staging tables, driven by an ImportMapping
 * whose column mappings name the source fields, target columns, defaults and checkers. importFile
 * prepares the columns against the file's header, saves an import record and one mapping row per
 * column, then reads the rows one by one, filling defaults, checking each cell and inserting a
 * detail row. Registered listeners are called before and after the file and around each row.
 * Listener failures and cell errors are collected in the ImportResult instead of stopping the
 * import. confirnImport and cancelImport later act on a saved import by its id, and every public
 * entry point first calls init.
 */
package com.renletro.service.fileimport;

import com.renletro.foundation.dbutil.BeanHandler;
import com.renletro.foundation.dbutil.BeanListHandler;
import com.renletro.foundation.dbutil.DBManager;
import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.foundation.dbutil.oracle.OracleHelper;
import com.renletro.foundation.file.FileUtil;
import com.renletro.foundation.utils.ClassUtils;
import com.renletro.foundation.utils.StringHashMap;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.commonquery.QueryContext;
import com.renletro.framework.commonquery.config.Query;
import com.renletro.framework.commonquery.config.QueryConfig;
import com.renletro.framework.commonquery.func.FunctionHelper;
import com.renletro.framework.freemarker.FreeMarkerUtil;
import com.renletro.service.fileimport.checker.DoubleColDataChecker;
import com.renletro.service.fileimport.checker.FloatColDataChecker;
import com.renletro.service.fileimport.checker.IColDataChecker;
import com.renletro.service.fileimport.checker.IntColDataChecker;
import com.renletro.service.fileimport.checker.LongColDataChecker;
import com.renletro.service.fileimport.checker.PatternColDataChecker;
import com.renletro.service.fileimport.checker.StringColDataChecker;
import com.renletro.service.fileimport.config.ColumnMapping;
import com.renletro.service.fileimport.config.ImportMapping;
import com.renletro.service.fileimport.config.ImportMappingConfig;
import com.renletro.service.fileimport.entity.SysCmImportMapping;
import com.renletro.service.fileimport.entity.SysCmImportRecord;
import com.renletro.service.fileimport.freemarker.GetColumnMethodTemplate;
import com.renletro.service.fileimport.freemarker.GetMappingTemplate;
import com.renletro.service.fileimport.func.TypeCastFunction;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileImportHelper {
	private static final Log log = LogFactory.getLog(FileImportHelper.class);
	
	/**
	 * Maps checker names to checkers. The six built-in names are registered here; checkCellData
	 * adds an entry for any other checker name the first time it is used, so all imports share
	 * this map and it grows at runtime.
	 */
	private static final Map<String, IColDataChecker> CHECKERS = new StringHashMap<IColDataChecker>(true);
	
	static {
		CHECKERS.put("int", new IntColDataChecker());
		CHECKERS.put("float", new FloatColDataChecker());
		CHECKERS.put("long", new LongColDataChecker());
		CHECKERS.put("double", new DoubleColDataChecker());
		CHECKERS.put("string", new StringColDataChecker());
		CHECKERS.put("pattern", new PatternColDataChecker());
	}

	public static ImportResult importFile(String mappingFile, String mappingId, Long importFileId, Map<String, Object> params) throws Exception {
		throw new Exception("该方法未实现，请不要使用");
	}
	
	/**
	 * The order of steps matters. processColumns gives each column its temporary C_n name and
	 * valid flag before saveRecordAndMapping stores them. The before-file listeners run before the
	 * record exists, so the event has no import id yet. Rows are committed every tranSize rows,
	 * and the finally block commits the rest. For example, with tranSize 100 and 250 rows, commits
	 * happen after rows 100 and 200, and the last 50 rows are committed in finally. With tranSize
	 * 0, all rows go in one commit.
	 */
	public static ImportResult importFile(
			Long importUser, ImportMapping mapping, 
			String fileName, Long fileId, File file,
			Map<String, Object> params) throws Exception {
		// Resets FreeMarker and registers the getImportMapping and getColumn template methods
		// before any query runs.
		init();
		
		if (mapping == null) {
			throw new Exception("请指定导入映射信息");
		}
		
		if (file == null) {
			throw new Exception("导入的文件为空");
		}
		
		// A null params is replaced with an empty map so that the later params.get calls and the
		// copy into queryParams work.
		if (params == null) {
			params = new HashMap<String, Object>();
		}
		
		// The result starts as a success. Only the check after the loop turns the code into ERROR,
		// and the message keeps the success text either way.
		final ImportResult result = new ImportResult();
		result.setCode(ImportResult.SUCCESS);
		result.setMessage(ImportResult.MESSAGE_SUCCESS);
		
		FileImportEvent event = new FileImportEvent();
		event.setResult(result);
		
		// 获取文件迭代器，用来迭代导入文件的每一行
		IFileRowIterator iterator = FileRowIteratorFactory.buildIterator(file, FileUtil.getType(fileName), params);
		
		// 对映射信息进行预处理，主要是为导入的列命名临时名字、确定是否有效以及进行必要的验证
		processColumns(mapping.getColumnMappings(), iterator.getColumnInfos(), StringUtil.valueOf(params.get("importFields")));
		
		
		event.setMapping(mapping);
		event.setParams(params);
		event.setFileId(fileId);
		event.setFileName(fileName);
		event.setImportUser(importUser);
		
		// Each listener class name is instantiated through ClassUtils.instanceObj in the
		// configured order. All four trigger methods call the listeners in this order.
		String[] listenerClasses = mapping.getListeners().toArray(new String[mapping.getListeners().size()]);
		IFileImportEventListener[] listeners = new IFileImportEventListener[listenerClasses.length];
		for (int i = 0; i < listeners.length; i++) {
			listeners[i] = ClassUtils.instanceObj(IFileImportEventListener.class, listenerClasses[i]);
		}
		
		// 调用导入之前的监听
		setListenerProcessResults(result, triggerBeforeFileProcess(event, listeners));
		
		// 记录导入的日志及映射信息
		Long importId = saveRecordAndMapping(event);
		
		// The event only gets the import id here, so before-file listeners never see it, while all
		// row and after-file listeners do.
		event.setImportId(importId);
		
		result.setMapping(mapping);
		result.setImportId(importId);
		
		// These are the parameters for the detail insert. They start as a copy of the caller's
		// params and add the import-level values; row_num and row are overwritten for every row.
		Map<String, Object> queryParams = new HashMap<String, Object>(params);
		queryParams.put("import_id", importId);
		queryParams.put("import_user", importUser);
		queryParams.put("status", 0);
		queryParams.put("colmappings", mapping.getColumnMappings());
		
		// This counts the rows processed so far. It is passed as the zero-based row_num, while the
		// event gets the one-based processRow and the iterator's own file row number.
		int rowCount = 0;
		DBManager.beginTransaction();
		
		int tranSize = mapping.getTranSize();	// 获取事务大小。为0代表不分多个事务进行提交
		
		try {
			while (iterator.hasNext()) {
				Map<String, Object> rowData = iterator.nextRow();
				event.setRowData(rowData);
				event.setFileRow(iterator.getRowNum());
				event.setProcessRow(rowCount + 1);
				
				// 调用导入行之前的监听
				setListenerProcessResults(result, triggerBeforeRowProcess(event, listeners));
				
				int idx = 0;
				
				// Every column mapping is visited, including masked and invalid ones, so each one
				// gets a value under its temporary name.
				for (ColumnMapping c : mapping.getColumnMappings()) {
					Object data = rowData.get(c.getSrcField());
					
					// A default is used only when the cell is null or blank, the default value is
					// not empty and the default type is "common" in any case. For example, a blank
					// cell with defType "COMMON" and defValue "N" becomes "N" and is then checked
					// like any other value.
					if ((data == null || StringUtil.isNull(StringUtil.valueOf(data))) && !StringUtil.isNull(c.getDefValue())
							&& "common".equalsIgnoreCase(c.getDefType())) {
						data = c.getDefValue();
					}
					
					// Check failures are added to the result as errors and do not throw, so the
					// row is still inserted below.
					checkCellData(event, c, data);
					
					// The row map keeps the raw value under the source field name and adds the
					// defaulted value under the C_n name assigned in processColumns.
					rowData.put(c.getTmpFieldName(), data);
					
					idx++;
				}
				
				queryParams.put("row_num", rowCount);
				queryParams.put("row", rowData);
				
				// One detail row is inserted per file row, inside the transaction that is
				// currently open.
				CommonQueryHelper.executeResQuery("/com/renletro/service/fileimport/Q_FILE_IMPORT.xml", 
						"Q_FILE_IMPORT_DETAIL_ADD", queryParams, QueryContext.create());
				
				// 调用导入行之后的监听
				setListenerProcessResults(result, triggerAfterRowProcess(event, listeners));
				
				++rowCount;
				
				// 按指定的事务大小进行提交事务
				if (tranSize > 0 && (rowCount % tranSize == 0)) {
					DBManager.commitTransaction();
					DBManager.beginTransaction();
				}
			}
		} finally {
			// This runs even when a listener, check or insert throws, so the rows already
			// processed are committed, not rolled back, before the exception propagates.
			DBManager.commitTransaction();
		}
		
		// 调用文件导入结束的监听
		setListenerProcessResults(result, triggerAfterFileProcess(event, listeners));
		
		// Any collected error, whether from a listener or a cell check, marks the whole import as
		// ERROR.
		if (result.getErrors() != null && result.getErrors().size() > 0) {
			result.setCode(ImportResult.ERROR);
		}
		
		return result;
	}

	/**
	 * Looks up the mapping by file and id in the default ImportMappingConfig and passes it on; if
	 * none is found, the delegate rejects the null mapping.
	 */
	public static ImportResult importFile(
			Long importUser, String mappingFile, String mappingId, 
			String fileName, Long fileId, File file,
			Map<String, Object> params) throws Exception {
		ImportMapping mapping = ImportMappingConfig.getDefault().getImportMapping(mappingFile, mappingId);
		
		return importFile(importUser, mapping, fileName, fileId, file, params);
	}
	
	/**
	 * Names the columns C_0, C_1 and so on in list order and sets each valid flag. A masked column
	 * is never valid; a required column is always valid. Otherwise a column is valid when
	 * importFields is empty or lists its source field. For example, with importFields "name, age"
	 * and the columns name, code (required) and a masked column, the flags are valid, valid and
	 * invalid. It throws when a checked column is missing from the header and has neither a
	 * sequence nor a default value.
	 */
	private static void processColumns(List<ColumnMapping> src, Set<Map.Entry<Integer, String>> colInfos, String importFields) throws Exception {
		
		if (StringUtil.isNull(importFields) || src == null) {
			importFields = "";	// 认定全部字段有效
		}
		
		String[] fields = StringUtil.isNull(importFields) ? new String[0] : importFields.split(",");//以逗号分割传入的字符串
		
		for (int i = 0; i < fields.length; i++) {
			fields[i] = StringUtil.trim(fields[i]);
		}
		
		// Sorting is required because the binarySearch calls below only work on a sorted array.
		Arrays.sort(fields);
		
		int idx = 0;
		for (ColumnMapping c : src) {
			c.setTmpFieldName(new StringBuilder("C_").append(idx++).toString());
			
			if (c.isMask()) {
				c.setValid(false);
			} else {
				if (c.isRequire() || fields.length == 0) {
					c.setValid(true);
				} else {
					c.setValid(Arrays.binarySearch(fields, c.getSrcField()) >= 0);
				}
			}
			
			// Masked columns and non-required columns that are not listed skip the header check.
			// Because a search in an empty array always fails, when importFields is empty only
			// required columns are checked against the header.
			if (c.isMask() 
					|| (!c.isRequire() && Arrays.binarySearch(fields, c.getSrcField()) < 0)) {
				continue;
			}
			
			boolean exists = false;
			// The source field is compared with each header name through StringUtil.isEquals.
			for (Map.Entry<Integer, String> ci : colInfos) {
				if (StringUtil.isEquals(c.getSrcField(), ci.getValue(), true)) {
					exists = true;
					break;
				}
			}
			
			// A column that is missing from the file is still accepted when a sequence or a
			// default value can supply its data.
			if (!exists && StringUtil.isNull(c.getSequence()) && StringUtil.isNull(c.getDefValue())) {
				throw new Exception(new StringBuilder("导入的文件必需提供 [").append(c.getSrcField()).append("] 列").toString());
			}
		}
	}
	
	/**
	 * Adds the message of each listener result that is non-null and not SUCCESS; null results
	 * count as success. The result code is not changed here.
	 */
	private static void setListenerProcessResults(ImportResult result, ListenerProcessResult[] processResults) {
		if (processResults != null) {
			for (ListenerProcessResult r : processResults) {
				if (r == null || r.getCode() == ListenerProcessResult.SUCCESS) {
					continue;
				}
				
				result.addError(r.getMessage());
			}
		}
	}
	
	/**
	 * Takes the id from the sequence, then writes the record (status -1) and one mapping row per
	 * column in its own transaction. On failure that transaction is rolled back and the error is
	 * rethrown.
	 */
	private static Long saveRecordAndMapping(final FileImportEvent event) throws Exception {
		Long import_id = OracleHelper.getSequnceNext("SYS_CM_IMPORT_RECORD_SEQ");
		Map<String, Object> tmpParam = new HashMap<String, Object>(event.getParams());
		
		SysCmImportRecord record = new SysCmImportRecord();
		record.setFile_id(event.getFileId());
		record.setId(import_id);
		record.setImplication(event.getMapping().getName());
		record.setType(event.getMapping().getType());
		record.setStatus(-1);
		record.setImport_user(event.getImportUser());
		tmpParam.put("record", record);
		
		int idx = 0;
		
		DBManager.beginTransaction();
		try {
			QueryContext cxt = QueryContext.create();
			CommonQueryHelper.executeResQuery("/com/renletro/service/fileimport/Q_FILE_IMPORT.xml", 
					"Q_FILE_IMPORT_RECORD_ADD", tmpParam, cxt);
			
			SysCmImportMapping m = new SysCmImportMapping();
			// The same SysCmImportMapping instance is reused for every column. The fields set here
			// and in copyMapping are overwritten on each pass before the insert runs.
			for (ColumnMapping c : event.getMapping().getColumnMappings()) {
				m.setImport_id(import_id);
				m.setTmp_field_name(c.getTmpFieldName());
				m.setCol_cate(c.getColCate());
				// The stored flag is 0 for a valid column and 1 for an invalid one.
				m.setValid_flag(c.isValid() ? 0 : 1);
				
				copyMapping(c, m);
				
				tmpParam.put("mapping", m);
				CommonQueryHelper.executeResQuery("/com/renletro/service/fileimport/Q_FILE_IMPORT.xml", 
						"Q_FILE_IMPORT_MAPPING_ADD", tmpParam, cxt);
				
			}
			DBManager.commitTransaction();
		} catch (Exception ex) {
			DBManager.rollBackTransaction();
			throw ex;
		}
		
		return import_id;
	}
	
	/**
	 * Copies the column definition onto the mapping row. The key and null flags are stored as the
	 * strings "true" or "false".
	 */
	private static void copyMapping(ColumnMapping src, SysCmImportMapping dist) {
		dist.setSrc_col_name(src.getSrcField());
		dist.setTable_name(src.getDistTable());
		dist.setTable_col_name(src.getDistField());
		dist.setTable_col_type(src.getFieldTypeName());
		dist.setIs_key(String.valueOf(src.isKey()));
		dist.setNull_able(String.valueOf(src.isNull()));
		dist.setSequence_name(src.getSequence());
		dist.setDef_eval(src.getDefEval());
		dist.setDef_type(src.getDefType());
		dist.setDef_value(src.getDefValue());
	}
	
	/**
	 * A blank value produces an error only when the column has no sequence and does not allow
	 * null; blank values are never passed to a checker. Any exception is logged and turned into an
	 * error message, so this method never throws and the import continues.
	 */
	private static void checkCellData(FileImportEvent event, ColumnMapping col, Object cellData) {
		try {
			if (cellData == null || StringUtil.isNull(StringUtil.valueOf(cellData))) {
				if (StringUtil.isNull(col.getSequence()) && !col.isNull()) {
					event.getResult().addError(new StringBuilder("第 [").append(event.getFileRow())
							.append("] 行的 [").append(col.getSrcField()).append("] 列不能为空").toString());
				}
				
				return;
			}
			
			String checker = col.getChecker();
			
			if (StringUtil.isNull(checker)) {
				return;
			}
			
			String fmt = col.getFmt();
			
			// An unknown checker name is treated as a class name: it is instantiated once and
			// cached in CHECKERS for later cells and imports.
			IColDataChecker ichecker = CHECKERS.get(checker);
			if (ichecker == null) {
				ichecker = ClassUtils.instanceObj(IColDataChecker.class, checker);
				CHECKERS.put(checker, ichecker);
			}
			
			String error = ichecker.checkColData(event.getMapping(), col, cellData, fmt);
			if (!StringUtil.isNull(error)) {
				event.getResult().addError(new StringBuilder("第 [").append(event.getFileRow())
						.append("] 行的 [").append(col.getSrcField()).append("] 列不正确，").append(error).toString());
			}
		} catch (Exception ex) {
			log.error("导入数据校验失败", ex);
			
			event.getResult().addError(new StringBuilder("对第 [").append(event.getFileRow())
					.append("] 行的 [").append(col.getSrcField()).append("] 列进行数据校验时发生错误，信息：")
					.append(ex.getMessage()).toString());
		}
	}
	
	/**
	 * Calls each listener in order and returns one result per listener, possibly null. An
	 * exception from a listener stops the loop and propagates out of importFile.
	 */
	private static ListenerProcessResult[] triggerBeforeFileProcess(FileImportEvent event, IFileImportEventListener... listeners) throws Exception {
		ListenerProcessResult[] results = new ListenerProcessResult[listeners.length];
		
		for (int i = 0; i < listeners.length; i++) {
			results[i] = listeners[i].beforeFileProcess(event);
		}
		
		return results;
	}
	private static ListenerProcessResult[] triggerAfterFileProcess(FileImportEvent event, IFileImportEventListener... listeners) throws Exception {
		ListenerProcessResult[] results = new ListenerProcessResult[listeners.length];
		
		for (int i = 0; i < listeners.length; i++) {
			results[i] = listeners[i].afterFileProcess(event);
		}
		
		return results;
	}
	
	private static ListenerProcessResult[] triggerBeforeRowProcess(FileImportEvent event, IFileImportEventListener... listeners) throws Exception {
		ListenerProcessResult[] results = new ListenerProcessResult[listeners.length];
		
		for (int i = 0; i < listeners.length; i++) {
			results[i] = listeners[i].beforeRowProcess(event);
		}
		
		return results;
	}
	private static ListenerProcessResult[] triggerAfterRowProcess(FileImportEvent event, IFileImportEventListener... listeners) throws Exception {
		ListenerProcessResult[] results = new ListenerProcessResult[listeners.length];
		
		for (int i = 0; i < listeners.length; i++) {
			results[i] = listeners[i].afterRowProcess(event);
		}
		
		return results;
	}
	
	/**
	 * Runs the cancel query with the import id as its only parameter.
	 */
	public static void cancelImport(Long importId) throws Exception {
		init();
		
		CommonQueryHelper.executeResQuery("/com/renletro/service/fileimport/Q_FILE_IMPORT.xml", 
				"Q_FILE_IMPORT_CANCEL", ParamHelper.create(
						new String[]{"importId"}, 
						new Object[]{importId}), QueryContext.create());
	}
	
	/**
	 * Loads the import record and its mapping rows in one QueryContext and groups the mappings by
	 * table name. Each group is a map with a "name" and a "columns" list, and the groups are
	 * passed as "tables". For example, mappings for tables A, A and B give two groups: A with two
	 * columns and B with one. The order of the groups follows HashMap order, not the order of the
	 * rows.
	 */
	public static void confirnImport(Long importId) throws Exception {
		init();
		
		QueryContext cxt = QueryContext.create();
		SysCmImportRecord record = CommonQueryHelper.executeResQuery(
				"/com/renletro/service/fileimport/Q_FILE_IMPORT.xml", "Q_FILE_IMPORT_RECORD_INFO", 
				ParamHelper.create(new String[]{"id"}, new Object[]{importId}), cxt, 
				new BeanHandler<SysCmImportRecord>(SysCmImportRecord.class));
		
		List<SysCmImportMapping> mappingList = 
			CommonQueryHelper.executeResQuery(
					"/com/renletro/service/fileimport/Q_FILE_IMPORT.xml", "Q_FILE_IMPORT_MAPPING_LIST", 
					ParamHelper.create(new String[]{"import_id"}, new Object[]{importId}), cxt, 
					new BeanListHandler<SysCmImportMapping>(SysCmImportMapping.class));
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("import_id", importId);
		
		Map<String, Map<String, Object>> tables = new HashMap<String, Map<String,Object>>();
		
		for (SysCmImportMapping m : mappingList) {
			String tableName = m.getTable_name();
			
			Map<String, Object> table = tables.get(tableName);
			if (table == null) {
				table = new HashMap<String, Object>();
				tables.put(tableName, table);
				table.put("name", tableName);
			}
			
			@SuppressWarnings("unchecked")
			List<SysCmImportMapping> tmp = (List<SysCmImportMapping>) table.get("columns");
			if (tmp == null) {
				tmp = new ArrayList<SysCmImportMapping>();
				table.put("columns", tmp);
			}
			
			tmp.add(m);
		}
		
		params.put("tables", tables.values());
		
		String queryId = null;
		// The confirm query depends on the record type; the type "insert", in any case, selects
		// the insert confirm query.
		if ("insert".equalsIgnoreCase(record.getType())) {
			queryId = "Q_FILE_IMPORT_CONFIRM_INSERT";
		}
		
		// TypeCastFunction is registered before the confirm query runs.
		FunctionHelper.registerFunction(new TypeCastFunction());
		CommonQueryHelper.executeResQuery("/com/renletro/service/fileimport/Q_FILE_IMPORT.xml", 
				queryId, 
				params, cxt);
	}
	
	/**
	 * Both importFile and the two confirm and cancel entry points call this first, so each call
	 * rebuilds the FreeMarker state with the two template methods.
	 */
	private static void init() {
		FreeMarkerUtil.reset(null);
		
		FreeMarkerUtil.registerMethod("getImportMapping", new GetMappingTemplate());
		FreeMarkerUtil.registerMethod("getColumn", new GetColumnMethodTemplate());
	}
	
	/**
	 * Prints the configured statement of the record-add query from the import query file.
	 */
	public static void main(String[] args) throws Exception {
		String file = "/com/renletro/service/fileimport/Q_FILE_IMPORT.xml";
		String id = "Q_FILE_IMPORT_RECORD_ADD";
		
		Query qry = QueryConfig.defaultConfig().getQuery(file, id, 1);
		System.out.println(qry.getStmt());
	}
}
