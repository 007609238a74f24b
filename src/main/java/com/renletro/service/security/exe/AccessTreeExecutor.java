/*
 * Registers a tree query under the name "_access_tree" and builds a handler from the id, name,
 * parent, type and parent type column names plus a root flag. The handler reads the rows in order.
 * It links each node to a parent found earlier through a shared node map, copies every other
 * column into the node's data, and spreads a checked value of "true" upward to the ancestors. It
 * returns only the root nodes, and the rest of the tree hangs below them.
 */
package com.renletro.service.security.exe;

import com.renletro.foundation.tree.TreeNode;
import com.renletro.foundation.tree.TreeResultSetHandler;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.commonquery.exe.TreeQueryExecutor;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccessTreeExecutor extends TreeQueryExecutor {

	@Override
	public String getName() {
		return "_access_tree";
	}

	@Override
	protected TreeResultSetHandler getHandler(String idCol, String nameCol,
			String parentCol, String typeCol, String parentTypeCol, String rootFlag) {

		return new AccessTreeResultHandler(idCol, nameCol, parentCol, typeCol,
				parentTypeCol, rootFlag);
	}

	class AccessTreeResultHandler extends TreeResultSetHandler {
		private String id_col;
		private String name_col;
		private String parent_col;
		private String type_col;
		private String parent_type_col;
		private String rootFlag = null;
		public AccessTreeResultHandler(String idCol, String nameCol,
				String parentCol, String typeCol, String parentTypeCol, String rootFlag) {
			this.id_col = idCol;
			this.name_col = nameCol;
			this.parent_col = parentCol;
			this.type_col = typeCol;
			this.parent_type_col = parentTypeCol;
			this.rootFlag = rootFlag;
		}

		/*
		 * (非 Javadoc)
		 * 
		 * @see com.renletro.foundation.tree.TreeResultSetHandler#handle(java.sql.
		 * ResultSet)
		 */
		@Override
		public List<TreeNode> handle(ResultSet rs) throws Exception {
			// 根节点存放在这个里边
			List<TreeNode> roots = new ArrayList<TreeNode>();
			// 节点Map
			Map<String, TreeNode> nodeMap = new HashMap<String, TreeNode>();

			// 取结果集的元数据
			ResultSetMetaData rsmd = rs.getMetaData();
			// 除了指定字段的其它字段名放到列表中
			List<String> otherColList = new ArrayList<String>();
			// 循环每一列，把这些字段以外的其它字段放到列表中
			int idx = 0;
			// Collects each column whose name differs, ignoring case, from all five structural
			// columns, and these extra columns become node data. For example, columns ID, NAME,
			// PID and CHECKED leave only CHECKED when the type columns are unset.
			for (int i = 1; i <= rsmd.getColumnCount(); i++) {

				String colName = rsmd.getColumnName(i);

				if (!colName.equalsIgnoreCase(id_col)
						&& !colName.equalsIgnoreCase(name_col)
						&& !colName.equalsIgnoreCase(parent_col)
						&& !colName.equalsIgnoreCase(type_col) 
						&& !colName.equalsIgnoreCase(parent_type_col)) {
					otherColList.add(colName);

				}
			}
			String[] otherCols = otherColList.toArray(new String[otherColList
					.size()]);

			// 循环每一行
			while (rs.next()) {

				TreeNode node = new TreeNode();

				// 设置ID
				node.setId(rs.getString(id_col));

				// 设置名称
				node.setName(rs.getString(name_col));

				// 设置父节点ID
				node.setParentId(rs.getString(parent_col));
				
				// A row whose parent id matches rootFlag becomes a root. Any other row is attached
				// only to a parent already in the map, so parent rows must come before their
				// children. A child whose parent has not been seen is left out of the returned
				// tree.
				if (StringUtil.isEquals(node.getParentId(), rootFlag, true)) {
					roots.add(node); 
				} else {
					TreeNode parent = null;
					// With a parent type column, the lookup key is the parent type, "_" and the
					// parent id, which matches the keys stored below. For example, a row of type
					// dept with id 5 is stored as dept_5 and is found by a child whose parent type
					// is dept and parent id is 5.
					if (!StringUtil.isNull(parent_type_col)) {
						parent = nodeMap.get(rs.getString(parent_type_col) + "_" + node.getParentId());
					} else {
						parent = nodeMap.get(node.getParentId());
					}
					if (parent != null) {
						parent.addChild(node);
					}
				}

				// Without a type column the type is empty and the key is the bare id, so a later
				// row with the same id replaces the earlier one in the map.
				if (StringUtil.isNull(type_col)) {
					node.setType("");
					nodeMap.put(node.getId(), node);
				} else {
					// 设置节点类型
					String type = rs.getString(type_col);
					node.setType(type);
					// 把节点加到nodeMap

					nodeMap.put(node.getType() + "_" + node.getId(), node);
				}
				// 取其它字段
				for (String col : otherCols) {

					// 取字段值
					String val = rs.getString(col);

					// 把字段名=>值 放到节点的数据字段中
					node.setData(col, val == null ? "" : val);
				}

				// 如果取到了checked字段,且为"true",则把其所有父节点设置为checked=true
				String checked = node.getData("checked");
				// Walks the getParent links upward and marks each ancestor as checked, so a
				// checked node makes its whole path to the root checked.
				if ("true".equalsIgnoreCase(checked)) {
					TreeNode p = node.getParent();
					while (p != null) {
						String pc = p.getData("checked");
						if (!"true".equalsIgnoreCase(pc)) {
							p.setData("checked", "true");
						}
						p = p.getParent();
					}

				}
			} // END:while循环每行

			return roots;
		}
	}

}
