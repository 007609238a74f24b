/*
 * Holds a packaging outcome code, accumulated error messages and the detail items produced.
 * Reflesh merges in another result.
 */
package com.renletro.rdcp.install.entry;

import java.util.ArrayList;
import java.util.List;

public class AppPackageResult {
	public static final int SUCCESS = 0;
	public static final int FAIL = 1;
	private int result = SUCCESS;
	private List<String> exception = new ArrayList<String>();
	private List<DetailListItem> detailItem = new ArrayList<DetailListItem>();
	public int getResult() {
		return result;
	}
	public void setResult(int result) {
		this.result = result;
	}
	public List<String> getException() {
		return exception;
	}
	public void setException(String exception) {
		this.exception.add(exception);
	}
	public List<DetailListItem> getDetailItem() {
		return detailItem;
	}
	/**
	 * Replaces the list object, while the single-item overload below appends to the current one.
	 */
	public void setDetailItem(List<DetailListItem> detailItem) {
		this.detailItem = detailItem;
	}
	public void setDetailItem(DetailListItem detailItem) {
		this.detailItem.add(detailItem);
	}
	/**
	 * Messages are appended, but the outcome code and the detail list are taken over, leaving both
	 * results sharing one detail list object.
	 */
	public void Reflesh(AppPackageResult result) {
		this.result = result.getResult();
		this.exception.addAll(result.getException());
		this.detailItem = result.getDetailItem();
	}
	
}
