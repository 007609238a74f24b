/*
 * Builds a TableObj for code generation. It loads the table row and then its attribute rows from
 * CodeGenDaoImpl, and sorts each attribute into either the key list or the aligned field lists.
 */
package com.renletro.framework.codegen.service.impl;

import com.renletro.framework.codegen.dao.ICodeGenDao;
import com.renletro.framework.codegen.dao.impl.CodeGenDaoImpl;
import com.renletro.framework.codegen.entity.TableAttrs;
import com.renletro.framework.codegen.entity.TableObj;
import com.renletro.framework.codegen.service.ICodeGenService;
import com.renletro.framework.spring.BaseService;

import java.util.Iterator;
import java.util.List;

public class CodeGenServiceImpl extends BaseService<ICodeGenDao> implements
		ICodeGenService
{
	public CodeGenServiceImpl()
	{
		setDao(new CodeGenDaoImpl());
	}

	public TableObj getInfo(long Id) throws Exception
	{
		TableObj table = this.getDao().findObj(Id);
		List<TableAttrs> attrs = getDao().findAttr(Id);
		Iterator i = attrs.iterator();
		while(i.hasNext())
		{
			TableAttrs attr = (TableAttrs)i.next();
			// An attribute with KEY 0 adds only its code to FIELD_KEY. Any other value adds one
			// aligned entry to each of the four field lists, so two such attributes give four
			// lists of size two.
			if(attr.getKEY()==0)
			{
				table.setFIELD_KEY(attr.getCODE());
			}
			else
			{
				table.setFIELD_NAME(attr.getNAME());
				table.setFIELD_CODE(attr.getCODE());
				table.setFIELD_LENGTH(attr.getLENGTH());
				table.setFIELD_TYPE(attr.getTYPE());
			}
		}
		return table;
	}
}
