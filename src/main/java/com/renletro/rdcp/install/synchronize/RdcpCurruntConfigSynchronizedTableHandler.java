/*
 * Synchronizes a current-config table by system code, then every table that references it, walking
 * ConfigDataHelper's reference map depth first. Each table is copied by a fresh
 * ClobSysTableSynchronizedTableHandler, which takes its filter from the slaveProperty entry in
 * params. The shared params map carries state between levels: _rdcp_master_table names the top
 * table, colname and slaveProperty are rewritten for each reference, and _rdcp_child_where_expr
 * holds the top-level key subquery that deeper filters nest inside.
 */
package com.renletro.rdcp.install.synchronize;

import com.renletro.foundation.utils.StringUtil;
import com.renletro.rdcp.entity.RDCVersionObjRel;
import com.renletro.rdcp.entity.RDCVersionObjRelCol;
import com.renletro.rdcp.install.ISynchronizedTableHandler;
import com.renletro.rdcp.install.common.ConfigDataHelper;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * <p>同步RDCP 当前配置版本表及引用它的表并处理其外键</p>
 */
public class RdcpCurruntConfigSynchronizedTableHandler extends AbstractSyncTableHandler {

	@Override
	public void synchronize(String tablename, String syscode, Map<String, Object> params) throws Exception {
		// Only the outermost call records the master table; recursive calls for slave tables keep
		// it, so getSlaveWhereExpr can tell direct references from deeper ones.
		if(!params.containsKey("_rdcp_master_table")) {
			params.put("_rdcp_master_table", tablename);
		}
		ISynchronizedTableHandler handler = new ClobSysTableSynchronizedTableHandler();
		// For the top table, unless params already holds slaveProperty, the child handler builds
		// its own sys_code filter. A recorded failure throws here and stops the walk.
		syncOrThrow(handler, tablename, syscode, params);
		List<RDCVersionObjRel> rels = ConfigDataHelper.getConfigTableRef().get(tablename);
		// A table with no referencing tables ends this branch of the walk.
		if(rels == null) {
			return;
		}
		// Recurses through synchronize on this instance, so slaves of slaves follow. Params is shared, so
		// slaveProperty and colname stay set across iterations.
		for(RDCVersionObjRel rel : rels) {
			WhereProperty slaveProperty = getSlaveWhereExpr(rel, syscode, params);
			params.put("slaveProperty", slaveProperty);
			synchronize(rel.getSLAVE_TABLE(), syscode, params);
		}
	}

	private WhereProperty getSlaveWhereExpr(RDCVersionObjRel ref, String syscode, Map<String, Object> params) {
		RDCVersionObjRelCol rel = null;
		// Takes the first column pair whose REL_ID matches the reference id.
		for(RDCVersionObjRelCol colRef : ConfigDataHelper.getConfigTableColRef()) {
			if (colRef.getREL_ID().equals(ref.getID())) {
				rel = colRef;
				break;
			}
		}
		StringBuffer buffer = new StringBuffer();
		String tablename = (String)params.get("_rdcp_master_table");
		WhereProperty property = null;
		// A direct reference from the top table keeps slave rows whose column is among the
		// master's keys for this system code, narrowed by objIds. Example: slave column MID,
		// master column ID, master M, system S and objIds {3,7} give " where MID in (select ID
		// from M where sys_code = 'S'  and ID in (3,7)) ".
		if(ref.getMASTER_TABLE().equals(tablename)) {
			buffer.append(" where ").append(rel.getSLAVE_COL()).append(" in (").append("select ").
			append(rel.getMASTER_COL()).append(" from ");
			buffer.append(ref.getMASTER_TABLE()).append(" where sys_code = '").append(syscode).append("' ");
			// Sets colname so getWhereExpression builds its in-list on the master key column; the
			// entry stays in the shared params afterward.
			params.put("colname", rel.getMASTER_COL());
			property = getWhereExpression(buffer.toString(), params);
			// Closes the subquery in the live buffer. The base string was left open so the objIds
			// clause lands inside it.
			property.getBuffer().append(") ");
			// Built fresh because the inherited delete names the master table stored by sync; this
			// one applies the same filter to the slave table.
			StringBuffer deleteSql = new StringBuffer("delete from "+ref.getSLAVE_TABLE());
			deleteSql.append(buffer.toString());
			if(!StringUtil.isNull(property.getInFunction())) {
				deleteSql.append(" and ");
				deleteSql.append(property.getInFunction());
			}
			deleteSql.append(") ");
			property.setDeleteSql(deleteSql.toString());
			// Only the first direct reference stores the master-key subquery, the one inside this
			// filter's parentheses. Deeper levels filter through it.
			if(!params.containsKey("_rdcp_child_where_expr")) {
				String where = property.getStr();
				// For the example filter this stores "select ID from M where sys_code = 'S'  and
				// ID in (3,7)", the text between the first '(' and the last ')'.
				params.put("_rdcp_child_where_expr", where.substring(where.indexOf("(") + 1, where.lastIndexOf(")")));
			}
		} else {
			// A deeper reference keeps slave rows whose master rows have their own referencing
			// column, found by getRelCol, inside the stored top-level subquery. Values are inline,
			// so no parameters are bound.
			property = new WhereProperty();
			StringBuffer whereExpr = new StringBuffer();
			String subWhereExpr = (String)params.get("_rdcp_child_where_expr");
			whereExpr.append(" where ").append(rel.getSLAVE_COL()).append(" in (").append(" select ").
			append(rel.getMASTER_COL()).append(" from ").append(ref.getMASTER_TABLE()).append(" where ").
			append(getRelCol(ref.getMASTER_TABLE())).append(" in (").append(subWhereExpr).append(")").append(")");
			property.setStr(whereExpr);
			property.setParams(new Object[] {});
			StringBuffer deleteSql = new StringBuffer("delete from "+ref.getSLAVE_TABLE());
			// Without objIds, the delete statement has no where clause and covers the whole slave
			// table.
			if(params.get("objIds") != null && ((long[])params.get("objIds")).length != 0) {
				deleteSql.append(whereExpr);
			}
			property.setDeleteSql(deleteSql.toString());
		}
		return property;
	}

	/**
	 * Returns the slave column of the first reference, in map iteration order, that has this table
	 * as its slave and a matching column pair, or null when none does.
	 */
	private String getRelCol(String tablename) {
		for(Map.Entry e : ConfigDataHelper.getConfigTableRef().entrySet()) {
			for(RDCVersionObjRel colRef : (List<RDCVersionObjRel>) e.getValue()) {
				if(colRef.getSLAVE_TABLE().equals(tablename)) {
					for(RDCVersionObjRelCol rel : ConfigDataHelper.getConfigTableColRef()) {
						if(Objects.equals(rel.getREL_ID(), colRef.getID())) {
							return rel.getSLAVE_COL();
						}
					}
				}
			}
		}
		return null;
	}
}
