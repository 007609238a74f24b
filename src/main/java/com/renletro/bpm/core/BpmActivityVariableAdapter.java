/*
 * Resolves variables in the BPM_ACT scope. The bare name LAST_ASSIGNEES maps to getLastAssignees,
 * and names split at the first dot with prefix FORM go to getFormValue (FORM.a.b asks for a.b).
 * Every other name yields null.
 */
package com.renletro.bpm.core;

import com.renletro.framework.var.AdapterConfig;
import com.renletro.framework.var.IVariableAdapter;

import java.util.List;

public abstract class BpmActivityVariableAdapter implements IVariableAdapter {

	public String getScope() {
		return "BPM_ACT";
	}

	public Object getVariable(String name) {
		int idx = name.indexOf(".");
		if (idx == -1) {
			if ("LAST_ASSIGNEES".equals(name)) {
				return this.getLastAssignees();
			}
			return null;
		}
		String scope = name.substring(0, idx);
		String subName = name.substring(idx + 1);
		if ("FORM".equals(scope)) {
			return this.getFormValue(subName);
		}
		return null;
	}

	public void config(String name, AdapterConfig... configs) {}

	protected abstract List<String> getLastAssignees();
	protected abstract Object getFormValue(String name);
}
