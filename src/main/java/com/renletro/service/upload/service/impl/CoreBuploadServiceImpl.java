/*
 * Service that forwards each call to a CoreBuploadDaoImpl it creates in its constructor, adding no
 * logic of its own apart from a null check before deleting attachment records.
 */
package com.renletro.service.upload.service.impl;

import com.renletro.framework.spring.BaseService;
import com.renletro.service.upload.dao.ICoreBUploadDao;
import com.renletro.service.upload.dao.impl.CoreBuploadDaoImpl;
import com.renletro.service.upload.entity.userfile;
import com.renletro.service.upload.service.ICoreBuploadService;

public class CoreBuploadServiceImpl  extends BaseService<ICoreBUploadDao> 
	implements ICoreBuploadService {

	public CoreBuploadServiceImpl() {
		// The DAO is set here, so getDao() returns this same instance in every method below.
		setDao(new CoreBuploadDaoImpl());
	}
	 /**添加文件*/
	public void addFile(userfile ufile)throws Exception {
		 getDao().insert(ufile);
	}
	/**添加notice*/
	public void addNotice(long id, long user_id,String type_id,
			String title, String end_date, String content,String urgence_id) throws Exception {
		 getDao().insert(id,user_id,type_id,title,end_date,content,urgence_id);
	}
	/**
	 * 根据附件id找到文件全路径
	 */
	public userfile findFilePath(long id)throws Exception {
		return getDao().find(id);
	}
	/**删除指定id的附件文件记录*/
	public void update(long nid, long[] dropId)throws Exception {
		// A null dropId skips the DAO call, which would otherwise fail on dropId.length; an empty
		// array still reaches the DAO and deletes nothing.
		if (dropId != null) {
			getDao().update(nid,dropId);
		}
	}
	/**根据notice的id修改notice*/
	public void update(long id, String type_id, String title,
			String end_date, String content, String urgence_id)throws Exception {
		getDao().update(id,type_id,title,end_date,content,urgence_id);
	}

}
