/*
 * Watches one directory with Commons IO. A FileAlterationMonitor polls every 1000 ms, and its
 * observer compares each scan with the previous one. Every create, change or delete goes to the
 * single static listener instance, which prints the file or folder name. onStart and onStop wrap
 * each scan and do nothing here.
 */
package com.renletro.test;

import java.io.File;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;

public class FileMonitorTest implements FileAlterationListener {

	static FileMonitorTest test = new FileMonitorTest();
	public static void main(String[] args) throws Exception {
		FileAlterationMonitor monitor = new FileAlterationMonitor(1000);
		FileAlterationObserver ob = new FileAlterationObserver("F:/Temp/2014/03");
		ob.addListener(test);
		monitor.addObserver(ob);
		// start() polls on its own thread, so monitoring keeps going after main returns.
		monitor.start();
	}

	public void onStart(FileAlterationObserver observer) {

	}

	public void onDirectoryCreate(File directory) {
		System.out.println("创建了文件夹：" + directory.getName());
	}

	public void onDirectoryChange(File directory) {
		System.out.println("修改文件夹：" + directory.getName());
	}

	public void onDirectoryDelete(File directory) {
		System.out.println("删除文件夹：" + directory.getName());
	}

	public void onFileCreate(File file) {
		System.out.println("创建文件：" + file.getName());
	}

	public void onFileChange(File file) {
		System.out.println("修改文件：" + file.getName());
	}

	public void onFileDelete(File file) {
		System.out.println("删除文件：" + file.getName());
	}

	public void onStop(FileAlterationObserver observer) {
	}

}
