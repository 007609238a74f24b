/*
 * An Activiti task listener that writes its own activity history. The first notification for a
 * task definition key within the current request creates a BPM_HIS_ACT row with a new GUID. That
 * row's parent is the activity instance of the task being completed. Every notification adds a
 * bpm_his_act_task row linking that GUID to the task id. State is kept in request attributes keyed
 * by prefix plus task definition key, so several tasks of the same activity in one request share
 * one activity row.
 */
package com.renletro.bpm.monitor;

import com.renletro.bpm.core.BpmContext;
import com.renletro.bpm.engine.activiti.core.ActivitiEngineQuerier;
import com.renletro.bpm.exception.BpmException;
import com.renletro.foundation.dbutil.DBException;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.StringHandler;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.core.ApplicationManager;
import com.renletro.framework.core.Log;

import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.delegate.TaskListener;
import org.activiti.engine.impl.pvm.process.ActivityImpl;

/**
 * 流程环节历史记录监听器
 * 
 * @ClassName ActHisListener
 * 
*/
public class ActHisListener implements TaskListener {
    /** 该环节是否第一次执行 Key前缀 */
    private final static String ACT_FIRST_TASK = "_com.renletro.bmp.act_task_first_";
    /** 该环节的历史记录Key前缀 */
    private final static String ACT_INST_KEY = "_com.renletro.bmp.act_inst_key_";

    @Override
    public void notify(final DelegateTask delegateTask) {
        // A failure in createActHis is only logged; the link row is still written with the GUID
        // already set by checkFirstAndInit.
        if (checkFirstAndInit(delegateTask)) {
            try {
                this.createActHis(delegateTask);
            } catch (Exception e) {
                Log.error("处理环节历史记录出错", e);
            }
        }

        try {
            this.addActTaskInst(delegateTask);
        } catch (DBException e) {
            Log.error("处理环节任务关系历史记录出错", e);
        }

    }

    /**
     * Returns true only on the first call per task definition key in a request, and sets the flag
     * and GUID together, so later calls for that key read the same id.
     */
    private boolean checkFirstAndInit(DelegateTask task) {
        Boolean value = (Boolean) ApplicationManager.getRequest().getAttribute(ACT_FIRST_TASK + task.getTaskDefinitionKey());
        if (value != null && value == true) {
            return false;
        }
        ApplicationManager.getRequest().setAttribute(ACT_FIRST_TASK + task.getTaskDefinitionKey(), new Boolean(true));
        ApplicationManager.getRequest().setAttribute(ACT_INST_KEY + task.getTaskDefinitionKey(), StringUtil.generateGUID());
        return true;
    }

    private void createActHis(DelegateTask delegateTask) throws DBException, BpmException {
        BpmContext bpmContext = BpmContext.getContext();
        ActivityImpl curActivity = ((ActivitiEngineQuerier) bpmContext.getEngine().getQuerier())
                .getProcessDefinitionEntity(delegateTask.getProcessDefinitionId())
                .findActivity(delegateTask.getTaskDefinitionKey());

        // parentId stays null when no task is being completed, so such rows get no parent.
        String parentId = null;
        if (bpmContext.getCompletingTask() != null) {
            String parentIdSql = "select act_inst_id from bpm_his_act_task where task_id=?";
            // The parent is found through the completing task's bpm_his_act_task row, written by
            // addActTaskInst on an earlier notification, which chains activity instances together.
            parentId = QueryRunner.queryResultSet(parentIdSql, new Object[] { bpmContext.getCompletingTask().getTaskId() }, new StringHandler());
        }
        String insertActHisSql = "insert into BPM_HIS_ACT(ID,proc_def_id,pro_inst_id,act_name,act_id,parent_id) values (?,?,?,?,?,?)";

        String actInstId = (String) ApplicationManager.getRequest().getAttribute(ACT_INST_KEY + delegateTask.getTaskDefinitionKey());
        QueryRunner.update(insertActHisSql, actInstId, delegateTask.getProcessDefinitionId(), delegateTask.getProcessInstanceId(),
                (String) curActivity.getProperty("name"), curActivity.getId(), parentId);
    }

    /**
     * Runs on every notification, so each task of the activity gets its own link row.
     */
    private void addActTaskInst(DelegateTask delegateTask) throws DBException {
        String actInstId = (String) ApplicationManager.getRequest().getAttribute(ACT_INST_KEY + delegateTask.getTaskDefinitionKey());
        String insertSql = "insert into bpm_his_act_task(act_inst_id,task_id) values(?,?)";
        QueryRunner.update(insertSql, actInstId, delegateTask.getId());
    }

    /**
     * Prints six comparisons of two equal double values: the first and last print true, the other
     * four print false.
     */
    public static void main(String[] args) throws Exception {

        double d1 = 100000000000001D;
        double d2 = 100000000000001D;
        System.out.println(d2 == d1);
        System.out.println(d2 > d1);
        System.out.println(d2 < d1);
        System.out.println(d2 - d1 > 0);
        System.out.println(d2 - d1 < 0);
        System.out.println(d2 - d1 == 0);

    }

}
