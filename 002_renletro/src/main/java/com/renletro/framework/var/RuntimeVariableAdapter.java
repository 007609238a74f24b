/*
 * Resolves RU-scope variables through entries registered by name in a static map shared by all
 * instances. Each lookup asks the entry for its value, and config forwards to the entry of that
 * name, ignoring unknown names.
 */
package com.renletro.framework.var;

import java.util.HashMap;
import java.util.Map;

/**
 * 运行时变量适配器
 */
public class RuntimeVariableAdapter implements IVariableAdapter{

	private static Map<String,IRuntimeVariableEntry> ENTRY_CACHE=
		new HashMap<String,IRuntimeVariableEntry>();
	
	public String getScope() {
		return "RU";
	}

	public Object getVariable(String name) {
		IRuntimeVariableEntry entry=ENTRY_CACHE.get(name);
		return entry==null?null:entry.getValue();
	}
	
	public static void addEntry(String name,IRuntimeVariableEntry entry){
		ENTRY_CACHE.put(name, entry);
	}

	public void config(String name, AdapterConfig... configs) {
		IRuntimeVariableEntry entry=ENTRY_CACHE.get(name);
		if(entry==null)
			return ;
		entry.config(configs);
	}
	
}
