/*
 * Holds one node of a tree built from result-set rows: four fixed string fields, plus a map of the
 * remaining columns kept in insertion order. addChild links child and parent both ways, and
 * getChildren hands out a read-only view. getData(String) falls back to a key match that ignores
 * case.
 */
package com.renletro.foundation.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 树节点，由ResultSetTreeBuilder从结果集整理而来，供zTree模板输出。
 * id/name/parentId/type为配置的列，其它列的值存放在data里（列名=>值）。
 */
public class TreeNode {
	private String id;
	private String name;
	private String parentId;
	private String type;
	/**
	 * 父节点，addChild时设置
	 */
	private TreeNode parent;
	/**
	 * 子节点，按加入顺序
	 */
	private List<TreeNode> children = new ArrayList<TreeNode>();
	/**
	 * 其它字段的值，保持列的顺序
	 */
	private Map<String, String> data = new LinkedHashMap<String, String>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public TreeNode getParent() {
		return parent;
	}

	/**
	 * 加入一个子节点，并把子节点的父节点设为本节点
	 * @param child 子节点
	 */
	public void addChild(TreeNode child) {
		if(child == null) return;
		// Setting parent here keeps both directions in step. A child added to a second node gets
		// the new parent but also stays in the first node's list.
		child.parent = this;
		children.add(child);
	}

	/**
	 * 加入多个子节点
	 * @param nodes 子节点列表，可为null
	 */
	public void addChildren(List<TreeNode> nodes) {
		if(nodes == null) return;
		for(TreeNode node : nodes){
			addChild(node);
		}
	}

	/**
	 * @return 子节点列表（只读）
	 */
	public List<TreeNode> getChildren() {
		// Live unmodifiable view: later addChild calls show through it, but changes must go
		// through addChild.
		return Collections.unmodifiableList(children);
	}

	/**
	 * 设置其它字段的值
	 * @param key 字段名
	 * @param value 值
	 */
	public void setData(String key, String value) {
		data.put(key, value);
	}

	/**
	 * 取其它字段的值，字段名先按原样再按忽略大小写查找
	 * @param key 字段名
	 * @return 值，没有则为null
	 */
	public String getData(String key) {
		if(key == null) return null;
		String val = data.get(key);
		// An exact hit wins. A stored null also falls through to the scan, which may then return
		// another key's value that differs only in case.
		if(val != null) return val;
		// Linear scan in column order, so with keys NAME and Name, getData("name") returns the
		// value inserted first.
		for(Map.Entry<String, String> entry : data.entrySet()){
			if(key.equalsIgnoreCase(entry.getKey())){
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * @return 全部其它字段（列名=>值）
	 */
	public Map<String, String> getData() {
		// Returns the live map, so a caller's changes alter this node.
		return data;
	}

	@Override
	public String toString() {
		// Prints only the child count, so toString does not recurse into the subtree.
		return "TreeNode[id=" + id + ", name=" + name + ", parentId=" + parentId + ", type=" + type + ", children=" + children.size() + "]";
	}
}
