/*
 * Turns a ResultSet into tree nodes for an EasyUI tree. handle reads every row into a TreeNode and
 * splits rows whose parent id matches rootFlag from the rest. It then passes both lists to
 * TreeHelper.buildTreeByRoots for linking. Id, text, parent, type, parent type, checked and opened
 * values come from the configured columns, and every other column becomes a node attribute. Column
 * names are read through the public getters, so calling a setter changes the mapping for later
 * handle calls.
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

/**
 * 生成"easy ui"树的结果处理器
 */
public class EasyUITreeResultSetHandler implements ResultSetHandler<List<TreeNode>> {
	
	/**
	 * 标识id的列名称
	 */
	protected String idCol;
	
	/**
	 * 标识text的列名称
	 */
	protected String textCol;
	
	/**
	 * 标识pid（父ID）的列名称
	 */
	protected String pidCol;
	
	/**
	 * 标识typeId的列名称（指当前树节点的分层类型，如课程-单元-章节-知识点）
	 */
	protected String typeCol;
	
	/**
	 * 标识ptypeId的列名称（指当前树节点的父节点的分层类型）
	 */
	protected String ptypeCol;
	
	/**
	 * 标识checked的列名称
	 */
	protected String checkedCol;

	/**
	 * 标识opened的列名称
	 */
	protected String openedCol;
	
	/**
	 * 根节点的标识
	 */
	protected String rootFlag;
	
	public EasyUITreeResultSetHandler(String idCol,String textCol,
			String pidCol,String typeCol,
			String ptypeCol,String checkedCol,String openedCol,String rootFlag) {
		super();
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
		List<String> attributesCols = new ArrayList<String>();
		
		//拿到属性列
		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			String colName = rsmd.getColumnName(i);
			// A column whose name equals rootFlag is also left out of the attributes. Null
			// settings compare as false and exclude nothing.
			if (!colName.equalsIgnoreCase(getIdCol()) && !colName.equalsIgnoreCase(getPidCol())
					&& !colName.equalsIgnoreCase(getRootFlag())
					&& !colName.equalsIgnoreCase(getTypeCol()) && !colName.equalsIgnoreCase(getPtypeCol())
					&& !colName.equalsIgnoreCase(getTextCol())
					&& !colName.equalsIgnoreCase(getCheckedCol())
					&& !colName.equalsIgnoreCase(getOpenedCol()))
				attributesCols.add(colName);
		}
		while (rs.next()) {
			//创建默认的树节点
			TreeNode node = new TreeNode();
			node.setId(rs.getString(getIdCol()));
			node.setText(rs.getString(getTextCol()));
			node.setPid(rs.getString(getPidCol()));
			// Type and parent type are set only when both the column name and the row's value pass
			// the StringUtil.isNull check; otherwise the node keeps whatever TreeNode holds by
			// default.
			if(!StringUtil.isNull(getTypeCol())){
				String typeId = rs.getString(getTypeCol());
				if(!StringUtil.isNull(typeId))
					node.setTypeId(typeId);
			}
			if(!StringUtil.isNull(getPtypeCol())){
				String ptypeId = rs.getString(getPtypeCol());
				if(!StringUtil.isNull(ptypeId))
					node.setPtypeId(ptypeId);
			}
			if(!StringUtil.isNull(getCheckedCol())){
				String checked = rs.getString(getCheckedCol());
				if(!StringUtil.isNull(checked)){
					// Only the exact, case-sensitive string "true" sets checked. Any other present
					// value, such as "TRUE" or "1", sets it to false.
					if("true".equals(checked))
						node.setChecked(true);
					else
						node.setChecked(false);
				}
			}
			if(!StringUtil.isNull(getOpenedCol())){
				String opened = rs.getString(getOpenedCol());
				if(!StringUtil.isNull(opened)){
					// Opened follows the same rule: only "true" opens the node.
					if("true".equals(opened))
						node.setOpened(true);
					else
						node.setOpened(false);
				}
			}
			// Roots are picked by comparing pid with rootFlag; non-root rows are kept in a flat
			// list for TreeHelper to link.
			if(StringUtil.isEquals(node.getPid(), getRootFlag(), true))
				roots.add(node);
			else{
				nodes.add(node);
			}
			//为节点填充数据
			for (String colName : attributesCols) {
				String val = rs.getString(colName);
				// Null attribute values become empty strings.
				node.addAttribute(colName, val == null ? "" : val);
			}
		}
		// When no row matched rootFlag, every node is treated as a root. TreeHelper then receives
		// all rows as roots and an empty list of nodes to attach.
		if(roots.size()==0){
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
