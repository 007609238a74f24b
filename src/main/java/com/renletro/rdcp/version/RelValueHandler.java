/*
 * Turns a query result into lists of linking values, one list per child table. The constructor
 * takes the relations stored in the map under the given relation's slave table. handle then
 * appends, for every row and each of those relations, the value of the column labelled with that
 * relation's slave table name, and returns an empty map when no row matches.
 */
package com.renletro.rdcp.version;

import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.rdcp.entity.RDCVersionObjRel;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RelValueHandler implements ResultSetHandler<Map<String, List>>{
	List<RDCVersionObjRel> _versionObjRelList;
	Map<String, List> _valueMap;
	
	RelValueHandler(Map map, RDCVersionObjRel versionObjRel) {
		_versionObjRelList = (List<RDCVersionObjRel>) map.get(versionObjRel.getSLAVE_TABLE());
		_valueMap = new HashMap<String, List>();
	}
	
	@Override
	public Map<String, List> handle(ResultSet rs) throws Exception {
		while(rs.next()) {	
			for (RDCVersionObjRel _versionObjRel :_versionObjRelList) {
				// The first value for a table creates its list, and later rows append in row
				// order.
				if(_valueMap.get(_versionObjRel.getSLAVE_TABLE()) == null) {
					List _valueList = new ArrayList();
					_valueList.add(rs.getObject(_versionObjRel.getSLAVE_TABLE()));
					_valueMap.put(_versionObjRel.getSLAVE_TABLE(), _valueList);
					continue;
				}
				_valueMap.get(_versionObjRel.getSLAVE_TABLE()).add(rs.getObject(_versionObjRel.getSLAVE_TABLE()));
			}
		}
		return _valueMap;
	}
}
