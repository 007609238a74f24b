/*
 * Supplies the file's header entries for the column checks, then its rows as maps keyed by source
 * field name.
 */
package com.renletro.service.fileimport;

import java.util.Map;
import java.util.Set;

public interface IFileRowIterator {
	public boolean hasNext();
	
	public int getRowNum();
	
	public Map<String, Object> nextRow();
	
	public Set<Map.Entry<Integer, String>> getColumnInfos();
}
