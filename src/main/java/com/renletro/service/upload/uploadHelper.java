/*
 * Saves uploaded files on disk under one upload root and records each one through the upload
 * service. It also resolves stored records back to paths and streams for download, and writes a
 * log row for each upload (type 1) and download (type 2). The static block resolves the root once:
 * a value starting with '/' goes through the servlet context's real path, any other value is used
 * as is, and a config error falls back to /uploadFile. Each batch upload saves every file under a
 * GUID name in a type subdirectory, after checking that the path stays inside the root.
 */
package com.renletro.service.upload;

import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.core.FrameworkConfig;
import com.renletro.framework.core.LoginUserSession;
import com.renletro.service.upload.entity.userfile;
import com.renletro.service.upload.service.ICoreBuploadService;
import com.renletro.service.upload.service.impl.CoreBuploadServiceImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;

/**
 * 
 * @类功能说明：上传文件 Helper类
 * 
 */
public class uploadHelper {
	private static Log log = LogFactory.getLog(uploadHelper.class);

	/**
	 * Upload root shared by every method; stored FILE_PATH values are appended to it, so they
	 * begin with '/'.
	 */
	private static String path;
	private static ICoreBuploadService service = new CoreBuploadServiceImpl();
	static {
		try {
			FrameworkConfig dsConfig = FrameworkConfig.getInstance();
			String upload_package = dsConfig.getParam("upload-package",
					"/uploadfile");
			// An empty configured value throws here and therefore takes the fallback root below.
			if (upload_package.charAt(0) == '/') {// 如果是绝对路径，应由realPath给出
				path = ServletActionContext.getServletContext().getRealPath(
						upload_package);
			} else {
				path = upload_package;
			}
		} catch (Exception e) {
			log.error(new StringBuilder().append("[加载DSCONFIG出错:]").append(
					e.toString())
					.toString());
			path = ServletActionContext.getServletContext().getRealPath(
					"/uploadFile");
		}finally{
			// Runs on both paths, so the root directory exists before any upload.
			File dir = new File(path);// 如果保存文件的地址不存在，就先创建目录
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}
	}

	/**
	 * 文件上传
	 * 
	 * @param file
	 * @param fileName
	 * @param note
	 * @param type_id
	 * @return 上传文件后返回的文件号码
	 */
	private static long uploadFile(File file, String fileName, String note,
			String type_id, long rid) {
		// Fourteen-digit year-to-second string stored as the file's TIME.
		String time = new SimpleDateFormat("yyyyMMddHHmmss")
				.format(new Date().getTime());
		// Takes the text after the last dot: "report.tar.gz" gives "gz", and a name with no dot
		// gives the whole name, since lastIndexOf returns -1.
		String fileType = fileName.substring(fileName.lastIndexOf(".") + 1);
		// The random name keeps two uploads with the same original name from overwriting each
		// other.
		String uid = StringUtil.generateGUID();// 生成一个随机的文件名

		File dir = new File(path + "/" + type_id);
		File base = new File(path);
		// Canonical paths resolve "..", so a type_id such as "../x" lands outside the root and is
		// rejected with 0 before anything is written.
		if (!isWithin(base, dir)
				|| !isWithin(base, new File(dir, uid + "." + fileType))) {
			log.error("[上传错误:]文件路径不在上传目录内: " + type_id + ", " + fileName);
			return 0;
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream fos = null;
		FileInputStream fis = null;
		// Stays 0 until the record is saved; both callers and the cleanup below read 0 as failure.
		long ID = 0;
		try {
			fos = new FileOutputStream(path + "/" + type_id + "/" + uid + "."
					+ fileType);
			fis = new FileInputStream(file);
			// read returns -1 at end of stream, which ends the copy loop.
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = fis.read(buffer)) > 0) {
				fos.write(buffer, 0, len);
			}

			userfile ufile = new userfile();
			// The id is taken from the sequence before the insert so that it can be returned and
			// logged.
			long seqId = QueryRunner.queryResultSet(
					"SELECT CORE_B_UPLOAD_FILE_SEQ.NEXTVAL FROM SYSIBM.DUAL",
					QueryRunner.LONG_RESULT_HANDLER);
			ufile.setID(seqId);
			ufile.setNAME(fileName);
			ufile.setFILE_PATH("/" + type_id + "/" + uid + "." + fileType);
			ufile.setTIME(time);
			if (LoginUserSession.getLoginUserInfo() == null) {
				// With no logged-in user, -1 is stored as the owner.
				ufile.setUSER_ID(-1);
			} else {
				ufile.setUSER_ID(LoginUserSession.getLoginUserInfo().getId());
			}
			ufile.setSIZE(file.length());
			ufile.setFile_type(fileName.substring(fileName.lastIndexOf(".") + 1));
			ufile.setTYPE(type_id);
			ufile.setRid(rid);
			if (note == null) {
				ufile.setNOTE("");
			} else {
				ufile.setNOTE(note);
			}

			service.addFile(ufile);
			ID = seqId;
			
			// If logging throws, ID is already set, so the saved file is kept.
			log(ID, 1);
		} catch (Exception e) {
			log.error("[上传错误:]", e);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				log.error("[上传IO错误:]", e);
			}
			// Runs after the streams are closed and removes a file that was opened but never
			// recorded.
			if (ID == 0 && fos != null) {
				new File(dir, uid + "." + fileType).delete();
			}
		}
		return ID;
	}

	private static boolean isWithin(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// A separator is appended to the base before the prefix test, so a root of /data/up
			// does not accept /data/upload2.
			return targetPath.equals(basePath)
					|| targetPath.startsWith(basePath.endsWith(File.separator)
							? basePath : basePath + File.separator);
		} catch (IOException e) {
			log.error("[上传IO错误:]", e);
			// A path that cannot be resolved is treated as outside the root.
			return false;
		}
	}

	/**
	 * 文件批量上传
	 * 
	 * @param files
	 * @param fileNames
	 * @param note
	 * @param type_id
	 * @throws Exception
	 */
	public static List<Long> uploadFile(File[] files, String[] fileNames,
			String[] note, String type_id, long rid) throws Exception {
		// Results keep the order of files, with 0 for each failure; null files give an empty list,
		// and fileNames must be at least as long as files.
		List<Long> fileList = new ArrayList<Long>();
		if (files != null) {
			long id = 0;
			for (int i = 0; i < files.length; i++) {
				if (note == null) {
					id = uploadFile(files[i], fileNames[i], null, type_id, rid);
				} else {
					// A note array shorter than files leaves the remaining files with empty notes.
					if(i>=note.length){
						id = uploadFile(files[i], fileNames[i], null, type_id, rid);
					}else{
						id = uploadFile(files[i], fileNames[i], note[i], type_id, rid);
					}
				}
				fileList.add(id);
			}
		}
		return fileList;
	}

	/**
	 * 文件下载
	 * 
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public static FileInputStream downFile(long id) throws Exception {
		// The download is logged before the file is opened, so a failed open still leaves a log
		// row.
		log(id, 2);
		return new FileInputStream(getFilePath(id));
	}

	public static String getFileName(long id) throws Exception {
		userfile f = service.findFilePath(id);
		return f.getNAME();
	}

	/**
	 * 取文件路径
	 * 
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public static String getFilePath(long id) throws Exception {
		userfile f = service.findFilePath(id);
		// Joins the stored relative path to the root resolved at class load.
		String filepath=path+f.getFILE_PATH();
		log.debug("[下载文件绝对路径为：]"+filepath+"(若有错误，请检查DSCONFIG 上传目录配置)");
		return filepath;
	}

	/**
	 * 记录操作日志
	 * 
	 * @param uploadFileId-上传文件ID
	 * @param typeId-操作类型
	 * @throws Exception
	 */
	public static void log(long uploadFileId, long typeId) throws Exception {
		Long curUserId = LoginUserSession.getLoginUserInfo() == null ? -1L
				: LoginUserSession.getLoginUserInfo().getId();

		// LOG_ID comes from a sequence and LOG_TIME from the database clock, so only the file,
		// type and user are bound.
		String insertSql = "INSERT INTO CORE_B_UPLOAD_FILE_LOG (LOG_ID, UPLOAD_FILE_ID, LOG_TYPE_ID, LOG_USER_ID, LOG_TIME) VALUES(CORE_B_UPLOAD_FILE_LOG_SEQ.NEXTVAL,?, ?, ?, CURRENT TIMESTAMP)";
		QueryRunner.update(insertSql, uploadFileId, typeId,
				curUserId);
	}
}
