/*
 * Reads one table's metadata with parameterized queries through QueryRunner and maps the rows onto
 * TableObj or TableAttrs beans.
 */
package com.renletro.framework.codegen.dao.impl;

import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.framework.codegen.dao.ICodeGenDao;
import com.renletro.framework.codegen.entity.TableAttrs;
import com.renletro.framework.codegen.entity.TableObj;

import java.util.List;

public class CodeGenDaoImpl implements ICodeGenDao
{
	public TableObj findObj(long id) throws Exception
	{
		// Only name and code are selected, aliased to TableObj's TABLE_NAME and TABLE_CODE
		// properties, and TABLE_ID is not selected.
		String sql = "select obj.name as TABLE_NAME,obj.code as TABLE_CODE from core_b_obj_info obj where obj.id = ?";
		TableObj obj_name =  QueryRunner.queryBean(sql, new Object[]{id}, TableObj.class);
		return obj_name;
	}

	public List<TableAttrs> findAttr(long id) throws Exception
	{
		// Returns every attribute row of the object, with aliases matching TableAttrs properties.
		String sql = "select t.code as CODE,t.name as NAME,t.type as TYPE,t.length as LENGTH,t.key as KEY,t.precision from core_b_obj_attr_info t where t.obj_id = ?";
		return QueryRunner.queryBeanList(sql, new Object[]{id}, TableAttrs.class);
	}
}
