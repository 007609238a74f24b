/*
 * Of the four import stages, only the row stage can answer. A row whose NOTE is "BLOCKED" gets an
 * ERROR result naming its file row, and everything else gets null.
 */
package com.renletro.fileimport;

import com.renletro.service.fileimport.FileImportEvent;
import com.renletro.service.fileimport.IFileImportEventListener;
import com.renletro.service.fileimport.ListenerProcessResult;

/**
 * Import listener of the try (named in it_goods.xml): rejects a row whose NOTE is "BLOCKED".
 */
public class BlockingListener implements IFileImportEventListener {
	public ListenerProcessResult beforeFileProcess(FileImportEvent event) {
		return null;
	}

	public ListenerProcessResult beforeRowProcess(FileImportEvent event) {
		// The constant comes first, so a row without a NOTE value compares false instead of
		// throwing.
		if ("BLOCKED".equals(event.getRowData().get("NOTE"))) {
			return new ListenerProcessResult(ListenerProcessResult.ERROR, "row " + event.getFileRow() + " blocked by listener");
		}
		return null;
	}

	public ListenerProcessResult afterRowProcess(FileImportEvent event) {
		return null;
	}

	public ListenerProcessResult afterFileProcess(FileImportEvent event) {
		return null;
	}
}
