/*
 * Write access for object metadata: inserting a table returns its new id, which the column insert
 * takes as its parent.
 */
package com.renletro.framework.codegen.dao;

import com.renletro.rdcp.dbdesign.entity.PDMColumn;
import com.renletro.rdcp.dbdesign.entity.PDMTable;
import com.renletro.framework.spring.IDao;

public interface IObjInfoDao extends IDao
{
	public long insert(PDMTable table)throws Exception;
	public void insert(PDMColumn column,long table_id,int key)throws Exception;
}
