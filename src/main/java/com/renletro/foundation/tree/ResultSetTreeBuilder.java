package com.renletro.foundation.tree;

import com.renletro.foundation.utils.StringUtil;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用于将数据库查询的结果集整理成树形结构的数据
 * 结果集必须包含三个字段：id,name及父节点id
 * 
 *
 */
public class ResultSetTreeBuilder {
	/**
	 * 期望得到列，即从数据库查询results时查询出的列
	 */
	private String id_col;
	private String name_col;
	private String parent_col;
	private String type_col;
	private String parent_type_col;
	/**
	 * 根节点标志，父节点id值为根节点标志的被认为是根节点
	 */
	private String rootFlag = null;

	/**
	 * @param idCol id字段名
	 * @param nameCol name字段名
	 * @param parentCol 父id字段名
	 */
	public ResultSetTreeBuilder(String idCol, String nameCol, String parentCol) {
		this(idCol, nameCol, parentCol, null, null);
	}

	/**
	 * @param idCol id字段名
	 * @param nameCol name字段名
	 * @param parentCol 父id字段名
	 * @param typeCol type字段名
	 * @param parentTypeCol 父type字段名
	 */
	public ResultSetTreeBuilder(String idCol, String nameCol, String parentCol, String typeCol, String parentTypeCol){
		this.id_col = idCol;
		this.name_col = nameCol;
		this.parent_col = parentCol;
		this.type_col = typeCol;
		this.parent_type_col = parentTypeCol;
	}
	/**
	 * 把数据库查询的结果整理成树形格式
	 * @param rs 结果集需要包含id,name及父节点id
	 * @return 整理后的树形结果
	 * @throws Exception
	 */
	public List<TreeNode> buildTree(ResultSet rs) throws Exception{
		List<TreeNode> roots = new ArrayList<TreeNode>();
		Map<String,TreeNode> nodeMap = new HashMap<String, TreeNode>();
		ResultSetMetaData rsmd = rs.getMetaData();
		List<String> otherColList = new ArrayList<String>();
		Map<String, List<TreeNode>> noParentNodes = new HashMap<String, List<TreeNode>>();
		int idx = 0;
		for(int i = 1; i <= rsmd.getColumnCount(); i++){
			String colName = rsmd.getColumnName(i);
			if(!colName.equalsIgnoreCase(id_col) && !colName.equalsIgnoreCase(name_col)
					&& !colName.equalsIgnoreCase(parent_col) && !colName.equalsIgnoreCase(type_col) 
							&& !colName.equalsIgnoreCase(parent_type_col)){
				otherColList.add(colName);
			}
		}
		// Columns other than the configured ones are copied into each node's data. A null
		// configured name excludes nothing, since equalsIgnoreCase(null) is false.
		String[] otherCols = otherColList.toArray(new String[otherColList.size()]);//名字为id/name/parent/type之外的字段
		// Rows may come in any order. A child seen before its parent waits in noParentNodes until
		// the parent's row arrives, and children whose parent never appears are missing from the
		// returned tree.
		while(rs.next()){
			TreeNode node = new TreeNode();
			node.setId(rs.getString(id_col));
			node.setName(rs.getString(name_col));
			node.setParentId(rs.getString(parent_col));
			//如果是根节点则直接添加
			if(StringUtil.isEquals(node.getParentId(), this.rootFlag, true)){
				roots.add(node);
			} else {//如果不是根节点，则把其加入应属于自己的父节点里面
				TreeNode parent = null;
				// The lookup key is parentType + "_" + parentId, or just parentId when no parent
				// type column is set or the parent type is empty, e.g. "2_15" or "15". It must match
				// the key stored for the parent node below.
				String parentType = StringUtil.isNull(parent_type_col) ? null : rs.getString(parent_type_col);
				String key = (StringUtil.isNull(parentType) ? "" : (parentType + "_")) + node.getParentId();
				parent = nodeMap.get(key);
				if(parent != null){
					parent.addChild(node);
				} else {
					//将没有属于自己的父节点的新结点暂存起来
					List<TreeNode> tmpNodes = noParentNodes.get(key);
					if(tmpNodes == null){
						tmpNodes = new ArrayList<TreeNode>();
						noParentNodes.put(key, tmpNodes);
					}
					tmpNodes.add(node);
				}
			}
			// Type is only needed for this node's own map key, so it can be set after the parent
			// lookup.
			if(StringUtil.isNull(type_col)){
				node.setType("");
			} else {
				node.setType(rs.getString(type_col));
			}
			//将新结点加入到map里面
			String key = (StringUtil.isNull(node.getType()) ? "" : (node.getType() + "_")) + node.getId();
			// A later row with the same type and id replaces the earlier node here, so children
			// found after that attach to the newer node.
			nodeMap.put(key, node);
			
			//查找临时存起来的，该节点是不是它们的父节点
			if(noParentNodes.containsKey(key)){
				List<TreeNode> nodes = noParentNodes.remove(key);
				node.addChildren(nodes);
			}
			//设置其他字段的值
			for(String col : otherCols){
				String val = rs.getString(col);
				// Null values are stored as empty strings.
				node.setData(col, val == null ? "" : val);
			}
		}//while for
		
		return roots;
	}
	
	public String getRootFlag() {
		return rootFlag;
	}

	public void setRootFlag(String rootFlag) {
		this.rootFlag = rootFlag;
	}
}
