/*
 * Caches field definitions, field source plugins and field editor plugins in three static maps,
 * each filled by a named query in the shared Q_RDC_MOD.xml query file. The maps are first filled
 * when the class loads. Fields are keyed "tableCode.fieldCode". Sources and editors are keyed by
 * their CODE column, built from IMPL_CLASS and then given INIT_PARAMS. Each map is locked on
 * itself, so a reload's clear-and-refill never interleaves with a lookup on that same map. Load
 * errors are logged instead of thrown.
 */
package com.renletro.rdcp.modeling;

import com.renletro.foundation.dbutil.ResultSetBeanConverter;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.utils.ClassUtils;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.CommonQueryHelper;
import com.renletro.framework.core.Log;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class FieldFactory {
	private static Map<String, IFieldSource> SOURCE_MAP = new HashMap<String, IFieldSource>();
	private static Map<String, IFieldEditor> EDITOR_MAP = new HashMap<String, IFieldEditor>();
	/**
	 * Key is the row's table code, a dot, then the field code, for example "ORDERS.AMOUNT".
	 */
	private static Map<String, Field> FIELD_MAP = new HashMap<String, Field>();
	
	static {
		// Runs all three queries the first time the class is touched, so the query helper and
		// database must already be usable at that point.
		init();
	}
	
	/**
	 * A private constructor on an abstract class means no instances or subclasses outside this
	 * file; everything goes through the static methods.
	 */
	private FieldFactory(){}
	
	private static void init(){
		reload();
	}
	
	/**
	 * 重新加载字段信息
	 */
	public static void reloadFields(final String tableCode){
		try {
			Map params = new HashMap();
			// With a table code, only that table's fields are replaced; without one, the whole
			// field map is rebuilt.
			if(!StringUtil.isNull(tableCode)){
				params.put("table_code", tableCode);
			}
			CommonQueryHelper.executeResQuery(
					"/com/renletro/rdcp/modeling/Q_RDC_MOD.xml", 
					"Q_FIELD_LIST", 
					params, 
					new ResultSetHandler<Object>() {
						public Object handle(ResultSet rs) throws Exception {
							ResultSetBeanConverter<Field> converter = 
								new ResultSetBeanConverter<Field>(
										rs.getMetaData(), Field.class);
							// Holding the lock across removal and refill means readers see either
							// the old field set for the table or the new one, never a mix.
							synchronized (FIELD_MAP) {
								// 如果表不为空，则只刷新该表的字段
								if(!StringUtil.isNull(tableCode)){
									Set<String> keys = FIELD_MAP.keySet();
									// Matching is case-insensitive and includes the dot, so
									// tableCode "ord" removes "ORD.ID" and "Ord.NAME" but not
									// "ORDERS.ID".
									String pre = tableCode.toUpperCase()+".";
									Iterator<String> it = keys.iterator();
									while(it.hasNext()){
										// Removing through the iterator avoids a
										// ConcurrentModificationException while walking the key
										// set.
										if(it.next().toUpperCase().startsWith(pre)){
											it.remove();
										}
									}
								}else{
									FIELD_MAP.clear();
								}
								while(rs.next()){
									Field field = new Field();
									converter.convert(rs, field);
									// Rows producing the same key overwrite each other, so the
									// last row wins.
									FIELD_MAP.put(
											field.getTable().getCode()+
											"."+
											field.getCode(),
											field); 
								}
							}
							
							return null;
						}
					});
		} catch (Exception ex) {
			Log.error("加载字段信息发现错误", ex); 
		}
	}
	
	/**
	 * 重新加载字段来源
	 */
	public static void reloadSources(){
		try {
			CommonQueryHelper.executeResQuery(
					"/com/renletro/rdcp/modeling/Q_RDC_MOD.xml", 
					"Q_FIELD_SOURCE_LIST", 
					null, 
					new ResultSetHandler<Object>() {
						public Object handle(ResultSet rs) throws Exception {
							synchronized (SOURCE_MAP) {
								SOURCE_MAP.clear();
								while(rs.next()){
									String code = rs.getString("CODE");
									String impl = rs.getString("IMPL_CLASS");
									String params = rs.getString("INIT_PARAMS");
									// The per-row try lets one bad implementation class be skipped
									// while the rest still load; getSource then returns null for
									// its code.
									try {
										IFieldSource src = 
											ClassUtils.instanceObj(IFieldSource.class, 
													impl);
										src.init(params);
										SOURCE_MAP.put(code, src);
									} catch (Exception ex) {
										Log.error("初始化字段来源失败", ex);
									} 
								}
							}
							
							return null;
						}
					});
		} catch (Exception ex) {
			Log.error("加载字段来源发现错误", ex); 
		}
	}
	
	/**
	 * 重新加载字段编辑器
	 */
	public static void reloadEditors(){
		try {
			CommonQueryHelper.executeResQuery(
					"/com/renletro/rdcp/modeling/Q_RDC_MOD.xml", 
					"Q_FIELD_EDITOR_LIST", 
					null, 
					new ResultSetHandler<Object>() {
						public Object handle(ResultSet rs) throws Exception {
							synchronized (EDITOR_MAP) {
								EDITOR_MAP.clear();
								while(rs.next()){
									String code = rs.getString("CODE");
									String impl = rs.getString("IMPL_CLASS");
									String params = rs.getString("INIT_PARAMS");
									try {
										IFieldEditor edt = 
											ClassUtils.instanceObj(IFieldEditor.class, 
													impl);
										edt.init(params);
										EDITOR_MAP.put(code, edt);
									} catch (Exception ex) {
										Log.error("初始化字段编辑器失败", ex);
									} 
								}
							}
							
							return null;
						}
					});
		} catch (Exception ex) {
			Log.error("加载字段编辑器发现错误", ex); 
		}
	}
	
	/**
	 * 重新加载字段、字段来源、字段编辑器信息
	 */
	public static void reload(){
		// Loads fields for every table, then sources, then editors; each step catches its own
		// errors, so a failure in one does not stop the others.
		reloadFields(null);
		reloadSources();
		reloadEditors();
	}
	
	/**
	 * 根据编码获取字段编辑器
	 * @param code
	 * @return
	 */
	public static IFieldEditor getEditor(String code){
		synchronized (EDITOR_MAP) {
			return EDITOR_MAP.get(code);
		}
	}
	
	/**
	 * 根据编码获取字段来源
	 * @param code
	 * @return
	 */
	public static IFieldSource getSource(String code){
		synchronized (SOURCE_MAP) {
			return SOURCE_MAP.get(code);
		}
	}
	
	/**
	 * 根据数据库表编码、字段编码获取字段信息
	 * @param tableCode
	 * @param fieldCode
	 * @return
	 */
	public static Field getField(String tableCode, String fieldCode){
		synchronized (FIELD_MAP) {
			// Exact, case-sensitive key lookup, unlike getFields, which matches the table prefix
			// ignoring case.
			return FIELD_MAP.get(tableCode+"."+fieldCode);
		}
	}
	
	/**
	 * 根据表编码获取所有字段
	 * @param tableCode
	 * @return
	 */
	public static Field[] getFields(String tableCode){
		synchronized (FIELD_MAP) {
			List<Field> fields = new ArrayList<Field>();
			for(Map.Entry<String, Field> e: FIELD_MAP.entrySet()){
				// tableCode must be non-null, since toUpperCase is called on it for every entry.
				if(e.getKey().toUpperCase().
						startsWith(tableCode.toUpperCase()+".")){
					fields.add(e.getValue());
				}
			}
			// Returns a new array each call, in HashMap iteration order, which is not sorted by
			// field.
			return fields.toArray(new Field[fields.size()]);
		}
	}
	
	/**
	 * 根据编码（表编码.字段编码）获取字段信息
	 * @param code
	 * @return
	 */
	public static Field getField(String code){
		synchronized (FIELD_MAP) {
			// code must match the stored key exactly, including case.
			return FIELD_MAP.get(code);
		}
	}
}
