/*
 * Holds one detail entry: its DetailListItemContent together with a contentClass string stored
 * alongside it.
 */
package com.renletro.rdcp.install.entry;

public class DetailListItem {
	private String contentClass;
	private DetailListItemContent content;
	public String getContentClass() {
		return contentClass;
	}
	public void setContentClass(String contentClass) {
		this.contentClass = contentClass;
	}
	public DetailListItemContent getContent() {
		return content;
	}
	public void setContent(DetailListItemContent content) {
		this.content = content;
	}
	
}
