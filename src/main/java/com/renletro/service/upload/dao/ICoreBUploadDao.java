package com.renletro.service.upload.dao;

import com.renletro.framework.spring.IDao;
import com.renletro.service.upload.entity.userfile;

/**
 * 
 * @类功能说明：文件上传 Dao接口
 * 
 */
public interface ICoreBUploadDao extends IDao {
	/**
	 * 文件上传
	 * @param entity
	 * @throws Exception 
	 */
	public void insert(userfile entity) throws Exception;
	/**
	 * 查找文件路径
	 * @param id
	 * @return
	 * @throws Exception 
	 */
	public userfile find(long id) throws Exception;

	/**
	 * 上传通告通知
	 * @param id
	 * @param user_id
	 * @param type_id
	 * @param title
	 * @param end_date
	 * @param content
	 * @param urgence_id
	 * @throws Exception
	 */
	public void insert(long id,long user_id, String type_id,String title,String end_date,String content,String urgence_id) throws Exception;
	public void update(long id, long[] dropId) throws Exception;

	public void update(long id, String type_id,String title, String end_date,String content, String urgence_id) throws Exception;
}
