/*
 * Builds a forest of TreeNode objects from a ResultSet in one forward pass, linking each row to
 * its parent by id. Rows whose parent id matches rootFlag become roots. Other rows attach to a
 * parent already seen, or wait in an orphan map until that parent's row arrives, so rows need no
 * particular order. When the type columns are configured, parent keys and own keys prefix the id
 * with the type value, which keeps equal ids of different types apart. Every column outside the
 * five configured ones is copied into each node's data.
 */
package com.renletro.foundation.tree;

import com.renletro.foundation.utils.StringUtil;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResultSetTreeBuilder {

	private String id_col;
	
	private String name_col;
	
	private String parent_col;
	
	private String type_col;
	
	private String parent_type_col;
	
	/**
	 * Null by default; each row's parent id is compared with it through StringUtil.isEquals to
	 * pick the roots.
	 */
	private String rootFlag = null;
	
	public ResultSetTreeBuilder(String idCol,String nameCol,String parentCol){
		this(idCol,nameCol,parentCol,null,null);
	}
	
	public ResultSetTreeBuilder(String idCol,String nameCol,String parentCol,String typeCol,String parentTypeCol){
		this.id_col = idCol;
		this.name_col = nameCol;
		this.parent_col = parentCol;
		this.type_col = typeCol;
		this.parent_type_col = parentTypeCol;
	}
	
	public List<TreeNode> buildTree(ResultSet rs) throws Exception {
		List<TreeNode> roots = new ArrayList<TreeNode>();
		Map<String, TreeNode> nodeMap = new HashMap<String, TreeNode>();
		ResultSetMetaData rsmd = rs.getMetaData();
		List<String> otherColList = new ArrayList<String>();
		Map<String, List<TreeNode>> noParentNodes = new HashMap<String, List<TreeNode>>();
		
		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			String colName = rsmd.getColumnName(i);
			// Unset type columns are null here, and equalsIgnoreCase(null) is false, so they
			// exclude nothing.
			if (!colName.equalsIgnoreCase(id_col) && !colName.equalsIgnoreCase(name_col)
					&& !colName.equalsIgnoreCase(parent_col) && !colName.equalsIgnoreCase(type_col)
					&& !colName.equalsIgnoreCase(parent_type_col))
				otherColList.add(colName);
		}
		String[] otherCols = otherColList.toArray(new String[otherColList.size()]);
		while (rs.next()) {
			TreeNode node = new TreeNode();
			node.setId(rs.getString(id_col));
			node.setName(rs.getString(name_col));
			node.setParentId(rs.getString(parent_col));
			if(StringUtil.isEquals(node.getParentId(), rootFlag,true))
				roots.add(node);
			else{
				TreeNode parent = null;
				String parentType = StringUtil.isNull(parent_type_col)?null:rs.getString(parent_type_col);
				// For example, parent type "unit" and parent id "7" give "unit_7"; with no parent
				// type the key is just "7".
				String key = (StringUtil.isNull(parentType)?"":(parentType+"_"))+node.getParentId();
				parent = nodeMap.get(key);
			
				if(parent!=null)
					parent.addChild(node);
				else{
					// Orphans wait under their parent's key. Any orphan whose parent row never
					// appears stays here and is not part of the returned forest.
					List<TreeNode> tmpNodes = noParentNodes.get(key);
					if(tmpNodes==null){
						tmpNodes = new ArrayList<TreeNode>();
						noParentNodes.put(key, tmpNodes);
					}
					tmpNodes.add(node);
				}
			}
			if (StringUtil.isNull(type_col))
				node.setType("");
			else
				node.setType(rs.getString(type_col));
			// Built the same way as the child-side key, so type "unit" and id "7" again give
			// "unit_7". A later row with the same key replaces the earlier entry for future
			// lookups.
			String key2 = (StringUtil.isNull(node.getType()) ? "" : (node.getType() + "_")) + node.getId();
			nodeMap.put(key2, node);
			//当前节点是否有孤立的子节点
			if(noParentNodes.containsKey(key2)){
				// Removing the list means the waiting children are attached only once.
				List<TreeNode> nodes = noParentNodes.remove(key2);
				node.addChildren(nodes);
			}
			//为节点填充数据
			for (String col : otherCols) {
				String val = rs.getString(col);
				// Null column values are stored as empty strings.
				node.setData(col, val == null ? "" : val);
			}
		}
		return roots;
	}
	
	public String getRootFlag() {
		return rootFlag;
	}
	
	public void setRootFlag(String rootFlag) {
		this.rootFlag = rootFlag;
	}
}
