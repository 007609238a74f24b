/*
 * Stand-in for org.activiti.engine.impl.bpmn.parser.BpmnParseListener of Activiti before 5.11
 * (replaced by BpmnParseHandler in 5.11, and absent from the activiti-engine 5.22.0 on the
 * classpath). A listener is told about each element after the engine has parsed it, with the XML
 * element and the process-virtual-machine objects built from it, so it can change them.
 *
 * On 5.22 a listener is run through BpmnParseListenerHandler, a BpmnParseHandler registered in the
 * configuration's postBpmnParseHandlers (see BpmnParseListenerHandler.handlersFor). Which methods
 * are called there, and which have no 5.22 counterpart, is listed on that class.
 */
package org.activiti.engine.impl.bpmn.parser;

import java.util.List;

import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.impl.pvm.process.ScopeImpl;
import org.activiti.engine.impl.pvm.process.TransitionImpl;
import org.activiti.engine.impl.util.xml.Element;
import org.activiti.engine.impl.variable.VariableDeclaration;

public interface BpmnParseListener {

	void parseProcess(Element processElement, ProcessDefinitionEntity processDefinition);

	void parseStartEvent(Element startEventElement, ScopeImpl scope, ActivityImpl startEventActivity);

	void parseExclusiveGateway(Element exclusiveGwElement, ScopeImpl scope, ActivityImpl activity);

	void parseInclusiveGateway(Element inclusiveGwElement, ScopeImpl scope, ActivityImpl activity);

	void parseParallelGateway(Element parallelGwElement, ScopeImpl scope, ActivityImpl activity);

	void parseScriptTask(Element scriptTaskElement, ScopeImpl scope, ActivityImpl activity);

	void parseServiceTask(Element serviceTaskElement, ScopeImpl scope, ActivityImpl activity);

	void parseBusinessRuleTask(Element businessRuleTaskElement, ScopeImpl scope, ActivityImpl activity);

	void parseTask(Element taskElement, ScopeImpl scope, ActivityImpl activity);

	void parseManualTask(Element manualTaskElement, ScopeImpl scope, ActivityImpl activity);

	void parseUserTask(Element userTaskElement, ScopeImpl scope, ActivityImpl activity);

	void parseEndEvent(Element endEventElement, ScopeImpl scope, ActivityImpl activity);

	void parseBoundaryTimerEventDefinition(Element timerEventDefinition, boolean interrupting, ActivityImpl timerActivity);

	void parseBoundaryErrorEventDefinition(Element errorEventDefinition, boolean interrupting, ActivityImpl activity, ActivityImpl nestedErrorEventActivity);

	void parseSubProcess(Element subProcessElement, ScopeImpl scope, ActivityImpl activity);

	void parseCallActivity(Element callActivityElement, ScopeImpl scope, ActivityImpl activity);

	void parseProperty(Element propertyElement, VariableDeclaration variableDeclaration, ActivityImpl activity);

	void parseSequenceFlow(Element sequenceFlowElement, ScopeImpl scopeElement, TransitionImpl transition);

	void parseSendTask(Element sendTaskElement, ScopeImpl scope, ActivityImpl activity);

	void parseMultiInstanceLoopCharacteristics(Element activityElement, Element multiInstanceLoopCharacteristicsElement, ActivityImpl activity);

	void parseIntermediateTimerEventDefinition(Element timerEventDefinition, ActivityImpl timerActivity);

	void parseRootElement(Element rootElement, List<ProcessDefinitionEntity> processDefinitions);

	void parseReceiveTask(Element receiveTaskElement, ScopeImpl scope, ActivityImpl activity);

	void parseIntermediateSignalCatchEventDefinition(Element signalEventDefinition, ActivityImpl signalActivity);

	void parseIntermediateMessageCatchEventDefinition(Element messageEventDefinition, ActivityImpl nestedActivity);

	void parseBoundarySignalEventDefinition(Element signalEventDefinition, boolean interrupting, ActivityImpl signalActivity);

	void parseEventBasedGateway(Element eventBasedGwElement, ScopeImpl scope, ActivityImpl activity);

	void parseTransaction(Element transactionElement, ScopeImpl scope, ActivityImpl activity);

	void parseCompensateEventDefinition(Element compensateEventDefinition, ActivityImpl compensationActivity);

	void parseIntermediateThrowEvent(Element intermediateEventElement, ScopeImpl scope, ActivityImpl activity);

	void parseIntermediateCatchEvent(Element intermediateEventElement, ScopeImpl scope, ActivityImpl activity);

	void parseBoundaryEvent(Element boundaryEventElement, ScopeImpl scopeElement, ActivityImpl nestedActivity);
}
