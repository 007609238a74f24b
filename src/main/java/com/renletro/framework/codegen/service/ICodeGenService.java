/*
 * Service contract over ICodeGenDao that assembles a table's name, code and attribute lists into
 * one TableObj by id.
 */
package com.renletro.framework.codegen.service;

import com.renletro.framework.codegen.dao.ICodeGenDao;
import com.renletro.framework.codegen.entity.TableObj;
import com.renletro.framework.spring.IService;

public interface ICodeGenService extends IService<ICodeGenDao>
{
	public TableObj getInfo(long id)throws Exception;
}
