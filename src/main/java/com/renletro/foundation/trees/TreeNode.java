/*
 * Carries one tree node in the id, text, state, checked, attributes and children shape. It adds
 * pid, typeId and ptypeId, which are used to match a node to its parent. Their setters turn null
 * into an empty string, so those three fields stay non-null for string comparison. id starts
 * empty, but its setter stores null as given.
 */
package com.renletro.foundation.trees;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 树节点（easyui-tree的数据结构：id, text, state, checked, attributes, children）。
 * typeId/ptypeId为节点及父节点的分层类型，TreeHelper按pid+ptypeId挂接子节点，
 * 所以pid/typeId/ptypeId默认为空串而不是null。
 */
public class TreeNode {
	private String id = "";
	private String text;
	/**
	 * 父节点id
	 */
	private String pid = "";
	/**
	 * 当前节点的分层类型
	 */
	private String typeId = "";
	/**
	 * 父节点的分层类型
	 */
	private String ptypeId = "";
	private boolean checked = false;
	private boolean opened = false;
	/**
	 * 其它列的值（列名=>值）
	 */
	private Map<String, String> attributes = new LinkedHashMap<String, String>();
	private List<TreeNode> children = new ArrayList<TreeNode>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getPid() {
		return pid;
	}

	/**
	 * @param pid 父节点id，null作为空串
	 */
	public void setPid(String pid) {
		this.pid = pid == null ? "" : pid;
	}

	public String getTypeId() {
		return typeId;
	}

	/**
	 * @param typeId 节点类型，null作为空串
	 */
	public void setTypeId(String typeId) {
		this.typeId = typeId == null ? "" : typeId;
	}

	public String getPtypeId() {
		return ptypeId;
	}

	/**
	 * @param ptypeId 父节点类型，null作为空串
	 */
	public void setPtypeId(String ptypeId) {
		this.ptypeId = ptypeId == null ? "" : ptypeId;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isOpened() {
		return opened;
	}

	public void setOpened(boolean opened) {
		this.opened = opened;
	}

	/**
	 * easyui的state：展开为"open"；有子节点且未展开为"closed"；叶子节点为"open"
	 */
	public String getState() {
		// Computed, not stored. A node with no children is open even when opened is false. A node
		// with children is closed unless opened, so two children with opened false give closed.
		return (opened || children.isEmpty()) ? "open" : "closed";
	}

	public void addAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	public Map<String, String> getAttributes() {
		// Live map in insertion order. addAttribute with an existing name replaces the value but
		// keeps the key's position.
		return attributes;
	}

	public void addChild(TreeNode child) {
		// Only appends: the child's pid is neither checked nor set, and a null child is ignored.
		if(child != null) children.add(child);
	}

	public void addChildren(List<TreeNode> nodes) {
		// Appends the list's elements in order. Null elements inside the list are added as they
		// are, unlike with addChild.
		if(nodes != null) children.addAll(nodes);
	}

	public List<TreeNode> getChildren() {
		// Returns the live list, so callers can add or remove children directly, which also
		// changes what getState reports.
		return children;
	}

	@Override
	public String toString() {
		// Leaves out children and attributes, so printing does not walk the tree.
		return "TreeNode[id=" + id + ", text=" + text + ", pid=" + pid + ", typeId=" + typeId + ", ptypeId=" + ptypeId + "]";
	}
}
