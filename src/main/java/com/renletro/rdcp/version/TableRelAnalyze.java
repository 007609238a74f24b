/*
 * Deletes rows in related tables depth-first, from a master table down through its slaves.
 * formalDateDel takes the relations to process and a map from slave table name to linking values.
 * For each relation it uses RelValueHandler to gather the values its children need, recurses on
 * them, and only then deletes the slave rows, so child rows go before their parents.
 */
package com.renletro.rdcp.version;

import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.rdcp.entity.RDCVersionObjRel;
import com.renletro.rdcp.entity.RDCVersionObjRelCol;

import java.util.List;
import java.util.Map;

class TableRelAnalyze {
	//versionObjRelColMap 以关联关系的 REL_ID 为key值
	private final Map versionObjRelColMap;
	/**
	 * Keyed by master table name, each entry lists the relations that start from that table; a
	 * slave table found here has children to descend into.
	 */
	private final Map versionObjRelMap;
	
	TableRelAnalyze(Map versionObjRelColMap, Map versionObjRelMap){
		this.versionObjRelColMap = versionObjRelColMap;
		this.versionObjRelMap = versionObjRelMap;
	}
	
	public void formalDateDel(List<RDCVersionObjRel> versionObjRelList, Map<String, List> valueMap) throws Exception{
		if(versionObjRelList.size()>0) {
			for(RDCVersionObjRel versionObjRel :versionObjRelList) {
				RDCVersionObjRelCol versionObjRelCol = (RDCVersionObjRelCol) versionObjRelColMap.get(versionObjRel.getID());
				//获取从表关联字段的值
				Object[] values = valueMap.get(versionObjRel.getSLAVE_TABLE()).toArray(); 
				// One placeholder per linking value: for values [5, 7] the loop yields "?,?", and
				// the same array is bound to both the select and the delete.
				String sqlValue="";
				for (int i = 0; i < values.length; i++) {
					if (i > 0) {				
						sqlValue += ",";
					}
					sqlValue += "?";
				} 
				//向下递归删除
				
				if (versionObjRelMap.get(versionObjRel.getSLAVE_TABLE()) != null) {
					String queryField = "";
					int index = 0;
					for (RDCVersionObjRel _versionObjRel :(List<RDCVersionObjRel>) versionObjRelMap.get(versionObjRel.getSLAVE_TABLE())) {
						if(index > 0) { 
							queryField += ",";
						}
						// Labels each child's master column with the child's slave table name,
						// which is the label RelValueHandler reads; master column ID for child
						// table T2 gives "ID T2".
						queryField += ((RDCVersionObjRelCol) versionObjRelColMap.get(_versionObjRel.getID())).getMASTER_COL() + " " +_versionObjRel.getSLAVE_TABLE();
						index ++;   
					}
					//查询master表字段SQL
					String MTKeyValue = "select "+ queryField +" from "+ versionObjRel.getSLAVE_TABLE() +" where " + versionObjRelCol.getSLAVE_COL()+ " in("+sqlValue+")";
					
					//创建ResultSetHandler，用于获取master表的值
					Map<String, List> _valueMap = QueryRunner.queryResultSet(MTKeyValue, values, new RelValueHandler(versionObjRelMap, versionObjRel));
					if (_valueMap.size()>0) {
						formalDateDel((List<RDCVersionObjRel>) versionObjRelMap.get(versionObjRel.getSLAVE_TABLE()), _valueMap);
					}
				}
				
				//删除
				String deleteSql = "delete " + versionObjRel.getSLAVE_TABLE() + " where " + versionObjRelCol.getSLAVE_COL() + " in (" + sqlValue +")";
				// Runs after the recursive call because the child query above still needs these
				// slave rows to find the children's linking values.
				QueryRunner.update(deleteSql, values);
			}
		}
	}
}
