/*
 * Reads a JDBC Blob completely into a byte array through its binary stream.
 */
package com.renletro.foundation.dbutil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Blob;

public class BlobUtil {

	/**
	 * 读取Blob的全部内容
	 * 
	 * @param blob
	 * @return blob为null时返回null
	 * @throws Exception
	 */
	public static byte[] readBlob(Blob blob) throws Exception {
		if (blob == null) {
			return null;
		}
		InputStream in = blob.getBinaryStream();
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Copies at most 4096 bytes per read, looping until read returns -1.
			byte[] buf = new byte[4096];
			int len = -1;
			while ((len = in.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			return bos.toByteArray();
		} finally {
			// In finally so the stream is closed even when a read fails.
			in.close();
		}
	}
}
