/*
 * Writes parsed model tables and columns into the object metadata tables, the table first so its
 * id can key the columns.
 */
package com.renletro.framework.codegen.dao.impl;

import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.oracle.OracleHelper;
import com.renletro.framework.codegen.dao.IObjInfoDao;
import com.renletro.rdcp.dbdesign.entity.PDMColumn;
import com.renletro.rdcp.dbdesign.entity.PDMTable;

public class ObjInfoDaoImpl implements IObjInfoDao
{
	public long insert(PDMTable table) throws Exception
	{
		// The id is drawn from the sequence before the insert, so it can be returned to the caller
		// without a second query.
		long id = OracleHelper.getSequnceNext("CORE_B_OBJ_INFO_SEQ");
		String sql = "insert into core_b_obj_info (ID,CODE,NAME) values (?,?,?)";
		QueryRunner.update(sql,id,table.getCode(),table.getName());
		return id;
	}
	
	public void insert(PDMColumn column,long obj_id,int key)throws Exception
	{
		// Each column row takes its own id from the sequence inside the SQL, and key is stored
		// exactly as passed.
		String sql = "insert into core_b_obj_attr_info (id,obj_id,code,name,type,length,precision,key)" 
					+ "values (core_b_obj_attr_info_seq.nextval,?,?,?,?,?,?,?)";
		QueryRunner.update(sql,obj_id,column.getCode(),column.getName(),column.getDataType(),column.getLength(),column.getPrecision(),key);
	}
}
