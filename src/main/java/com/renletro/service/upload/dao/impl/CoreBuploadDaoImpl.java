/*
 * Writes and reads rows of two tables through the static QueryRunner helper: upload-file records
 * in CORE_B_UPLOAD_FILE and notices in sys_n_notice. Each method builds one parameterized SQL
 * statement and binds its arguments in placeholder order, so column lists and argument lists must
 * be changed together. Dates are converted in SQL with to_date, so callers pass them as text in
 * the stated format.
 */
package com.renletro.service.upload.dao.impl;

import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.service.upload.dao.ICoreBUploadDao;
import com.renletro.service.upload.entity.userfile;

public class CoreBuploadDaoImpl implements ICoreBUploadDao {

	@Override
	public void insert(userfile ufile)throws Exception {
		// The upload time must be a 14-digit string such as 20120315143000 to fit the
		// yyyymmddhh24miss mask; getTYPE fills upload_type and getRid fills ref_obj.
		String sql = "insert into CORE_B_UPLOAD_FILE "
			+ "(id,name,file_path,upload_time,upload_user,file_size,file_type,upload_type,ref_obj,note) "
			+ "values (?,?,?,to_date(?,'yyyymmddhh24miss'),?,?,?,?,?,?)";
		QueryRunner.update(sql,ufile.getID(),ufile.getNAME(),ufile.getFILE_PATH(),ufile.getTIME(),
				ufile.getUSER_ID(),ufile.getSIZE(),ufile.getFile_type(),ufile.getTYPE(),ufile.getRid(),ufile.getNOTE());
	}

	@Override
	public void insert(long id, long user_id,String type_id,
			String title, String end_date, String content,String urgence_id)throws Exception {
		// status_id and visit_number start at 0 as literals, so only seven values are bound;
		// end_date must look like 2012-03-15.
		String sql = "INSERT INTO sys_n_notice (id,publish_user_id,type_id,"
					 +"title,end_date,content,urgence_id,status_id,visit_number) VALUES "
					 +" (?,?,?,?,to_date(?,'yyyy-mm-dd'),?,?,0,0)";
		QueryRunner.update(sql,id,user_id,type_id,title,end_date,content,urgence_id);	
	}

	@Override
	public void update(long id, String type_id, String title, String end_date,
			String content, String urgence_id) throws Exception {
		String sql = "UPDATE sys_n_notice SET end_date =to_date(?,'yyyy-mm-dd')," +
				"title=? ,content=?,urgence_id=?,type_id=? WHERE id =?";
		QueryRunner.update(sql,end_date,title,content,urgence_id,type_id,id);		
	}

	@Override
	public void update(long nid, long[] dropId)throws Exception {
		// One delete runs per element of dropId, so an empty array runs none; a null array would
		// throw here, which the service checks before calling.
		for(int i=0;i<dropId.length;i++){
			String sql = "delete from core_b_upload_file t where t.id = ?";
			QueryRunner.update(sql,dropId[i]);
		}
	}

	@Override
	public userfile find(long id)throws Exception {
		return QueryRunner.queryBean(
			"select * from core_b_upload_file t where t.id = ?", new Object[]{id}, userfile.class);
	}

}
