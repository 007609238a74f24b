/*
 * A session for user 9201 first uploads a notice with two files, then updates it, dropping one
 * file and adding one. Checks cover the notice row, the file records, the upload log and the count
 * of files in the itnotice folder. The title carries System.nanoTime so each run finds its own
 * notice row.
 */
package com.renletro.fileimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.renletro.WebClient;

/**
 * uploadAction: files come with a notice (stored under upload-package/type, each logged) and the notice is updated,
 * dropping a file's record.
 */
public class UploadIT {

	@BeforeClass
	public static void setUp() throws Exception {
	}

	@AfterClass
	public static void tearDown() {
		Fixtures.removePlaced();
	}

	@Test
	public void noticeWithFilesIsPublishedAndUpdated() throws Exception {
		WebClient s = Fixtures.session(9201);
		Fixtures.exec("DELETE FROM CORE_B_UPLOAD_FILE WHERE UPLOAD_USER = 9201");
		File dir = new File("target/uploadfile/itnotice");
		// Only the change in the folder's file count is checked, because earlier runs may have
		// left files there.
		int before = dir.exists() ? dir.list().length : 0;
		String title = "notice " + System.nanoTime();
		HttpResponse<String> r = s.postMultipart("/_upload.action?method=upload",
				new String[] { "type", "itnotice", "type_id", "3", "title", title, "end_date", "2030-01-31", "content", "hello",
						"urgence_id", "2", "note", "first" },
				"file", "a.txt", "AAA".getBytes(StandardCharsets.UTF_8), "file", "b.txt", "BB".getBytes(StandardCharsets.UTF_8));
		assertTrue(r.body(), r.body().contains("\"code\":0"));
		assertEquals(before + 2, dir.list().length);
		// FILE_SIZE is the byte length of the content: "AAA" gives 3 and "BB" gives 2.
		assertEquals(Arrays.asList("a.txt|3|itnotice|first", "b.txt|2|itnotice|"), Fixtures.column("SELECT NAME || '|' || FILE_SIZE"
				+ " || '|' || UPLOAD_TYPE || '|' || NOTE FROM CORE_B_UPLOAD_FILE WHERE UPLOAD_USER = 9201 ORDER BY NAME"));
		// the upload log: a row (type 1) for each file stored
		String a = Fixtures.column("SELECT ID FROM CORE_B_UPLOAD_FILE WHERE UPLOAD_USER = 9201 AND NAME = 'a.txt'").get(0);
		// The join keeps only log rows of this user's files, one per stored file, so two rows of
		// type 1 are expected.
		assertEquals(Arrays.asList("1|9201", "1|9201"), Fixtures.column("SELECT l.LOG_TYPE_ID || '|' || l.LOG_USER_ID FROM"
				+ " CORE_B_UPLOAD_FILE_LOG l, CORE_B_UPLOAD_FILE f WHERE l.UPLOAD_FILE_ID = f.ID AND f.UPLOAD_USER = 9201"));
		// a, read above, is a.txt's record ID; the update below passes it as dropId.
		String id = Fixtures.column("SELECT ID FROM SYS_N_NOTICE WHERE TITLE = '" + title + "'").get(0);
		// STATUS_ID reads 0 for the newly published notice.
		assertEquals(Arrays.asList("9201|3|2030-01-31|hello|2|0"), Fixtures.column("SELECT PUBLISH_USER_ID || '|' || TYPE_ID || '|'"
				+ " || TO_CHAR(END_DATE, 'YYYY-MM-DD') || '|' || CONTENT || '|' || URGENCE_ID || '|' || STATUS_ID FROM SYS_N_NOTICE WHERE ID = " + id));

		r = s.postMultipart("/_upload.action?method=update", new String[] { "noticeId", id, "type", "itnotice", "type_id", "4",
				"title", title + " v2", "end_date", "2031-02-01", "content", "changed", "urgence_id", "1", "dropId", a },
				"file", "c.txt", "C".getBytes(StandardCharsets.UTF_8));
		assertTrue(r.body(), r.body().contains("\"code\":0"));
		// One file is added and the dropped file's record goes away, but the folder still grows by
		// one: before + 3.
		assertEquals(before + 3, dir.list().length);
		assertEquals(Arrays.asList(title + " v2|4|2031-02-01|changed|1"), Fixtures.column("SELECT TITLE || '|' || TYPE_ID || '|'"
				+ " || TO_CHAR(END_DATE, 'YYYY-MM-DD') || '|' || CONTENT || '|' || URGENCE_ID FROM SYS_N_NOTICE WHERE ID = " + id));
		// Only b.txt and the new c.txt remain as records of user 9201.
		assertEquals(Arrays.asList("b.txt", "c.txt"), Fixtures.column("SELECT NAME FROM CORE_B_UPLOAD_FILE WHERE UPLOAD_USER = 9201 ORDER BY NAME"));
	}
}
