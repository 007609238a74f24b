/*
 * Gives expression evaluation the current task's local execution variables as form values. It
 * loads them once per BpmContext and keeps them there. Without a task, every lookup returns null.
 */
package com.renletro.bpm.engine.activiti.util.expression;

import com.renletro.bpm.core.BpmActivityVariableAdapter;
import com.renletro.bpm.core.BpmContext;
import com.renletro.framework.core.Log;

import java.util.List;
import java.util.Map;

/**
 * 流程变量适配器
 * 
 */
public class ActivitiActVariableAdapter extends BpmActivityVariableAdapter {

    @Override
    protected List<String> getLastAssignees() {
        return null;
    }

    @Override
    protected Object getFormValue(String name) {
        BpmContext cxt = BpmContext.getContext();
        if (cxt.getTask() == null) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> vars = (Map<String, Object>) cxt.get("__Act_Local_Var_Form_Data_Cache");
            // This cache key differs from the one in ActivitiVariableAdapter, so the local and the
            // full variable maps stay separate in one context.
            if (vars == null) {
                vars = cxt.getEngine().getQuerier().getRunningVariablesLocalByExecutionId(cxt.getTask().getExecutionId());
                cxt.put("__Act_Local_Var_Form_Data_Cache", vars);
            }
            return vars.get(name);
        } catch (Exception ex) {
            Log.error("获取流程变量失败", ex);
            // Query failures are rethrown unchecked, so expression evaluation stops instead of
            // seeing a null value.
            throw new RuntimeException("获取流程变量失败", ex);
        }
    }
    
    @Override
    public boolean eval() {
        return false;
    }
}
