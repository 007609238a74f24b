/*
 * Turns a series-group map, where each key lists its child names, into rows of tree nodes, one row
 * per depth, each node carrying a column span equal to the number of leaves beneath it.
 * getGroupData drives the work: getGrouptreeInfo links every name to one parent, getParentDepth
 * gives each node its depth, and calcSeriesData totals the spans bottom-up. Depth and span are
 * cached on the nodes, so these methods share state through the node map. Groups must form a tree,
 * because the parent and child recursions have no visited check. Order within a row follows
 * HashMap iteration.
 */
package com.renletro.service.report.impl;

import com.renletro.foundation.utils.ToString;
import com.renletro.service.report.config.ReportConfig;
import com.renletro.service.report.engine.ReportContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SeriesGroupStruct {
	
	/**
	 * One tree node: depth stays -1 until computed, and colspan is only valid once infoCalc is
	 * true.
	 */
	private class StructUnit {
		private String name;
		private String parent;
		private int depth = -1;
		private int colspan = 0;
		private boolean infoCalc = false;
		private boolean isParent = false;
		
		StructUnit(String name, String parent) {
			this.name = name;
			this.parent = parent;
		}
		
		@Override
		public String toString() {
			return new StringBuilder("name: ").append(name).append(", parent: ").append(parent).toString();
		}
	}
	
	private StructUnit[][] units;
	
	public SeriesGroupStruct fromGroupStruct(Map<String, String[]> group) {
		return this;
	}
	
	/**
	 * series-group 转化为树形的节点关系
	 */
	private Map<String, StructUnit> getGrouptreeInfo(Map<String, String[]> groupData) {
		// A key becomes a root with parent "" until it is met as a child. A child listed
		// under several keys keeps the first parent seen.
		Map<String, StructUnit> nodes = new HashMap<String, StructUnit>();
		for (Map.Entry<String, String[]> e : groupData.entrySet()) {
			StructUnit tmpNode = nodes.get(e.getKey());
			if (tmpNode == null) {
				tmpNode = new StructUnit(e.getKey(), "");
				nodes.put(e.getKey(), tmpNode);
			}
			for (String s : e.getValue()) {
				StructUnit c = nodes.get(s);
				if (c == null) {
					c = new StructUnit(s, e.getKey());
					nodes.put(s, c);
				} else if (c.parent.isEmpty()) {
					c.parent = e.getKey();
				}
			}
		}
		return nodes;
	}
	
	/**
	 * 父级节点的层次深度
	 */
	private int getParentDepth(Map<String, StructUnit> nodes, StructUnit node) {
		// A root's parent "" has no node, so it reports depth 0 and its own depth becomes 1.
		StructUnit p = nodes.get(node.parent);
		if (p == null) return 0;
		// Caching the parent's depth means each chain up the tree is walked once, however many
		// children share it.
		if (p.depth == -1) {
			p.depth = getParentDepth(nodes, p) + 1;
		}
		return p.depth;
	}
	
	private void calcSeriesData (Map<String, StructUnit> nodes, StructUnit node) {
		int colSpan = 0;
		// Every node is scanned to find children, so one call costs a full pass of the map,
		// recursing into children whose span is not yet known.
		for (Map.Entry<String, StructUnit> e : nodes.entrySet()) {
			StructUnit n = e.getValue();
			//	非自己的子集点
			if (!node.name.equals(n.parent)) {
				continue;
			}
			if (!n.infoCalc) {
				calcSeriesData(nodes, n);
			}
			colSpan += n.colspan;
		}
		// A node with no children counts as one column; a parent spans the sum of its children,
		// e.g. c with d, e, f spans 3.
		if (colSpan == 0) {
			node.isParent = false;
			node.colspan = 1;
		} else {
			node.isParent = true;
			node.colspan = colSpan;
		}
		node.infoCalc = true;
	}

	private StructUnit[][] getGroupData(Map<String, String[]> data) {
		int maxDepth = 1;
		Map<String, StructUnit> nodeMap = getGrouptreeInfo(data);
		Map<Integer, List<StructUnit>> deptNodes = new HashMap<Integer, List<StructUnit>>();
		for (Map.Entry<String, StructUnit> e : nodeMap.entrySet()) {
			StructUnit n = e.getValue();
			// Depth may already be set, because getParentDepth cached it while handling one of
			// this node's children.
			if (n.depth == -1) {
				n.depth = getParentDepth(nodeMap, n) + 1;
			}
			maxDepth = Math.max(maxDepth, n.depth);
			calcSeriesData(nodeMap, n);
			List<StructUnit> el = deptNodes.get(n.depth);
			if (el == null) {
				el = new ArrayList<StructUnit>();
				deptNodes.put(n.depth, el);
			}
			el.add(n);
		}
		// Row i holds depth i+1, and a depth with no nodes gets an empty row.
		StructUnit[][] units = new StructUnit[maxDepth][];
		for (int i = 0; i < units.length; i++) {
			List<StructUnit> el = deptNodes.get(i + 1);
			units[i] = new StructUnit[el == null ? 0 : el.size()];
			for (int j = 0; j < units[i].length; j ++) {
				units[i][j] = el.get(j);
			}
		}
		return units;
	}
	
	public static void main(String[] args) throws Exception {
		// With this data, rows come out as a(2), b(5); 1, 2, 3, 4, c(3); d, e, f, since c sits
		// under b.
		String data = "{'a':['1','2'],'b':['3','4','c'],'c':['d','e','f']}";
		ReportContext cxt = new ReportContext();
		ReportConfig config = new ReportConfig();
		config.addParam("series-group", data);
		cxt.setConfig(config);
		
		Map<String, String[]> group = new SimpleProvider().getGroupStruct(cxt);
		System.out.println(ToString.map(group));
		StructUnit[][] units = new SeriesGroupStruct().getGroupData(group);
		StructUnit[][] rows = units;
		for (StructUnit[] row : rows) {
			System.out.println("");
			for (StructUnit sg : row) {
				System.out.print(sg.name + "(" + sg.colspan + ")" + "\t\t");
			}
		}
		
	}
}
