/*
 * Rewrites each BPMN process definition while Activiti parses it, so that assignees, path choices
 * and multi-instance completion can be decided at run time. The engine calls parseProcess,
 * parseUserTask, parseSequenceFlow and parseMultiInstanceLoopCharacteristics during parsing; every
 * other callback is left empty. The rewrites wrap the modeled expression in a UEL conditional that
 * first asks the __AssigneeHelper variable whether a run-time choice exists and otherwise falls
 * back to the modeled body, which getExpressionBody extracts. User tasks and sequence flows also
 * get copy, assignee and history listeners attached. Multi-instance user tasks are linked through
 * one shared element variable name, which the loop fills and the task's assignee expression reads.
 */
package com.renletro.bpm.engine.activiti.core;

import com.renletro.bpm.back.ActBackHelper;
import com.renletro.bpm.copy.ExecutionCopyListener;
import com.renletro.bpm.copy.TaskCopyListener;
import com.renletro.bpm.core.assignee.AssigneeHelper;
import com.renletro.bpm.engine.activiti.assignee.AssigneeTaskListener;
import com.renletro.bpm.engine.activiti.util.ActivitiHelper;
import com.renletro.bpm.engine.activiti.util.expression.ActivitiVariableScope;
import com.renletro.bpm.monitor.ActHisListener;
import com.renletro.foundation.dbutil.ParamHelper;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.core.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.delegate.Expression;
import org.activiti.engine.delegate.TaskListener;
import org.activiti.engine.impl.bpmn.behavior.MultiInstanceActivityBehavior;
import org.activiti.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import org.activiti.engine.impl.bpmn.parser.BpmnParseListener;
import org.activiti.engine.impl.context.Context;
import org.activiti.engine.impl.delegate.DefaultDelegateInterceptor;
import org.activiti.engine.impl.el.ExpressionManager;
import org.activiti.engine.impl.el.UelExpressionCondition;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.delegate.ActivityBehavior;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.impl.pvm.process.ScopeImpl;
import org.activiti.engine.impl.pvm.process.TransitionImpl;
import org.activiti.engine.impl.task.TaskDefinition;
import org.activiti.engine.impl.util.xml.Element;
import org.activiti.engine.impl.variable.VariableDeclaration;

public class ActivitiPostBpmnParseListener implements BpmnParseListener {

	/**
	 * Compiles every rewritten expression; it comes from the constructor and is also passed to
	 * ActBackHelper in parseProcess.
	 */
	private ExpressionManager expressionManager = null;

	/**
	 * Element variable name shared by the multi-instance loop and the user task's assignee
	 * expression: the loop stores each collection item under this name, and the task reads it back
	 * as its assignee.
	 */
	private String multiInstance_var__ = "_multiInstance_tmp_var__";

	public ActivitiPostBpmnParseListener(ExpressionManager expressionManager) {
		this.expressionManager = expressionManager;
	}



	/**
	 * Hands the whole parsed definition to ActBackHelper with the same expression manager; the
	 * process element itself is not read here.
	 */
	@Override
	public void parseProcess(Element processElement,
			ProcessDefinitionEntity processDefinition) {
		// deal back operation pvm process
		ActBackHelper.actFallBack(processDefinition, expressionManager);

	}

	@Override
	public void parseStartEvent(Element startEventElement, ScopeImpl scope,
			ActivityImpl startEventActivity) {

	}

	@Override
	public void parseExclusiveGateway(Element exclusiveGwElement,
			ScopeImpl scope, ActivityImpl activity) {

	}

	@Override
	public void parseInclusiveGateway(Element inclusiveGwElement,
			ScopeImpl scope, ActivityImpl activity) {

	}

	@Override
	public void parseParallelGateway(Element parallelGwElement,
			ScopeImpl scope, ActivityImpl activity) {

	}

	@Override
	public void parseScriptTask(Element scriptTaskElement, ScopeImpl scope,
			ActivityImpl activity) {

	}

	@Override
	public void parseServiceTask(Element serviceTaskElement, ScopeImpl scope,
			ActivityImpl activity) {

	}

	@Override
	public void parseBusinessRuleTask(Element businessRuleTaskElement,
			ScopeImpl scope, ActivityImpl activity) {

	}

	@Override
	public void parseTask(Element taskElement, ScopeImpl scope,
			ActivityImpl activity) {

	}

	@Override
	public void parseManualTask(Element manualTaskElement, ScopeImpl scope,
			ActivityImpl activity) {

	}

	@Override
	public void parseUserTask(Element userTaskElement, ScopeImpl scope,

	ActivityImpl activity) {

		// The presence of a multiInstanceLoopCharacteristics child decides how the assignee is
		// set: a single task gets a conditional expression, and a multi-instance task reads the
		// loop variable.
		Element multiInstanceEle = userTaskElement
				.element("multiInstanceLoopCharacteristics");

		UserTaskActivityBehavior behavior = (UserTaskActivityBehavior) activity
				.getActivityBehavior();
		// The task definition reached through the behavior is the object whose assignee expression
		// and listeners are changed below.
		TaskDefinition def = behavior.getTaskDefinition();
		if (multiInstanceEle == null) {
			// For activity id Review with modeled assignee ${applyUser} this builds
			// ${__AssigneeHelper.isUserSet("Review")?__AssigneeHelper.getAssignees("Review",false):(applyUser)};
			// with no modeled assignee the fallback body is ''. The false flag differs from the
			// true passed for multi-instance collections.
			def.setAssigneeExpression(expressionManager
					.createExpression("${__AssigneeHelper.isUserSet(\""
							+ activity.getId()
							+ "\")?__AssigneeHelper.getAssignees(\""
							+ activity.getId()
							+ "\",false):"
							+ "("
							+ getExpressionBody(
									def.getAssigneeExpression(), "''") + ")}"));
		} else {
			// Each instance's assignee is the current collection element that
			// parseMultiInstanceLoopCharacteristics binds to multiInstance_var__.
			def.setAssigneeExpression(expressionManager
					.createExpression("${" + this.multiInstance_var__ + "}"));
		}
		Log.debug("环节 ["
				+ activity.getProperty("name")
				+ "] 的表达式已经设置为："
				+ def.getAssigneeExpression().getExpressionText());
		// Four listeners are added in this order: copy listeners for the create and complete
		// events, then AssigneeTaskListener and ActHisListener, both on create.
		def.addTaskListener(TaskListener.EVENTNAME_CREATE,
				new TaskCopyListener(TaskListener.EVENTNAME_CREATE));
		def.addTaskListener(TaskListener.EVENTNAME_COMPLETE,
				new TaskCopyListener(TaskListener.EVENTNAME_COMPLETE));
		def.addTaskListener(TaskListener.EVENTNAME_CREATE,
				new AssigneeTaskListener());
		def.addTaskListener(TaskListener.EVENTNAME_CREATE,
				new ActHisListener());
	}

	@Override
	public void parseEndEvent(Element endEventElement, ScopeImpl scope,

	ActivityImpl activity) {

	}

	@Override
	public void parseBoundaryTimerEventDefinition(
			Element timerEventDefinition, boolean interrupting,

			ActivityImpl timerActivity) {

	}

	@Override
	public void parseBoundaryErrorEventDefinition(
			Element errorEventDefinition, boolean interrupting,

			ActivityImpl activity, ActivityImpl nestedErrorEventActivity) {

	}

	@Override
	public void parseSubProcess(Element subProcessElement, ScopeImpl scope,

	ActivityImpl activity) {

	}

	@Override
	public void parseCallActivity(Element callActivityElement, ScopeImpl scope,

	ActivityImpl activity) {

	}

	@Override
	public void parseProperty(Element propertyElement,
			VariableDeclaration variableDeclaration, ActivityImpl activity) {

	}

	@Override
	public void parseSequenceFlow(Element sequenceFlowElement,
			ScopeImpl scopeElement, TransitionImpl transition) {

		// Every sequence flow gets an ExecutionCopyListener, including flows into gateways,
		// because it is attached before the gateway check.
		transition.addExecutionListener(new ExecutionCopyListener());

		ActivityImpl act = transition.getDestination();
		// A flow entering a gateway keeps its modeled condition; isActivityBranch matches any
		// activity whose type contains Gateway.
		if (ActivitiHelper.isActivityBranch(act)) {
			return;
		}

		// For a flow into activity Approve with condition ${amount>100}, the new text is
		// ${__AssigneeHelper.isActivitySet()?__AssigneeHelper.isActivitySet('Approve'):(amount>100)};
		// a flow with no condition gets the fallback body true.
		String exp = (String) transition.getProperty("conditionText");
		exp = "${__AssigneeHelper.isActivitySet()?__AssigneeHelper.isActivitySet('"
				+ act.getId() + "'):(" + getExpressionBody(exp, "true") + ")}";
		// Both the conditionText property and the condition object are replaced: the text is what
		// converPvmTransitionToTransitionBean reports, and the condition object is what the engine
		// evaluates.
		transition.setProperty("conditionText", exp);
		transition.setProperty("condition", new UelExpressionCondition(
				exp));

		Log.debug("路径的表达式已经替换为: "
				+ transition.getProperty("conditionText"));
	}

	@Override
	public void parseSendTask(Element sendTaskElement, ScopeImpl scope,
			ActivityImpl activity) {

	}

	@Override
	public void parseMultiInstanceLoopCharacteristics(Element activityElement,
			Element multiInstanceLoopCharacteristicsElement,
			ActivityImpl activity) {

		// Only a MultiInstanceActivityBehavior is rewritten; any other behavior leaves the
		// activity unchanged. The instanceof test is already false for null.
		ActivityBehavior behavior = activity.getActivityBehavior();

		if (behavior != null && behavior instanceof MultiInstanceActivityBehavior) {

			MultiInstanceActivityBehavior multiBehavior = (MultiInstanceActivityBehavior) behavior;
			// For activity Sign with collection variable users and no collection expression this
			// builds
			// ${__AssigneeHelper.isUserSet("Sign")?__AssigneeHelper.getAssignees("Sign",true):(users)}.
			// The fallback is the collection expression body if there is one, else the collection
			// variable name, else ''.
			multiBehavior
					.setCollectionExpression(expressionManager
							.createExpression("${__AssigneeHelper.isUserSet(\""
									+ activity.getId()
									+ "\")?__AssigneeHelper.getAssignees(\""
									+ activity.getId()
									+ "\",true):("
									+ getExpressionBody(
											multiBehavior
													.getCollectionExpression(),
											(multiBehavior
													.getCollectionVariable() == null) ? "''"
													: multiBehavior
															.getCollectionVariable())
									+ ")}"));
			// Binds each collection item to the shared variable that the user task's assignee
			// expression reads.
			multiBehavior
					.setCollectionElementVariable(this.multiInstance_var__);
			Log.debug("已经设置多实例Collection表达式为: "
					+ multiBehavior.getCollectionExpression()
							.getExpressionText());

			// The modeled completion condition text is kept on the activity, as an empty string
			// when there is none, so converActivityImplToActivity can still report it after the
			// engine's condition is replaced below.
			activity.setProperty("_bpm_original_complete_condition",
					multiBehavior.getCompletionConditionExpression() == null ? ""
							: multiBehavior
									.getCompletionConditionExpression()
									.getExpressionText());
			// Completion of the multi-instance activity is now decided by the __CompleteChecker
			// variable instead of the modeled condition.
			multiBehavior
					.setCompletionConditionExpression(expressionManager
							.createExpression("${__CompleteChecker.isCanComplete()}"));

		}

	}

	@Override
	public void parseIntermediateTimerEventDefinition(
			Element timerEventDefinition, ActivityImpl timerActivity) {

	}

	@Override
	public void parseRootElement(Element rootElement,
			List<ProcessDefinitionEntity> processDefinitions) {

	}

	@Override
	public void parseReceiveTask(Element receiveTaskElement, ScopeImpl scope,
			ActivityImpl activity) {

	}

	@Override
	public void parseIntermediateSignalCatchEventDefinition(
			Element signalEventDefinition, ActivityImpl signalActivity) {

	}

	@Override
	public void parseIntermediateMessageCatchEventDefinition(
			Element messageEventDefinition, ActivityImpl nestedActivity) {

	}

	@Override
	public void parseBoundarySignalEventDefinition(
			Element signalEventDefinition, boolean interrupting,

			ActivityImpl signalActivity) {

	}

	@Override
	public void parseEventBasedGateway(Element eventBasedGwElement,
			ScopeImpl scope, ActivityImpl activity) {

	}

	@Override
	public void parseTransaction(Element transactionElement, ScopeImpl scope,

	ActivityImpl activity) {

	}

	@Override
	public void parseCompensateEventDefinition(
			Element compensateEventDefinition,
			ActivityImpl compensationActivity) {

	}

	@Override
	public void parseIntermediateThrowEvent(Element intermediateEventElement,
			ScopeImpl scope, ActivityImpl activity) {

	}

	@Override
	public void parseIntermediateCatchEvent(Element intermediateEventElement,
			ScopeImpl scope, ActivityImpl activity) {

	}

	@Override
	public void parseBoundaryEvent(Element boundaryEventElement,
			ScopeImpl scopeElement, ActivityImpl nestedActivity) {

	}

	/**
	 * A null expression object yields the default directly; otherwise its text goes through the
	 * String overload.
	 */
	private String getExpressionBody(Expression exp, String defaultExp) {
		if (exp == null) {
			return defaultExp;
		}
		return getExpressionBody(exp.getExpressionText(), defaultExp);
	}

	/**
	 * Returns the inner body of a ${...} expression so that it can be nested inside another
	 * ${...}. Null or blank text is replaced by defaultExp, and text that matchPattern rejects is
	 * returned trimmed. For example, " ${a>1} " trims to ${a>1} and gives a>1, while plain
	 * applyUser is returned unchanged.
	 */
	private String getExpressionBody(String expTxt, String defaultExp) {
		final String pattern = "\\$\\{.*\\}";
		expTxt = (expTxt == null || expTxt.trim().length() == 0) ? defaultExp
				: expTxt.trim();

		if (!StringUtil.matchPattern(expTxt, pattern)) {
			return expTxt;
		}

		// Drops the leading ${ and the trailing }.
		return expTxt.substring(2, expTxt.length() - 1);

	}

	/**
	 * Evaluates a hand-built assignee expression for activity Review against a scope that holds an
	 * AssigneeHelper, applyUser 54 and c 1, registers an empty assignee list for Review, and
	 * prints the result. The engine configuration is placed in Context first.
	 */
	public static void main(String[] args) throws Exception {
		Context.setProcessEngineConfiguration(new ActivitiEngineConfiguration()
				.setDelegateInterceptor(new DefaultDelegateInterceptor()));
		Expression exp = new ExpressionManager()
				.createExpression("${__AssigneeHelper.isUserSet(\""
						+ "Review"
						+ "\")?__AssigneeHelper.getAssignees(\""
						+ "Review"
						+ "\"):("
						+ "applyUser" + ")}");

		ActivitiVariableScope vs = new ActivitiVariableScope(
				ParamHelper.create(
						new String[] { "__AssigneeHelper", "applyUser", "c" },
						new Object[] { new AssigneeHelper(), "54", 1 }), null);

		Map<String, List<String>> assignees = new HashMap<String, List<String>>();
		assignees.put("Review", new ArrayList<String>());

		AssigneeHelper.setAssignees(assignees);
		System.out.println(exp.getValue(vs));
	}

}
