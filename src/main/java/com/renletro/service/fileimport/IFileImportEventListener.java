/*
 * These callbacks run around a whole file and around each row. A non-success result adds its
 * message to the import errors, and an exception thrown here aborts the import.
 */
package com.renletro.service.fileimport;

public interface IFileImportEventListener {
	ListenerProcessResult beforeFileProcess(FileImportEvent event) throws Exception;
	ListenerProcessResult beforeRowProcess(FileImportEvent event) throws Exception;
	ListenerProcessResult afterRowProcess(FileImportEvent event) throws Exception;
	ListenerProcessResult afterFileProcess(FileImportEvent event) throws Exception;
}
