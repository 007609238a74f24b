/*
 * Handles creating and editing notices with attachments as a Struts2 action. The framework fills
 * the arrays and notice fields through the setters before upload or update runs. Attachments are
 * stored through uploadHelper and linked to the notice id, the notice record is written through
 * the upload service, and a success JSON header is returned.
 */
package com.renletro.service.upload.action;

import com.renletro.foundation.dbutil.oracle.OracleHelper;
import com.renletro.foundation.utils.RequestWrapper;
import com.renletro.framework.struts2.BaseAction;
import com.renletro.framework.struts2.Header;
import com.renletro.framework.struts2.JsonObject;
import com.renletro.service.security.entity.SysPUser;
import com.renletro.service.upload.service.ICoreBuploadService;
import com.renletro.service.upload.service.impl.CoreBuploadServiceImpl;
import com.renletro.service.upload.uploadHelper;

import java.io.File;
import java.util.HashMap;

/**
 * 
 * @类功能说明：上传action
 * 
 */
public class uploadAction extends BaseAction {
	/**
	 * Uploaded temporary files, matched by index with fileName and note.
	 */
	private File[] file;
	private String[] fileName;
	private String[] note;
	/**
	 * Ids passed with noticeId to service.update during update.
	 */
	private long[] dropId;
	/**
	 * Passed to uploadHelper as type_id, where it names the subdirectory each file is saved in and
	 * is stored as the file's TYPE.
	 */
	private String type;
	/**
	 * Read only by update; upload draws a new id from a sequence instead.
	 */
	private long  noticeId;
	private long  type_id;
	private String title;
	private String end_date;
	private String content;
	private long  urgence_id;
	private ICoreBuploadService service = new CoreBuploadServiceImpl();

	public uploadAction() throws Exception {
	}

	@Override
	protected String defaultAction() throws Exception {
		return null;
	}
/**
 * 上传文件
 * @return
 * @throws Exception
 */
	public JsonObject upload() throws Exception {
		// One sequence value serves both as each stored file's rid and as the new notice's id,
		// which links the attachments to the notice.
		long id = OracleHelper.getSequnceNext("sys_n_notice_seq");
		// A file that cannot be stored is logged inside the helper and reported there as id 0, so
		// it does not stop the notice from being added.
		uploadHelper.uploadFile(file, fileName, note, type,id);
		// The session's logged-in user is recorded as the notice's author.
		SysPUser user = (SysPUser) request.getSession().getAttribute("_com_renletro_UserSesion");
		// The numeric type and urgence ids are passed as strings because the service takes them
		// that way.
		service.addNotice(id, user.getId(), String.valueOf(type_id), title, end_date, content, String.valueOf(urgence_id));
		return new JsonObject(new Header(0, "success"), new HashMap());
	}

	/**
	 * 修改通告通知
	 * @return
	 * @throws Exception
	 */
	public JsonObject update() throws Exception {
		// New attachments are added under the existing notice id before the notice's own fields
		// are rewritten.
		uploadHelper.uploadFile(file, fileName, note, type,noticeId);
		service.update(noticeId,dropId);
		service.update(noticeId, String.valueOf(type_id), title, end_date, content, String.valueOf(urgence_id));
		return new JsonObject(new Header(0, "success"), new HashMap());
	}
	public String[] getFileFileName() {
		return fileName;
	}

	/**
	 * Struts2 file upload supplies the original names through a property named after the file
	 * field plus FileFileName, so this setter fills fileName for the file array.
	 */
	public void setFileFileName(String[] fileName) {
		this.fileName = fileName;
	}

	public String[] getNote() {
		return note;
	}

	public void setNote(String[] note) {
		this.note = note;
	}

	public void setFile(File[] file) {
		this.file = file;
	}

	public File[] getFile() {
		RequestWrapper temprequest = request;
		return file;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getEnd_date() {
		return end_date;
	}

	public void setEnd_date(String end_date) {
		this.end_date = end_date;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getType_id() {
		return type_id;
	}

	public void setType_id(long type_id) {
		this.type_id = type_id;
	}

	public long getUrgence_id() {
		return urgence_id;
	}

	public void setUrgence_id(long urgence_id) {
		this.urgence_id = urgence_id;
	}

	public long[] getDropId() {
		return dropId;
	}

	public void setDropId(long[] dropId) {
		this.dropId = dropId;
	}

	public long getNoticeId() {
		return noticeId;
	}

	public void setNoticeId(long noticeId) {
		this.noticeId = noticeId;
	}
}
