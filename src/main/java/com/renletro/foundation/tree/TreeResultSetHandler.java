/*
 * Adapts ResultSetTreeBuilder to the ResultSetHandler interface. The six-argument constructor
 * creates the builder and sets its root flag, and handle passes the whole result set to buildTree.
 */
package com.renletro.foundation.tree;

import com.renletro.foundation.dbutil.ResultSetHandler;

import java.sql.ResultSet;
import java.util.List;

public class TreeResultSetHandler implements ResultSetHandler<List<TreeNode>>{
	private ResultSetTreeBuilder builder;
	
	public TreeResultSetHandler(){
	}
	
	public TreeResultSetHandler(String idCol, String nameCol, String parentCol, String typeCol, String parentTypeCol, String rootFlag){
		builder = new ResultSetTreeBuilder(idCol, nameCol, parentCol, typeCol, parentTypeCol);
		builder.setRootFlag(rootFlag);
	}
	
	@Override
	public List<TreeNode> handle(ResultSet rs) throws Exception {
		return builder.buildTree(rs);
	}

}
