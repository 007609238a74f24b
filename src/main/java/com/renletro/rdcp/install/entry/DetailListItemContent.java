/*
 * Records which install handler processes a detail entry, by both class name and handler name,
 * along with a list of referenced file names.
 */
package com.renletro.rdcp.install.entry;

import com.renletro.rdcp.install.IAppInstallHandler;

import java.util.ArrayList;
import java.util.List;

public class DetailListItemContent {
	private String installHandlerName;
	private String installHandlerClass;
	private List<String> ref_file = new ArrayList<String>();

	public String getInstallHandlerClass() {
		return installHandlerClass;
	}
	public void setInstallHandlerClass(String installHandlerClass) {
		this.installHandlerClass = installHandlerClass;
	}
	public String getInstallHandlerName() {
		return installHandlerName;
	}

	public void setInstallHandlerName(String installHandlerName) {
		this.installHandlerName = installHandlerName;
	}

	/**
	 * Fills both handler fields from a live handler; the class name is the runtime class, so a
	 * subclass instance records the subclass name.
	 */
	public void putInstallHandlerInfo(IAppInstallHandler installHandler) {
		this.installHandlerClass = installHandler.getClass().getName();
		this.installHandlerName = installHandler.getHandlerName();
	}

	public List<String> getRef_file() {
		return ref_file;
	}
	public void setRef_file(List<String> ref_file) {
		this.ref_file = ref_file;
	}
	public void addRef_file(String ref_file){
		this.ref_file.add(ref_file);
	}

	/**
	 * Returns the runtime class name, so a subclass of this content type reports its own name.
	 */
	public String detailItemContentClass() {
		return this.getClass().getName();
	}
}
