/*
 * Read access to stored object metadata: one lookup for a table's name and code by id, one for all
 * its attribute rows.
 */
package com.renletro.framework.codegen.dao;

import com.renletro.framework.codegen.entity.TableAttrs;
import com.renletro.framework.codegen.entity.TableObj;
import com.renletro.framework.spring.IDao;

import java.util.List;

public interface ICodeGenDao extends IDao
{
	public TableObj findObj(long id)throws Exception;
	public List<TableAttrs> findAttr(long id)throws Exception;
}
