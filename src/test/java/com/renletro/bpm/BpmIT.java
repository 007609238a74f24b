/*
 * Drives the leave-request workflow end to end over HTTP against a running server, then checks
 * each result both in the JSON answers and directly in the engine's and the program's tables.
 * setUp recreates two users and deploys the process once. It stores the definition id in
 * procDefId, which three of the tests start fresh instances from; the first test deploys and
 * undeploys a copy of its own. The helpers share one pattern: call posts a form and requires a
 * zero header code, driven builds the drivenInfo JSON naming the next activity and its people, and
 * value/openTask read one column back by SQL.
 */
package com.renletro.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.renletro.WebClient;

/**
 * Workflow through the started program, on the try process (bpm/leave.bpmn20.xml: "apply", then "approve" with one
 * task per chosen approver), deployed as a user does: a .bar uploaded to BpmAction.deployedProcess; the program's
 * engine parses it with its parse listener.
 */
public class BpmIT {

	/**
	 * Ids are kept as strings because they are compared with task assignees and JSON text; the
	 * first two match the SYS_P_USER rows that setUp inserts.
	 */
	static final String APPLICANT = "9701", APPROVER = "9702", ADMIN = "1";

	/**
	 * Written only by setUp, so all the tests that use it start new instances of one shared
	 * definition.
	 */
	static String procDefId;

	static Connection db() throws Exception {
		// The ORACLE sql_mode makes || join strings in MariaDB, which the "1|0"-style checks
		// depend on; db.name defaults to rdcp.
		return DriverManager.getConnection("jdbc:mariadb://localhost:3306/" + System.getProperty("db.name", "rdcp")
				+ "?sessionVariables=sql_mode=ORACLE", "rdcp", "rdcp");
	}

	static String value(String sql) throws Exception {
		try (Connection c = db(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			// Only the first column of the first row is read; with no matching row the result is
			// null, which is how assertNull expresses "no open task".
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** The applicant and the approver of the try, and the try process deployed. */
	@BeforeClass
	public static void setUp() throws Exception {
		try (Connection c = db(); Statement s = c.createStatement()) {
			// Deleting first lets setUp run again on the same database without a duplicate-key
			// failure on the inserts.
			s.executeUpdate("DELETE FROM SYS_P_USER WHERE ID IN (9701, 9702)");
			// The password is stored as MD5 of the same text that user() sends at login.
			s.executeUpdate("INSERT INTO SYS_P_USER (ID, NAME, ACCOUNT, PASSWORD, TYPE_ID, SUPER_ADMIN)"
					+ " VALUES (9701, 'Applicant', 'bpmapply', MD5('bpm12345'), 0, 0)");
			s.executeUpdate("INSERT INTO SYS_P_USER (ID, NAME, ACCOUNT, PASSWORD, TYPE_ID, SUPER_ADMIN)"
					+ " VALUES (9702, 'Approver', 'bpmapprove', MD5('bpm12345'), 0, 0)");
		}
		procDefId = procDefOf(deploy());
	}

	/** Uploads the try process as a .bar to deployedProcess; the new deployment's id. */
	static String deploy() throws Exception {
		// nanoTime makes the name unique, so the NAME_ lookup below finds this deployment and no
		// earlier one.
		String name = "bpmIT" + System.nanoTime();
		ByteArrayOutputStream bar = new ByteArrayOutputStream();
		// The archive is built in memory; closing the zip stream at the end of the try finishes it
		// before toByteArray reads it.
		try (ZipOutputStream zip = new ZipOutputStream(bar);
				InputStream in = BpmIT.class.getResourceAsStream("/bpm/leave.bpmn20.xml")) {
			// The entry keeps the .bpmn20.xml suffix so that the engine treats it as a process
			// definition.
			zip.putNextEntry(new ZipEntry("leave.bpmn20.xml"));
			in.transferTo(zip);
		}
		new WebClient().login().postMultipart("/_bpm.action?method=deployedProcess", new String[] { "deployName", name },
				"file", "leave.bar", bar.toByteArray());
		// This returns null if the upload did not create a deployment.
		return value("SELECT ID_ FROM ACT_RE_DEPLOYMENT WHERE NAME_ = '" + name + "'");
	}

	static String procDefOf(String deployId) throws Exception {
		// The archive holds one process file, so each deployment has one definition row.
		return value("SELECT ID_ FROM ACT_RE_PROCDEF WHERE DEPLOYMENT_ID_ = '" + deployId + "'");
	}

	static WebClient user(String account) throws Exception {
		WebClient c = new WebClient();
		HttpResponse<String> r = c.post("/_userLog.action?method=loginInfo", "loginName", account, "password", "bpm12345",
				"validateCode", "88888");
		// Checking the login here makes a failed login stop the test at once instead of at a later
		// call.
		assertTrue(r.body(), r.body().contains("\"code\":0"));
		return c;
	}

	static JSONObject call(WebClient c, String path, String... form) throws Exception {
		HttpResponse<String> r = c.post(path, form);
		JSONObject o = JSON.parseObject(r.body());
		// The raw body is the failure message, so a nonzero code shows what the server said.
		assertEquals(r.body(), 0, o.getJSONObject("header").getIntValue("code"));
		return o;
	}

	/** The next step chosen: activity id, its assignees (id:main|must|-), its copy receivers. */
	static String driven(String activity, String assignees, String copies) {
		StringBuilder s = new StringBuilder("{\"selectedNextActivities\":[{\"id\":\"" + activity + "\",\"selectedAssignees\":[");
		for (String a : assignees.split(",")) {
			// An entry without a colon has no p[1] and throws, so at least one id:flag pair is
			// required.
			String[] p = a.split(":");
			s.append(s.charAt(s.length() - 1) == '[' ? "" : ",").append("{\"id\":\"" + p[0] + "\",\"mainFlag\":"
					+ p[1].equals("main") + ",\"mustFlag\":" + p[1].equals("must") + "}");
		}
		s.append("],\"selectedCopies\":[");
		// An empty copies string gives an empty array instead of one blank id.
		for (String r : copies.isEmpty() ? new String[0] : copies.split(","))
			s.append(s.charAt(s.length() - 1) == '[' ? "" : ",").append("{\"id\":\"" + r + "\"}");
		return s.append("]}]}").toString();
	}

	/** Starts the try process as the applicant, who takes "apply"; the applicant's task. */
	static JSONObject start(WebClient applicant, String def, String copies) throws Exception {
		// The applicant is the only assignee, marked main. The body carries taskId, procInstId,
		// executionId and the field spelled assingee.
		return call(applicant, "/_bpm.action?method=startProcess", "procDefId", def, "businessKey", "LEAVE",
				"drivenInfo", driven("apply", APPLICANT + ":main", copies)).getJSONObject("body");
	}

	static void complete(WebClient c, String taskId, String drivenInfo) throws Exception {
		call(c, "/_bpm.action?method=completeTask", "taskId", taskId, "drivenInfo", drivenInfo);
	}

	static String openTask(String procInstId, String assignee) throws Exception {
		// Returns null once the assignee has no open task in that instance.
		return value("SELECT ID_ FROM ACT_RU_TASK WHERE PROC_INST_ID_ = '" + procInstId + "' AND ASSIGNEE_ = '" + assignee + "'");
	}

	static JSONObject drivenInfo(WebClient c, String taskId) throws Exception {
		return call(c, "/_bpm.action?method=getTaskBeanDataForDriven", "taskId", taskId).getJSONObject("body")
				.getJSONObject("drivenInfoBean");
	}

	@Test
	public void deployedProcessIsLoadedRewrittenAndUndeployed() throws Exception {
		// A deployment of its own, so undeploying it leaves procDefId's deployment for the other
		// tests.
		String d = deploy(), def = procDefOf(d);
		WebClient applicant = user("bpmapply");
		JSONObject byKey = call(applicant, "/_bpm.action?method=getProcDefByKey", "procDefKey", "bpmItLeave").getJSONObject("body");
		// setUp already deployed the same key, so this checks that the key lookup returns the
		// newest deployment.
		assertEquals(d, byKey.getString("deployId"));
		// "apply" is modelled with ${applyUser}, which is not set: only the rewritten expression gives the chosen user
		JSONObject task = start(applicant, def, "");
		assertEquals(APPLICANT, task.getString("assingee"));

		call(applicant, "/_bpm.action?method=unDeployProcess", "deployId", d);
		// Undeploying also removes the running instance started from it, so none of its tasks
		// remain.
		assertEquals("0", value("SELECT COUNT(*) FROM ACT_RE_PROCDEF WHERE DEPLOYMENT_ID_ = '" + d + "'"));
		assertEquals("0", value("SELECT COUNT(*) FROM ACT_RU_TASK WHERE PROC_INST_ID_ = '" + task.getString("procInstId") + "'"));
	}

	@Test
	public void processRunsWithChosenAssigneesAndCompletionChecks() throws Exception {
		WebClient applicant = user("bpmapply"), approver = user("bpmapprove"), admin = new WebClient().login();
		// ADMIN is passed as the copy receiver of the apply task.
		JSONObject task = start(applicant, procDefId, ADMIN);
		String proc = task.getString("procInstId"), apply = task.getString("taskId");
		// The flags driven gave "apply": main true, must false.
		assertEquals("1|0", value("SELECT MAIN_FLAG || '|' || MUST_FLAG FROM BPM_TASK_ASSIGNEE_INFO WHERE TASK_ID = '" + apply + "'"));
		assertEquals(ADMIN, value("SELECT r.RECEIVER_ID FROM BPM_TASK_COPY c, BPM_TASK_COPY_RECEIVER r"
				+ " WHERE r.TASK_COPY_ID = c.ID AND c.TASK_INST_ID = '" + apply + "'"));

		JSONObject data = call(applicant, "/_bpm.action?method=getTaskBeanData", "taskId", apply).getJSONObject("body");
		assertEquals("LEAVE", data.getJSONObject("procInstBean").getString("businessKey"));
		assertEquals("f2", drivenInfo(applicant, apply).getJSONArray("nextActivities").getJSONObject(0).getString("fromTransitionId"));
		// "approve" takes its assignees from ${approvers}: given, they are listed as preset, with their names
		JSONObject preset = call(applicant, "/_bpm.action?method=getTaskBeanDataForDriven", "taskId", apply, "approvers", APPROVER)
				.getJSONObject("body").getJSONObject("drivenInfoBean").getJSONArray("nextActivities").getJSONObject(0)
				.getJSONArray("preSetAssignees").getJSONObject(0);
		assertEquals(APPROVER + " Approver", preset.getString("id") + " " + preset.getString("name"));
		// The variables under businessVariables become process variables; the taskBean tells
		// saveTaskData which task they belong to.
		call(applicant, "/_bpm.action?method=saveTaskData", "businessJsonData", "{\"taskBean\":{\"taskId\":\"" + apply
				+ "\",\"executionId\":\"" + task.getString("executionId") + "\",\"procInstId\":\"" + proc
				+ "\"},\"businessVariables\":{\"days\":\"3\"}}");
		assertEquals("3", value("SELECT TEXT_ FROM ACT_RU_VARIABLE WHERE PROC_INST_ID_ = '" + proc + "' AND NAME_ = 'days'"));

		// One approve task is opened per chosen assignee: ADMIN as main, APPROVER as must-do.
		complete(applicant, apply, driven("approve", ADMIN + ":main," + APPROVER + ":must", ""));
		String mine = openTask(proc, ADMIN), theirs = openTask(proc, APPROVER);
		// The history row of "approve" points to the row of "apply" as its parent.
		assertEquals(value("SELECT ID FROM BPM_HIS_ACT WHERE PRO_INST_ID = '" + proc + "' AND ACT_ID = 'apply'"),
				value("SELECT PARENT_ID FROM BPM_HIS_ACT WHERE PRO_INST_ID = '" + proc + "' AND ACT_ID = 'approve'"));
		// the main assignee waits for the must-do one; the must-do one may complete but not drive the flow on
		assertEquals("尚有必办任务未完成", drivenInfo(admin, mine).getString("drivenMessage"));
		assertEquals("您不是主办人", drivenInfo(approver, theirs).getString("drivenMessage"));
		// Empty drivenInfo is enough here, because the must-do task chooses no next step.
		complete(approver, theirs, "");
		// a task already completed is answered 2001 (no such task)
		HttpResponse<String> done = approver.post("/_bpm.action?method=completeTask", "taskId", theirs, "drivenInfo", "");
		assertTrue(done.body(), done.body().contains("\"code\":2001"));
		// The main task is still open after the must-do one completes, and now offers the
		// gateway's transition.
		assertEquals(mine, openTask(proc, ADMIN));
		JSONObject next = drivenInfo(admin, mine).getJSONArray("nextActivities").getJSONObject(0);
		assertEquals("approvefallbackExclusiveGateway_To_end", next.getString("fromTransitionId"));

		String trace = call(admin, "/_bpm.action?method=getCurActivityTraceResource", "taskId", mine).getString("body");
		assertTrue(trace, trace.contains("left:249px;top:29px;"));
		String deployId = value("SELECT DEPLOYMENT_ID_ FROM ACT_RE_PROCDEF WHERE ID_ = '" + procDefId + "'");
		HttpResponse<byte[]> png = admin.getBytes("/_bpm.action?method=getProcessResource&deployId=" + deployId
				+ "&resourceName=leave.bpmItLeave.png");
		// Bytes 1 to 3 of any PNG file spell "PNG".
		assertEquals("PNG", new String(png.body(), 1, 3));
		HttpResponse<String> sel = admin.get("/_bpm.action?method=getAssigneeSelectorViewList");
		assertTrue(sel.body(), sel.body().contains("\"selectorCode\":\"USER\""));

		// The "-" flag sets both mainFlag and mustFlag to false.
		complete(admin, mine, driven("end", ADMIN + ":-", ""));
		assertEquals("end", value("SELECT END_ACT_ID_ FROM ACT_HI_PROCINST WHERE ID_ = '" + proc + "'"));
	}

	@Test
	public void taskRollsBackAndJustStartedProcessIsRevoked() throws Exception {
		WebClient applicant = user("bpmapply"), admin = new WebClient().login();
		JSONObject task = start(applicant, procDefId, "");
		String proc = task.getString("procInstId");
		// A form field outside drivenInfo, here leaveNote, is stored as a process variable.
		call(applicant, "/_bpm.action?method=completeTask", "taskId", task.getString("taskId"), "drivenInfo",
				driven("approve", ADMIN + ":main," + APPROVER + ":-", ""), "leaveNote", "trip");
		assertEquals("1", value("SELECT COUNT(*) FROM ACT_RU_VARIABLE WHERE PROC_INST_ID_ = '" + proc + "' AND NAME_ = 'leaveNote'"));
		// Once "apply" is completed, revoke is answered with code 3000 instead of 0.
		HttpResponse<String> r = applicant.get("/_processMonitor.action?method=processRevoke&procInstId=" + proc);
		assertTrue(r.body(), r.body().contains("\"code\":3000"));

		// Falling back from the admin's approve task reopens "apply" for the applicant with the
		// same flags and removes the approver's task.
		call(admin, "/_actBack.action?method=actFallback", "taskId", openTask(proc, ADMIN));
		String again = openTask(proc, APPLICANT);
		assertEquals("1|0", value("SELECT MAIN_FLAG || '|' || MUST_FLAG FROM BPM_TASK_ASSIGNEE_INFO WHERE TASK_ID = '" + again + "'"));
		assertNull(openTask(proc, APPROVER));

		String fresh = start(applicant, procDefId, "").getString("procInstId");
		// A revoke by a user other than the starter gets 3001; the applicant's own revoke then
		// succeeds.
		r = admin.get("/_processMonitor.action?method=processRevoke&procInstId=" + fresh);
		assertTrue(r.body(), r.body().contains("\"code\":3001"));
		call(applicant, "/_processMonitor.action?method=processRevoke", "procInstId", fresh);
		assertEquals("[Applicant]执行撤销操作", value("SELECT DELETE_REASON_ FROM ACT_HI_PROCINST WHERE ID_ = '" + fresh + "'"));
		call(applicant, "/_bpm.action?method=delProcInst", "procInstId", proc, "reason", "no leave");
		assertEquals("0", value("SELECT COUNT(*) FROM ACT_RU_EXECUTION WHERE PROC_INST_ID_ = '" + proc + "'"));
	}

	@Test
	public void sampleActionsSaveTheirDataAndDriveTheProcess() throws Exception {
		WebClient applicant = user("bpmapply");
		JSONObject task = start(applicant, procDefId, "");
		String proc = task.getString("procInstId");
		// An empty businessKey creates an order and returns its new key; sending that key again
		// updates the same row.
		JSONObject order = call(applicant, "/_mealOrder.action?method=saveMealOrder", "note", "rice", "procInstId", proc,
				"businessKey", "").getJSONObject("body");
		String id = order.getString("businessKey");
		order = call(applicant, "/_mealOrder.action?method=saveMealOrder", "note", "noodles", "procInstId", proc,
				"businessKey", id).getJSONObject("body");
		assertEquals("9701|noodles", value("SELECT USER_ID || '|' || NOTE FROM MEAL_ORDER WHERE ORDER_ID = " + id));
		// Adding the taskBean makes saveTaskData set the order id as the instance's business key
		// and the note as a variable.
		order.put("taskBean", task);
		call(applicant, "/_bpm.action?method=saveTaskData", "businessJsonData", order.toJSONString());
		assertEquals(id, value("SELECT BUSINESS_KEY_ FROM ACT_HI_PROCINST WHERE ID_ = '" + proc + "'"));
		assertEquals("noodles", value("SELECT TEXT_ FROM ACT_RU_VARIABLE WHERE PROC_INST_ID_ = '" + proc
				+ "' AND NAME_ = 'mealOrderNote'"));

		JSONObject apply = call(applicant, "/_testApply.action?method=apply", "procInstId", proc, "days", "3").getJSONObject("body");
		apply.put("taskBean", task);
		call(applicant, "/_bpm.action?method=saveTaskData", "businessJsonData", apply.toJSONString());
		assertEquals("3", value("SELECT TEXT_ FROM ACT_RU_VARIABLE WHERE PROC_INST_ID_ = '" + proc + "' AND NAME_ = 'days'"));
		JSONObject data = call(applicant, "/_bpm.action?method=getTaskBeanData", "taskId", task.getString("taskId")).getJSONObject("body");
		// This save from the test apply action replaces the meal order's business key.
		assertEquals("TEST", data.getJSONObject("procInstBean").getString("businessKey"));
	}
}
