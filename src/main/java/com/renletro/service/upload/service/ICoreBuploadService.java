/*
 * Service contract over ICoreBUploadDao for storing and reading upload-file records and for
 * inserting and editing notices; the IService type parameter ties an implementation to that DAO
 * type.
 */
package com.renletro.service.upload.service;

import com.renletro.framework.spring.IService;
import com.renletro.service.upload.dao.ICoreBUploadDao;
import com.renletro.service.upload.entity.userfile;

public interface ICoreBuploadService extends IService<ICoreBUploadDao> {
	
	  /**
	   * Stores one upload-file record built by the caller, id included.
	   */
	  void addFile(userfile ufile)throws Exception; 
	  /**添加notice*/
	  void addNotice(long id, long user_id, String type_id,String title, String end_date, String content,String urgence_id) throws Exception    ;
	  /**根据附件id找到文件全路径*/
	  userfile findFilePath(long id) throws Exception;
	  /**删除指定id的附件文件记录*/
	  void update(long nid, long[] dropId)throws Exception;
	  /**根据notice的id修改notice*/
	  void update(long id, String type_id, String title, String end_date,
			String content, String urgence_id)throws Exception;
}
