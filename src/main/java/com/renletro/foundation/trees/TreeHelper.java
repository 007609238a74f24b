/*
 * Links flat TreeNode lists into a forest. buildTreeByRoots takes each given root and asks
 * buildTreeByRoot for its children. buildTreeByRoot scans the whole node list for nodes whose
 * parent id and parent type equal the root's id and type, then recurses into each match. The node
 * list is never shrunk, so every level rescans all of it. main builds two sample roots with nested
 * nodes and prints the result through outTreeByRoots.
 */
package com.renletro.foundation.trees;

import java.util.ArrayList;
import java.util.List;

public class TreeHelper {
	/**
	 * 根据所有节点及所有根节点构建树
	 * @param roots 所有根节点
	 * @param nodes 所有子节点
	 * @return 树
	 */
	public static List<TreeNode> buildTreeByRoots(final List<TreeNode> roots, final List<TreeNode> nodes){
		List<TreeNode> tree = new ArrayList<TreeNode>();
		// Roots are returned in input order as the same objects, after their found children have
		// been added through addChildren.
		for(TreeNode root : roots){
			root.addChildren(buildTreeByRoot(root, nodes));
			tree.add(root);
		}
		return tree;
	}

	/**
	 * 根据所有节点及一个根节点构建树
	 * @param root 一个根节点
	 * @param nodes 所有节点
	 * @return 子节点列表
	 */
	public static List<TreeNode> buildTreeByRoot(final TreeNode root, final List<TreeNode> nodes){
		List<TreeNode> children = new ArrayList<TreeNode>();
		// Each call rescans every node, so a node is attached under every node whose id and type
		// id it matches, not just the first.
		for(TreeNode node : nodes){
			//如果父id与根结点id相同且父id所属节点类型与根结点类型也相同，则认为该节点是该根节点的子节点
			if(node.getPid().equals(root.getId()) && node.getPtypeId().equals(root.getTypeId())){
				//递归从节点中找该节点的子节点
				node.addChildren(buildTreeByRoot(node, nodes));
				children.add(node);
			}
		}
		return children;
	}
	
	private static void outTreeByRoots(List<TreeNode> tree, String symbol){
		for(TreeNode node : tree){
			// The prefix doubles at each level: starting from "-", top-level ids print after "--"
			// and their children after "----".
			String prefix = symbol + symbol;
			System.out.println(prefix + node.getId());
			outTreeByRoots(node.getChildren(), prefix);
		}
	}

	public static void main(String[] agrs){
		TreeNode root1 = new TreeNode();
		root1.setId("1");
		TreeNode node11 = new TreeNode();
		node11.setId("11");
		node11.setPid("1");
		TreeNode node111 = new TreeNode();
		node111.setId("111");
		node111.setPid("11");
		TreeNode node1111 = new TreeNode();
		node1111.setId("1");
		node1111.setPid("111");
		node1111.setTypeId("2");
		node1111.setPtypeId("1");
		TreeNode node12 = new TreeNode();
		node12.setId("12");
		node12.setPid("1");
		TreeNode node13 = new TreeNode();
		node13.setId("13");
		node13.setPid("1");
		
		TreeNode root2 = new TreeNode();
		root2.setId("2");
		TreeNode node21 = new TreeNode();
		node21.setId("21");
		node21.setPid("2");
		TreeNode node211 = new TreeNode();
		node211.setId("211");
		node211.setPid("21");
		TreeNode node22 = new TreeNode();
		node22.setId("22");
		node22.setPid("2");
		TreeNode node23 = new TreeNode();
		node23.setId("23");
		node23.setPid("2");
		
		List<TreeNode> roots = new ArrayList<TreeNode>();
		roots.add(root1);
		roots.add(root2);
		
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		nodes.add(node11);
		nodes.add(node111);
		nodes.add(node1111);
		nodes.add(node12);
		nodes.add(node13);
		
		nodes.add(node21);
		nodes.add(node211);
		nodes.add(node22);
		nodes.add(node23);
		
		// Only node1111 sets a type and parent type here, so it attaches under node111 only if
		// node111's type id equals "1".
		List<TreeNode> tree = buildTreeByRoots(roots, nodes);
		outTreeByRoots(tree, "-");
	}
}
