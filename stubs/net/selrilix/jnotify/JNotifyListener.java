/*
 * Replacement for the listener interface of the JNotify file-watch library (a native-library
 * based file system notifier, not served under this package name). Written for this project;
 * events are delivered by JNotify (in this folder), which is built on java.nio.file.WatchService.
 */
package net.selrilix.jnotify;

/**
 * Receives the file events of one watch. rootPath is the watched folder as given to
 * JNotify.addWatch, and a name is relative to it (for a subtree watch it may hold folder
 * separators, e.g. "crm/web/a.jsp"). Methods run on the watcher thread.
 */
public interface JNotifyListener {

	public void fileRenamed(int wd, String rootPath, String oldName, String newName);

	public void fileModified(int wd, String rootPath, String name);

	public void fileDeleted(int wd, String rootPath, String name);

	public void fileCreated(int wd, String rootPath, String name);
}
