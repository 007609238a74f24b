/*
 * Service contract over IObjInfoDao that stores every table and column of a parsed PDM model.
 */
package com.renletro.framework.codegen.service;

import com.renletro.framework.codegen.dao.IObjInfoDao;
import com.renletro.rdcp.dbdesign.entity.PDM;
import com.renletro.framework.spring.IService;

public interface IObjInfoService extends IService<IObjInfoDao>
{
	void prepare(PDM pdm)throws Exception;
}
