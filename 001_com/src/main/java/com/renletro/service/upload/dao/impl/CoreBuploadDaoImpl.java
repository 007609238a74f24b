/*
 * Writes and reads rows through QueryRunner's static update and queryBean calls, holding no state
 * between calls. One insert stores an upload-file record, with the database's SYSDATE as its
 * upload time. A second insert and an update write to the sys_n_notice table. A batch method
 * deletes upload-file rows by id, and find loads one upload-file row into a userfile bean.
 */
package com.renletro.service.upload.dao.impl;

import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.service.upload.dao.ICoreBUploadDao;
import com.renletro.service.upload.entity.userfile;

/**
 * 文件上传Dao
 * 
 */
public class CoreBuploadDaoImpl implements ICoreBUploadDao {
	public void insert(userfile ufile) throws Exception {
		// upload_time comes from SYSDATE on the database side, so the nine placeholders match the
		// nine getters in column order; reordering either list shifts values into the wrong
		// columns.
		QueryRunner.update("insert into CORE_B_UPLOAD_FILE (id,name,file_path," +
				"upload_time,upload_user,file_size,file_type,upload_type," +
						"ref_obj,note) values (?,?,?,SYSDATE,?,?,?,?," +
								"?,?)",
							ufile.getID(),ufile.getNAME()
							,ufile.getFILE_PATH(),ufile.getUSER_ID()
							,ufile.getSIZE(),ufile.getFile_type()
							,ufile.getTYPE(),ufile.getRid(),ufile.getNOTE());
	}

	public void insert(long id, long user_id, String type_id, String title,
			String end_date, String content, String urgence_id)
			throws Exception {
		// end_date must be a 'yyyy-mm-dd' string for to_date to parse; status_id and visit_number
		// always start at 0.
		QueryRunner.update("INSERT INTO sys_n_notice (id,publish_user_id,type_id,title,end_date,content,urgence_id,status_id,visit_number) VALUES  (?,?,?,?,to_date(?,'yyyy-mm-dd'),?,?,0,0)",id,user_id,type_id,title,end_date,content,urgence_id);
	}

	public void update(long id, String type_id, String title, String end_date,
			String content, String urgence_id) throws Exception {
		QueryRunner.update("UPDATE sys_n_notice SET end_date =to_date(?,'yyyy-mm-dd'),title=? ,content=?,urgence_id=?,type_id=? WHERE id =?",end_date,title,content,urgence_id,type_id,id);
	}

	public void update(long nid, long[] dropId) throws Exception {
		// Each id in dropId is deleted with its own statement, so an empty array issues none.
		for(int i=0;i<dropId.length;i++){
			QueryRunner.update("delete from core_b_upload_file t where t.id = ?",dropId[i]);
		}
	}

	/*
	 * 查询
	 */
	public userfile find(long id) throws Exception {
		// Long.valueOf boxes id for the Object[] parameter array, and the columns from select *
		// are mapped onto a userfile bean.
		return (userfile) QueryRunner.queryBean("select * from core_b_upload_file t where t.id = ?",new Object[]{Long.valueOf(id)}, userfile.class);
	}

}
