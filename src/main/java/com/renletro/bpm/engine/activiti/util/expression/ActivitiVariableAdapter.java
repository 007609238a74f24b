/*
 * Resolves process variables for expressions from the BpmContext. The start user id and business
 * key come from the context's process instance, and the applicant comes from SYS_P_USER by that
 * id. Form values come from the task execution's running variables, loaded once and cached in the
 * context. Other variables are always null, and eval always returns false.
 */
package com.renletro.bpm.engine.activiti.util.expression;

import com.renletro.bpm.bean.ProcInstBean;
import com.renletro.bpm.core.BpmContext;
import com.renletro.bpm.core.BpmVariableAdapter;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.framework.core.Log;
import com.renletro.framework.core.LoginUser;

import java.util.Map;

/**
 * 流程变量适配器
 * 
 */
public class ActivitiVariableAdapter extends BpmVariableAdapter {

    /**
     * When the context has no process instance, the id is null and the query still runs with a
     * null parameter.
     */
    @Override
    protected LoginUser getApplyUser(BpmContext context) {
        String userId = this.getApplyUserId(context);
        try {
            return QueryRunner.queryBean("SELECT * FROM SYS_P_USER WHERE ID=?", new Object[] { userId }, LoginUser.class);
        } catch (Exception ex) {
            Log.error("获取流程启动用户信息失败", ex);
            throw new RuntimeException("获取流程启动用户信息失败", ex);
        }
    }

    @Override
    protected String getApplyUserId(BpmContext context) {
        ProcInstBean procInst = context.getProcInst();
        return procInst == null ? null : procInst.getStartUserId();
    }

    @Override
    protected String getBusinessKey(BpmContext context) {
        ProcInstBean procInst = context.getProcInst();
        return procInst == null ? null : procInst.getBusinessKey();
    }

    @Override
    protected Object getOtherVariable(String name) {
        return null;
    }

    /**
     * There is no task check here: any exception, including one from a missing task, is logged and
     * the method returns null instead of throwing.
     */
    @Override
    protected Object getFormValue(String name) {
        BpmContext cxt = BpmContext.getContext();
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> vars = (Map<String, Object>) cxt.get("__Act_Var_Form_Data_Cache");
            // Caching the map in the context means repeated lookups in one context query the
            // engine only once.
            if (vars == null) {
                vars = cxt.getEngine().getQuerier().getRunningVariablesByExecutionId(cxt.getTask().getExecutionId());
                cxt.put("__Act_Var_Form_Data_Cache", vars);
            }
            return vars.get(name);
        } catch (Exception ex) {
            Log.error("获取流程变量失败", ex);
        }
        return null;
    }
    
    @Override
    public boolean eval() {
        return false;
    }
}
