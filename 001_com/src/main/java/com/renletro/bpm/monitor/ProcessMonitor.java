/*
 * Revokes a running process instance for a user. processRevoke first checks in the Activiti
 * history tables that the instance has not gone past its first user task, then checks that the
 * user started it, and only then deletes the instance through the bpmEngine runtime service. Each
 * refusal returns a JsonObject with a non-zero header code and a message, and success returns code
 * 0. bpmEngine is used here but not declared in this class, so these static methods depend on it
 * being set before they are called.
 */
package com.renletro.bpm.monitor;

import com.renletro.bpm.engine.activiti.core.ActivitiBaseEngine;
import com.renletro.bpm.engine.activiti.core.ActivitiEngine;
import com.renletro.foundation.dbutil.DBException;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.foundation.dbutil.ResultSetHandler;
import com.renletro.framework.core.LoginUser;
import com.renletro.framework.struts2.Header;
import com.renletro.framework.struts2.JsonObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.history.HistoricProcessInstance;

public class ProcessMonitor extends ActivitiBaseEngine {

    /**
     * The state check runs before the permission check, so a process that has already moved on
     * answers with code 3000 even for a user who did not start it.
     */
    public static JsonObject processRevoke(LoginUser user, String processId) throws DBException {
        if (!processRevokeCheck(processId)) {
            return new JsonObject(new Header(3000, "流程撤销"), "流程已经启动，不能执行撤销操作");
        }
        if (!permissionCheck(user, processId)) {
            return new JsonObject(new Header(3001, "流程撤销权限检查"), "[" + user.getName() + "]没有撤销该流程的权限");
        }

        String reason = "[" + user.getName() + "]执行撤销操作";

        // The reason text is passed to Activiti as the delete reason, so the history shows who
        // revoked the instance.
        bpmEngine.getRuntimeService().deleteProcessInstance(processId, reason);

        return new JsonObject(new Header(0, "流程撤销"), "流程撤销成功");

    }

    /**
     * Returns true only when the history holds exactly two activity rows and one of them is a
     * userTask with no end time. For example, a finished start event plus an open first task gives
     * true, while three rows or a finished task gives false.
     */
    public static Boolean processRevokeCheck(String processId) throws DBException {
        // 允许有且仅有2条历史活动，且该活动为未结束的用户任务
        String sql = "select actinst.act_type_,actinst.end_time_ from ACT_HI_ACTINST actinst where actinst.proc_inst_id_ = ?";
        List<Map<String, Object>> actinstList = QueryRunner.queryResultSet(sql, new Object[] { processId },

        new ResultSetHandler<List<Map<String, Object>>>() {
            @Override
            public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                List<Map<String, Object>> tempActinstList = new ArrayList<Map<String, Object>>();
                while (rs.next()) {
                    Map<String, Object> tempActinst = new HashMap<String, Object>();
                    tempActinst.put("act_type_", rs.getString("act_type_"));
                    // Only whether end_time_ is null matters later, so the time part lost by
                    // getDate has no effect.
                    tempActinst.put("end_time_", rs.getDate("end_time_"));
                    tempActinstList.add(tempActinst);
                }
                return tempActinstList;
            }
        });

        if (actinstList != null && actinstList.size() == 2) {
            for (Map<String, Object> actinst : actinstList) {
                if (actinst.get("act_type_").equals("userTask") && actinst.get("end_time_") == null) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }

    }

    /**
     * Compares the user's id, as a string, with the instance's start user id; an unknown processId
     * finds no historic instance and returns false.
     */
    public static Boolean permissionCheck(LoginUser user, String processId) {
        // 只有流程的发起人可以撤销
        HistoricProcessInstance procInst = bpmEngine.getHistoryService().createHistoricProcessInstanceQuery()
                .processInstanceId(processId).singleResult();
        return procInst != null && String.valueOf(user.getId()).equals(procInst.getStartUserId());
    }

    /**
     * Constructs an ActivitiEngine, then prints the revoke check for one instance id.
     */
    public static void main(String[] arg) throws DBException {
        new ActivitiEngine();
        System.out.println(processRevokeCheck("2725"));
    }
}
