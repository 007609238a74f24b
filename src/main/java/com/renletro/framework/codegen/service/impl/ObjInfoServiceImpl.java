/*
 * Stores a parsed PDM model. For each table it inserts the table row, takes the returned id, and
 * inserts each of the table's columns under that id. Rows are written one statement at a time, in
 * iteration order.
 */
package com.renletro.framework.codegen.service.impl;

import com.renletro.framework.codegen.dao.IObjInfoDao;
import com.renletro.framework.codegen.dao.impl.ObjInfoDaoImpl;
import com.renletro.framework.codegen.service.IObjInfoService;
import com.renletro.rdcp.dbdesign.entity.PDM;
import com.renletro.rdcp.dbdesign.entity.PDMColumn;
import com.renletro.rdcp.dbdesign.entity.PDMTable;
import com.renletro.framework.spring.BaseService;

import java.util.Iterator;

public class ObjInfoServiceImpl extends BaseService<IObjInfoDao> implements
		IObjInfoService
{
	public ObjInfoServiceImpl()
	{
		setDao(new ObjInfoDaoImpl());
	}

	public void prepare(PDM pdm)throws Exception
	{
		Iterator i = pdm.getTables().iterator();
		while(i.hasNext())
		{
			PDMTable table = (PDMTable) i.next();
			long table_id = getDao().insert(table);
			Iterator c = table.getColumns().iterator();
			while(c.hasNext())
			{
				PDMColumn column = (PDMColumn) c.next();
				System.out.println(table.getPrimaryKey().getId());
				System.out.println(column.getId());
				// Collapses the column's key flag to the stored key value: a flag of 0 stays 0,
				// and any other flag, such as 2, becomes 1.
				if(column.getKey_flag() == 0)
				{
					getDao().insert(column,table_id,0);
				} else
				{
					getDao().insert(column,table_id,1);
				}
			}
		}
	}
}
