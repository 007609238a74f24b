/*
 * Resolves variables in the BPM scope, passing the request's BpmContext to the abstract lookups
 * for the applicant and the business key.
 */
package com.renletro.bpm.core;

import com.renletro.framework.core.LoginUser;
import com.renletro.framework.var.AdapterConfig;
import com.renletro.framework.var.IVariableAdapter;

public abstract class BpmVariableAdapter implements IVariableAdapter {

	public String getScope() {
		return "BPM";
	}

	public Object getVariable(String name) {
		int idx = name.indexOf(".");
		if (idx == -1) {
			if ("APPLY_USER".equals(name)) {
				return this.getApplyUser(BpmContext.getContext());
			} else if ("APPLY_USERID".equals(name)) {
				return this.getApplyUserId(BpmContext.getContext());
			} else if ("BUSINESS_KEY".equals(name)) {
				return this.getBusinessKey(BpmContext.getContext());
			}
			// Undotted names other than the three fixed ones go to getOtherVariable, so a subclass
			// decides their value.
			return this.getOtherVariable(name);
		}
		// The name is split at the first dot only: FORM.amount asks getFormValue for amount, while
		// ORDER.id or any other prefix returns null.
		String scope = name.substring(0, idx);
		String subName = name.substring(idx + 1);
		if ("FORM".equals(scope)) {
			return this.getFormValue(subName);
		}
		return null;
	}

	public void config(String name, AdapterConfig... configs) {}

	
	protected abstract LoginUser getApplyUser(BpmContext context);
	
	protected abstract String getApplyUserId(BpmContext context);
	
	protected abstract String getBusinessKey(BpmContext context);
	
	protected abstract Object getFormValue(String name);
	
	protected abstract Object getOtherVariable(String name);
	

}
