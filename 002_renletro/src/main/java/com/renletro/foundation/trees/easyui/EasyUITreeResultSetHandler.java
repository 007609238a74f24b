/*
 * Turns each row of a JDBC result set into a TreeNode and then nests those nodes into a forest.
 * The constructor stores the column names for id, text, parent id, type, parent type, checked and
 * opened flags, plus the parent-id value that marks a root. handle reads all of these through the
 * getters, so overriding a getter or calling a setter before handle changes which columns are
 * read. Every other column becomes a string attribute. Root rows and the remaining nodes go to
 * TreeHelper.buildTreeByRoots, which links children by parent id and parent type.
 */
package com.renletro.foundation.trees.easyui;

import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.foundation.trees.TreeHelper;
import com.renletro.foundation.trees.TreeNode;
import com.renletro.foundation.utils.StringUtil;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

public class EasyUITreeResultSetHandler implements ResultSetHandler<List<TreeNode>>{
	protected String idCol;
	protected String textCol;
	protected String pidCol;
	protected String typeCol;
	protected String ptypeCol;
	protected String checkedCol;
	protected String openedCol;
	/**
	 * Parent-id value that marks a row as a root, compared with StringUtil.isEquals against each
	 * row's parent id.
	 */
	protected String rootFlag;
	
	public EasyUITreeResultSetHandler(String idCol, String textCol, String pidCol, String typeCol, 
			String ptypeCol, String checkedCol, String openedCol, String rootFlag){
		this.idCol = idCol;
		this.textCol = textCol;
		this.pidCol = pidCol;
		this.typeCol = typeCol;
		this.ptypeCol = ptypeCol;
		this.checkedCol = checkedCol;
		this.openedCol = openedCol;
		this.rootFlag = rootFlag;
	}

	@Override
	public List<TreeNode> handle(ResultSet rs) throws Exception {
		List<TreeNode> roots = new ArrayList<TreeNode>();
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		ResultSetMetaData rsmd = rs.getMetaData();
		List<String> attributesCols = new ArrayList<String>();//属性字段
		for(int i = 1; i <= rsmd.getColumnCount(); i++){
			String colName = rsmd.getColumnName(i);
			// A column becomes an attribute only if its name differs, ignoring case, from every
			// configured column name; a null configured name excludes nothing, since
			// equalsIgnoreCase(null) is false.
			if(!colName.equalsIgnoreCase(getIdCol())
					&& !colName.equalsIgnoreCase(getPidCol())
					&& !colName.equalsIgnoreCase(getPtypeCol())
					&& !colName.equalsIgnoreCase(getRootFlag())
					&& !colName.equalsIgnoreCase(getTextCol())
					&& !colName.equalsIgnoreCase(getTypeCol())
					&& !colName.equalsIgnoreCase(getCheckedCol())
					&& !colName.equalsIgnoreCase(getOpenedCol())){
				attributesCols.add(colName);
			}
		}
		while(rs.next()){
			TreeNode node = new TreeNode();
			node.setId(rs.getString(getIdCol()));
			node.setText(rs.getString(getTextCol()));
			node.setPid(rs.getString(getPidCol()));
			// Only the exact lowercase string "true" marks a node checked here; values such as
			// "TRUE" or "1" do not.
			String checkedStr = StringUtil.isNull(getCheckedCol()) ? null : rs.getString(getCheckedCol());
			if("true".equals(checkedStr)){
				node.setChecked(true);
			}
			
			// Type and parent type are copied only when their column is configured and the value
			// is non-empty according to StringUtil.isNull. Otherwise the node keeps its default.
			if(!StringUtil.isNull(getTypeCol())){
				String typeId = rs.getString(getTypeCol());
				if(!StringUtil.isNull(typeId)){
					node.setTypeId(typeId);
				}
			}
			
			if(!StringUtil.isNull(getPtypeCol())){
				String ptypeId = rs.getString(getPtypeCol());
				if(!StringUtil.isNull(ptypeId)){
					node.setPtypeId(ptypeId);
				}
			}
			
			// A non-empty value other than "true", for example "false" or "1", sets checked to
			// false explicitly, while a null or empty value leaves it unchanged.
			if(!StringUtil.isNull(getCheckedCol())){
				String checked = rs.getString(getCheckedCol());
				if(!StringUtil.isNull(checked)){
					if("true".equals(checked)){
						node.setChecked(true);
					} else {
						node.setChecked(false);
					}
				}
			}
			
			if(!StringUtil.isNull(getOpenedCol())){
				String opened = rs.getString(getOpenedCol());
				if(!StringUtil.isNull(opened)){
					if("true".equals(opened)){
						node.setOpened(true);
					} else {
						node.setOpened(false);
					}
				}
			}
			
			// Which list a node lands in decides whether buildTreeByRoots treats it as a top-level
			// entry or searches for it as a child.
			if(StringUtil.isEquals(node.getPid(), getRootFlag(), true)){
				roots.add(node);
			} else {
				nodes.add(node);
			}
			
			for(String colName : attributesCols){
				String val = rs.getString(colName);
				// Null column values are stored as "", so attribute values are never null.
				node.addAttribute(colName, val == null ? "" : val);
			}
		}
		
		// If no row matched the root flag, every node is promoted to a root and nothing is left to
		// attach. For example, with rootFlag "0" and rows whose parent ids are "5" and "6", both
		// rows are returned flat.
		if(roots.size() == 0){
			roots = nodes;
			nodes = new ArrayList<TreeNode>();
		}
		
		return TreeHelper.buildTreeByRoots(roots, nodes);
	}
	
	public String getIdCol() {
		return idCol;
	}

	public void setIdCol(String idCol) {
		this.idCol = idCol;
	}

	public String getTextCol() {
		return textCol;
	}

	public void setTextCol(String textCol) {
		this.textCol = textCol;
	}

	public String getPidCol() {
		return pidCol;
	}

	public void setPidCol(String pidCol) {
		this.pidCol = pidCol;
	}

	public String getTypeCol() {
		return typeCol;
	}

	public void setTypeCol(String typeCol) {
		this.typeCol = typeCol;
	}

	public String getPtypeCol() {
		return ptypeCol;
	}

	public void setPtypeCol(String ptypeCol) {
		this.ptypeCol = ptypeCol;
	}

	public String getCheckedCol() {
		return checkedCol;
	}

	public void setCheckedCol(String checkedCol) {
		this.checkedCol = checkedCol;
	}

	public String getOpenedCol() {
		return openedCol;
	}

	public void setOpenedCol(String openedCol) {
		this.openedCol = openedCol;
	}

	public String getRootFlag() {
		return rootFlag;
	}

	public void setRootFlag(String rootFlag) {
		this.rootFlag = rootFlag;
	}
}
