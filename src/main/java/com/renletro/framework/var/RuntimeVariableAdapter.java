/*
 * Serves the "RU" scope from named entries kept in a static map; each lookup asks the entry for a
 * fresh value, and config is forwarded to it.
 */
package com.renletro.framework.var;

import java.util.HashMap;
import java.util.Map;

public class RuntimeVariableAdapter implements IVariableAdapter{
	private static Map<String,IRuntimeVariableEntry> ENTRY_CACHE=new HashMap<String,IRuntimeVariableEntry>();
	public String getScope() {
		return "RU";
	}

	public boolean eval() {
		return false;
	}

	public Object getVariable(String name) {
		IRuntimeVariableEntry entry=ENTRY_CACHE.get(name);
		// getValue is called on every lookup, so values are not cached here.
		return entry==null?null:entry.getValue();
	}
	
	public static void addEntry(String name,IRuntimeVariableEntry entry){
		ENTRY_CACHE.put(name, entry);
	}
	
	public void config(String name,AdapterConfig... configs){
		IRuntimeVariableEntry entry=ENTRY_CACHE.get(name);
		// Names with no registered entry are ignored.
		if(entry!=null)
			entry.config(configs);
	}
}
