/*
 * Pairs a DetailListHeader with an ordered list of DetailListItem entries; addItem appends to
 * whichever list setItem last installed.
 */
package com.renletro.rdcp.install.entry;

import java.util.ArrayList;
import java.util.List;

public class DetailList {
	private DetailListHeader head;
	private List<DetailListItem> item = new ArrayList<DetailListItem>();
	public DetailListHeader getHead() {
		return head;
	}
	public void setHead(DetailListHeader head) {
		this.head = head;
	}
	public List<DetailListItem> getItem() {
		return item;
	}
	public void setItem(List<DetailListItem> item) {
		this.item = item;
	}
	public void addItem(DetailListItem item){
		this.item.add(item);
	}	
	
	
}
