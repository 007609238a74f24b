/*
 * Hooks into Activiti's BPMN parsing and rewrites expressions so that runtime selections in
 * AssigneeHelper, referenced in EL as __AssigneeHelper, take precedence over the process
 * definition, with the original expression kept as the fallback. User tasks get a new assignee
 * expression plus copy, assignee and history create listeners. Sequence flows get a copy listener
 * and, unless they lead into a branch, a wrapped condition. Multi-instance activities get a
 * wrapped collection expression, and their original completion condition is saved as a property
 * and replaced by a single completion check. Every other parse callback does nothing, and
 * getExpressionBody strips ${ } so an original expression can be nested inside the new one.
 */
package com.renletro.bpm.engine.activiti.core;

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

/**
 * 在引擎解析BPMN之后，将自己的EL表达式替换原生的EL表达式
 */
public class ActivitiPostBpmnParseListener implements BpmnParseListener {
	/**
	 * Compiles every rewritten expression, so all of them resolve through the same manager the
	 * engine uses.
	 */
	private ExpressionManager expressionManager = null;
	/**
	 * Shared by two rewrites: multi-instance activities store each collection element in this
	 * variable, and the user task assignee expression reads it back.
	 */
	private String multiInstance_var__ = "_multiInstance_tmp_var__"; 
	
	public ActivitiPostBpmnParseListener(ExpressionManager expressionManager){
		this.expressionManager   = expressionManager;
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseProcess(Element processElement, ProcessDefinitionEntity processDefinition) {
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseStartEvent(Element startEventElement, ScopeImpl scope, ActivityImpl startEventActivity) {
		
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseExclusiveGateway(Element exclusiveGwElement, ScopeImpl scope, ActivityImpl activity) {
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseInclusiveGateway(Element inclusiveGwElement, ScopeImpl scope, ActivityImpl activity) {
		
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseParallelGateway(Element parallelGwElement, ScopeImpl scope, ActivityImpl activity) {
		
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseScriptTask(Element scriptTaskElement, ScopeImpl scope, ActivityImpl activity) {
		
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseServiceTask(Element serviceTaskElement, ScopeImpl scope, ActivityImpl activity) {
		
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseBusinessRuleTask(Element businessRuleTaskElement, ScopeImpl scope, ActivityImpl activity) {
		
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseTask(Element taskElement, ScopeImpl scope, ActivityImpl activity) {
		
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseManualTask(Element manualTaskElement, ScopeImpl scope, ActivityImpl activity) {
		
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseUserTask(Element userTaskElement, ScopeImpl scope, ActivityImpl activity) {
		// The presence of this child element decides between the single-assignee rewrite and
		// reading the per-instance element variable.
		Element multiInstanceEle = userTaskElement.element("multiInstanceLoopCharacteristics");
	 	UserTaskActivityBehavior behavior = (UserTaskActivityBehavior)activity.getActivityBehavior();
	 	TaskDefinition def =behavior.getTaskDefinition();
		if( multiInstanceEle == null ) {
	 		// For activity "Review" with assignee ${applyUser} this yields
	 		// ${__AssigneeHelper.isUserSet("Review")?__AssigneeHelper.getAssignees("Review",false):(applyUser)}.
	 		// With no original assignee, the fallback is the EL literal ''.
	 		def.setAssigneeExpression(expressionManager.createExpression("${__AssigneeHelper.isUserSet(\""+activity.getId()+"\")?__AssigneeHelper.getAssignees(\""+activity.getId()+"\",false):("+getExpressionBody(def.getAssigneeExpression(),"''")+")}"));
		}else{
	 		// Each multi-instance task is assigned the current collection element, which is placed
	 		// in this variable by parseMultiInstanceLoopCharacteristics.
	 		def.setAssigneeExpression(expressionManager.createExpression("${"+multiInstance_var__+"}"));
		}
		Log.debug("环节 ["+activity.getProperty("name")+"] 的表达式已经设置为："+def.getAssigneeExpression().getExpressionText());
		// The listeners are added in this order, so the create listeners are registered as copy,
		// then assignee, then history.
		def.addTaskListener("create", new TaskCopyListener("create"));
		def.addTaskListener("complete", new TaskCopyListener("complete"));
		def.addTaskListener("create", new AssigneeTaskListener());
		def.addTaskListener("create", new ActHisListener());
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseEndEvent(Element endEventElement, ScopeImpl scope, ActivityImpl activity) {
		
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseBoundaryTimerEventDefinition(Element timerEventDefinition, boolean interrupting, ActivityImpl timerActivity) {
		
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseBoundaryErrorEventDefinition(Element errorEventDefinition, boolean interrupting, ActivityImpl activity, ActivityImpl nestedErrorEventActivity) {
		
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseSubProcess(Element subProcessElement, ScopeImpl scope, ActivityImpl activity) {
		
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseCallActivity(Element callActivityElement, ScopeImpl scope, ActivityImpl activity) {
		
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseProperty(Element propertyElement, VariableDeclaration variableDeclaration, ActivityImpl activity) {
		
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseSequenceFlow(Element sequenceFlowElement, ScopeImpl scopeElement, TransitionImpl transition) {
		// Added before the branch check, so every sequence flow gets the copy listener, including
		// flows into branches.
		transition.addExecutionListener(new ExecutionCopyListener());
		ActivityImpl act = transition.getDestination();
		//如果是分支，则不设置
		if(ActivitiHelper.isActivityBranch(act))
			return;
		String exp = (String)transition.getProperty("conditionText");
		// A flow to "Approve" with condition ${pass} becomes
		// ${__AssigneeHelper.isActivitySet()?__AssigneeHelper.isActivitySet('Approve'):(pass)}.
		// With no condition the fallback is (true), so the flow is taken when nothing was
		// selected.
		exp = "${__AssigneeHelper.isActivitySet()?__AssigneeHelper.isActivitySet('"+act.getId()+"'):("+getExpressionBody(exp,"true")+")}";
		transition.setProperty("conditionText",exp);
		// Both properties are replaced: the text is used for display and logging, and the
		// condition object is what the engine evaluates.
		transition.setProperty("condition",new UelExpressionCondition(expressionManager.createExpression(exp)));
		Log.debug("路径的表达式已经替换为: "+transition.getProperty("conditionText"));
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseSendTask(Element sendTaskElement, ScopeImpl scope, ActivityImpl activity) {
		
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseMultiInstanceLoopCharacteristics(Element activityElement, Element multiInstanceLoopCharacteristicsElement, ActivityImpl activity) {
		ActivityBehavior behavior =activity.getActivityBehavior();
		if(behavior != null && behavior instanceof MultiInstanceActivityBehavior){
			MultiInstanceActivityBehavior multiBehavior = (MultiInstanceActivityBehavior)behavior;
			//与非会签类似，如果未设置用户就走原有的collection
			multiBehavior.setCollectionExpression(expressionManager.createExpression("${__AssigneeHelper.isUserSet(\""+activity.getId()+"\")?__AssigneeHelper.getAssignees(\""+activity.getId()+"\",true):("+getExpressionBody(multiBehavior.getCollectionExpression(),multiBehavior.getCollectionVariable()==null ? "''" : multiBehavior.getCollectionVariable())+")}"));
			// Each instance receives its element under this name, which the rewritten user task
			// assignee expression reads.
			multiBehavior.setCollectionElementVariable(multiInstance_var__);
			Log.debug("已经设置多实例Collection表达式为: "+multiBehavior.getCollectionExpression().getExpressionText());
			//保存原完成条件，并将执行实例完成条件替换为统一的完成检查
			activity.setProperty("_bpm_original_complete_condition", multiBehavior.getCompletionConditionExpression() == null ? "" : multiBehavior.getCompletionConditionExpression().getExpressionText());
			// Every multi-instance activity now finishes only when
			// __CompleteChecker.isCanComplete() returns true.
			multiBehavior.setCompletionConditionExpression(expressionManager.createExpression("${__CompleteChecker.isCanComplete()}"));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseIntermediateTimerEventDefinition(Element timerEventDefinition, ActivityImpl timerActivity) {
		
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseRootElement(Element rootElement, List<ProcessDefinitionEntity> processDefinitions) {
		
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseReceiveTask(Element receiveTaskElement, ScopeImpl scope, ActivityImpl activity) {
		
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseIntermediateSignalCatchEventDefinition(Element signalEventDefinition, ActivityImpl signalActivity) {
		
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseIntermediateMessageCatchEventDefinition(Element messageEventDefinition, ActivityImpl nestedActivity) {
		
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseBoundarySignalEventDefinition(Element signalEventDefinition, boolean interrupting, ActivityImpl signalActivity) {
		
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseEventBasedGateway(Element eventBasedGwElement, ScopeImpl scope, ActivityImpl activity) {
	
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseTransaction(Element transactionElement, ScopeImpl scope, ActivityImpl activity) {
		
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseCompensateEventDefinition(Element compensateEventDefinition, ActivityImpl compensationActivity) {
		
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseIntermediateThrowEvent(Element intermediateEventElement, ScopeImpl scope, ActivityImpl activity) {
		
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseIntermediateCatchEvent(Element intermediateEventElement, ScopeImpl scope, ActivityImpl activity) {
		
	}

	/**
	 * {@inheritDoc}
	 */
	public void parseBoundaryEvent(Element boundaryEventElement, ScopeImpl scopeElement, ActivityImpl nestedActivity) {
		
	}

	/**
	 * 获取表达式
	 * @param exp
	 * @param defaultExp
	 * @return
	 */
	private String getExpressionBody(Expression exp,String defaultExp){
		// A missing expression yields the default body directly.
		if(exp == null)
			return defaultExp;
		return getExpressionBody(exp.getExpressionText(), defaultExp);
	}
	
	/**
	 * 获取表达式
	 * @param expTxt
	 * @param defaultExp
	 * @return
	 */
	private String getExpressionBody(String expTxt,String defaultExp){
		String pattern = "\\$\\{.*\\}";
		// Null or blank text falls back to defaultExp. Otherwise the text is trimmed, so
		// surrounding spaces do not stop the ${...} match.
		expTxt = (expTxt == null || expTxt.trim().length() == 0 ) ? defaultExp : expTxt.trim();
		if(!StringUtil.matchPattern(expTxt, pattern)){
			return expTxt;
		}
		// Cuts the leading ${ and trailing }, so ${applyUser} gives applyUser. Text without that
		// wrapper, like applyUser, is returned unchanged.
		return expTxt.substring(2, expTxt.length() - 1);
	}
	
	/**
	 * Evaluates a rewritten assignee expression outside the engine. Context needs a configuration
	 * with a delegate interceptor before getValue can run. The scope supplies an AssigneeHelper,
	 * applyUser "54", and an empty assignee list for "Review".
	 */
	public static void main(String args[]) throws Exception{
		Context.setProcessEngineConfiguration(new ActivitiEngineConfiguration()
		.setDelegateInterceptor(new DefaultDelegateInterceptor()));
		Expression exp = new ExpressionManager().createExpression("${__AssigneeHelper.isUserSet(\"Review\")?__AssigneeHelper.getAssignees(\"Review\"):(applyUser)}");
		ActivitiVariableScope vs = new ActivitiVariableScope(ParamHelper.create(new String[]{"__AssigneeHelper","applyUser","c"}, new Object[]{new AssigneeHelper(),"54",1}),null);
		Map<String,List<String>> assignees = new HashMap<String, List<String>>(); assignees.put("Review", new ArrayList<String>());
		AssigneeHelper.setAssignees(assignees);
		System.out.println( exp.getValue(vs));
	}
	
}
