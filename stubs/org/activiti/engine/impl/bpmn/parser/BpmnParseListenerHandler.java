/*
 * Part of the stand-in for the Activiti (< 5.11) BpmnParseListener API on activiti-engine 5.22.0:
 * a 5.22 BpmnParseHandler that runs one old-style BpmnParseListener. Register it through the
 * configuration's postBpmnParseHandlers (handlersFor), so it runs after the engine's own handler
 * of each element, as the old listeners did.
 *
 * For every element it hands the listener the element of the deployed XML (read from the
 * deployment resource, or written back from the BPMN model when the resource is not at hand)
 * together with the objects 5.22 built for it:
 *   process -> parseProcess (after the whole process, sequence flows included, is built);
 *   startEvent, endEvent, the gateways, the tasks, subProcess, transaction, callActivity,
 *   intermediate catch/throw events and boundary events -> the parseXxx method of that type,
 *   preceded for events by the parseXxxEventDefinition methods of their timer, error, signal,
 *   message and compensate definitions;
 *   an activity with multiInstanceLoopCharacteristics -> its parseXxx method with the activity's
 *   own (inner) behaviour in place, then parseMultiInstanceLoopCharacteristics with the
 *   multi-instance behaviour, the order and behaviours of the old parser;
 *   sequenceFlow -> parseSequenceFlow with the transition.
 * Not called, since 5.22 has nothing that matches: parseRootElement (no step after all processes
 * of a resource) and parseProperty (5.22 does not turn <property> into variable declarations).
 */
package org.activiti.engine.impl.bpmn.parser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.activiti.bpmn.converter.BpmnXMLConverter;
import org.activiti.bpmn.model.Activity;
import org.activiti.bpmn.model.BaseElement;
import org.activiti.bpmn.model.BoundaryEvent;
import org.activiti.bpmn.model.BusinessRuleTask;
import org.activiti.bpmn.model.CallActivity;
import org.activiti.bpmn.model.CompensateEventDefinition;
import org.activiti.bpmn.model.EndEvent;
import org.activiti.bpmn.model.ErrorEventDefinition;
import org.activiti.bpmn.model.Event;
import org.activiti.bpmn.model.EventDefinition;
import org.activiti.bpmn.model.EventGateway;
import org.activiti.bpmn.model.ExclusiveGateway;
import org.activiti.bpmn.model.InclusiveGateway;
import org.activiti.bpmn.model.IntermediateCatchEvent;
import org.activiti.bpmn.model.ManualTask;
import org.activiti.bpmn.model.MessageEventDefinition;
import org.activiti.bpmn.model.ParallelGateway;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.ReceiveTask;
import org.activiti.bpmn.model.ScriptTask;
import org.activiti.bpmn.model.SendTask;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.ServiceTask;
import org.activiti.bpmn.model.SignalEventDefinition;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.SubProcess;
import org.activiti.bpmn.model.Task;
import org.activiti.bpmn.model.ThrowEvent;
import org.activiti.bpmn.model.TimerEventDefinition;
import org.activiti.bpmn.model.Transaction;
import org.activiti.bpmn.model.UserTask;
import org.activiti.engine.ActivitiException;
import org.activiti.engine.impl.bpmn.behavior.MultiInstanceActivityBehavior;
import org.activiti.engine.impl.persistence.entity.DeploymentEntity;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.persistence.entity.ResourceEntity;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.impl.pvm.process.ScopeImpl;
import org.activiti.engine.impl.pvm.process.TransitionImpl;
import org.activiti.engine.impl.util.xml.Element;
import org.activiti.engine.parse.BpmnParseHandler;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class BpmnParseListenerHandler implements BpmnParseHandler {

	/** The element types this handler is registered for. */
	protected static final List<Class<? extends BaseElement>> HANDLED_TYPES = Collections
			.unmodifiableList(new ArrayList<Class<? extends BaseElement>>(java.util.Arrays.asList(
					Process.class, StartEvent.class, EndEvent.class, ExclusiveGateway.class,
					InclusiveGateway.class, ParallelGateway.class, EventGateway.class, Task.class,
					ManualTask.class, UserTask.class, ScriptTask.class, ServiceTask.class,
					BusinessRuleTask.class, SendTask.class, ReceiveTask.class, SubProcess.class,
					Transaction.class, CallActivity.class, IntermediateCatchEvent.class,
					ThrowEvent.class, BoundaryEvent.class, SequenceFlow.class)));

	protected final BpmnParseListener listener;

	/** Elements of the XML being parsed, by id, kept per parse (one parse per resource). */
	private final Map<BpmnParse, Map<String, org.w3c.dom.Element>> xmlByParse = Collections
			.synchronizedMap(new WeakHashMap<BpmnParse, Map<String, org.w3c.dom.Element>>());

	public BpmnParseListenerHandler(BpmnParseListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}
		this.listener = listener;
	}

	/**
	 * One handler per listener, in the listeners' order, for
	 * ProcessEngineConfigurationImpl.setPostBpmnParseHandlers. A null list gives an empty list.
	 */
	public static List<BpmnParseHandler> handlersFor(List<? extends BpmnParseListener> listeners) {
		List<BpmnParseHandler> handlers = new ArrayList<BpmnParseHandler>();
		if (listeners != null) {
			for (BpmnParseListener l : listeners) {
				handlers.add(new BpmnParseListenerHandler(l));
			}
		}
		return handlers;
	}

	public BpmnParseListener getListener() {
		return listener;
	}

	public Collection<Class<? extends BaseElement>> getHandledTypes() {
		return HANDLED_TYPES;
	}

	public void parse(BpmnParse bpmnParse, BaseElement element) {
		if (element instanceof Process) {
			ProcessDefinitionEntity processDefinition = bpmnParse.getProcessDefinition(element.getId());
			if (processDefinition != null) {
				listener.parseProcess(xmlElement(bpmnParse, element.getId()), processDefinition);
			}
		} else if (element instanceof SequenceFlow) {
			TransitionImpl transition = bpmnParse.getSequenceFlows().get(element.getId());
			if (transition != null) {
				listener.parseSequenceFlow(xmlElement(bpmnParse, element.getId()),
						transition.getSource().getParent(), transition);
			}
		} else {
			ActivityImpl activity = findActivity(bpmnParse, element.getId());
			if (activity != null) {
				parseActivity(bpmnParse, element, xmlElement(bpmnParse, element.getId()), activity);
			}
		}
	}

	/**
	 * Calls the listener for one flow node; a multi-instance activity shows the listener its own
	 * behaviour first and its multi-instance behaviour afterwards.
	 */
	protected void parseActivity(BpmnParse bpmnParse, BaseElement element, Element xml, ActivityImpl activity) {
		ScopeImpl scope = activity.getParent();
		boolean multiInstance = element instanceof Activity && ((Activity) element).getLoopCharacteristics() != null
				&& activity.getActivityBehavior() instanceof MultiInstanceActivityBehavior;
		if (multiInstance) {
			MultiInstanceActivityBehavior miBehavior = (MultiInstanceActivityBehavior) activity.getActivityBehavior();
			activity.setActivityBehavior(miBehavior.getInnerActivityBehavior());
			try {
				parseFlowNode(bpmnParse, element, xml, scope, activity);
			} finally {
				activity.setActivityBehavior(miBehavior);
			}
			listener.parseMultiInstanceLoopCharacteristics(xml, xml.element("multiInstanceLoopCharacteristics"), activity);
		} else {
			parseFlowNode(bpmnParse, element, xml, scope, activity);
		}
	}

	protected void parseFlowNode(BpmnParse bpmnParse, BaseElement element, Element xml, ScopeImpl scope,
			ActivityImpl activity) {
		Class<?> type = element.getClass();
		if (type == StartEvent.class) {
			listener.parseStartEvent(xml, scope, activity);
		} else if (type == EndEvent.class) {
			listener.parseEndEvent(xml, scope, activity);
		} else if (type == ExclusiveGateway.class) {
			listener.parseExclusiveGateway(xml, scope, activity);
		} else if (type == InclusiveGateway.class) {
			listener.parseInclusiveGateway(xml, scope, activity);
		} else if (type == ParallelGateway.class) {
			listener.parseParallelGateway(xml, scope, activity);
		} else if (type == EventGateway.class) {
			listener.parseEventBasedGateway(xml, scope, activity);
		} else if (type == Task.class) {
			listener.parseTask(xml, scope, activity);
		} else if (type == ManualTask.class) {
			listener.parseManualTask(xml, scope, activity);
		} else if (type == UserTask.class) {
			listener.parseUserTask(xml, scope, activity);
		} else if (type == ScriptTask.class) {
			listener.parseScriptTask(xml, scope, activity);
		} else if (type == ServiceTask.class) {
			listener.parseServiceTask(xml, scope, activity);
		} else if (type == BusinessRuleTask.class) {
			listener.parseBusinessRuleTask(xml, scope, activity);
		} else if (type == SendTask.class) {
			listener.parseSendTask(xml, scope, activity);
		} else if (type == ReceiveTask.class) {
			listener.parseReceiveTask(xml, scope, activity);
		} else if (type == SubProcess.class) {
			listener.parseSubProcess(xml, scope, activity);
		} else if (type == Transaction.class) {
			listener.parseTransaction(xml, scope, activity);
		} else if (type == CallActivity.class) {
			listener.parseCallActivity(xml, scope, activity);
		} else if (type == IntermediateCatchEvent.class) {
			for (EventDefinition def : ((Event) element).getEventDefinitions()) {
				if (def instanceof TimerEventDefinition) {
					listener.parseIntermediateTimerEventDefinition(xml.element("timerEventDefinition"), activity);
				} else if (def instanceof SignalEventDefinition) {
					listener.parseIntermediateSignalCatchEventDefinition(xml.element("signalEventDefinition"), activity);
				} else if (def instanceof MessageEventDefinition) {
					listener.parseIntermediateMessageCatchEventDefinition(xml.element("messageEventDefinition"), activity);
				}
			}
			listener.parseIntermediateCatchEvent(xml, scope, activity);
		} else if (type == ThrowEvent.class) {
			for (EventDefinition def : ((Event) element).getEventDefinitions()) {
				if (def instanceof CompensateEventDefinition) {
					listener.parseCompensateEventDefinition(xml.element("compensateEventDefinition"), activity);
				}
			}
			listener.parseIntermediateThrowEvent(xml, scope, activity);
		} else if (type == BoundaryEvent.class) {
			BoundaryEvent boundaryEvent = (BoundaryEvent) element;
			boolean interrupting = boundaryEvent.isCancelActivity();
			for (EventDefinition def : boundaryEvent.getEventDefinitions()) {
				if (def instanceof TimerEventDefinition) {
					listener.parseBoundaryTimerEventDefinition(xml.element("timerEventDefinition"), interrupting, activity);
				} else if (def instanceof ErrorEventDefinition) {
					listener.parseBoundaryErrorEventDefinition(xml.element("errorEventDefinition"), interrupting,
							findActivity(bpmnParse, boundaryEvent.getAttachedToRefId()), activity);
				} else if (def instanceof SignalEventDefinition) {
					listener.parseBoundarySignalEventDefinition(xml.element("signalEventDefinition"), interrupting, activity);
				}
			}
			listener.parseBoundaryEvent(xml, scope, activity);
		}
	}

	protected ActivityImpl findActivity(BpmnParse bpmnParse, String id) {
		if (id == null) {
			return null;
		}
		ActivityImpl activity = null;
		if (bpmnParse.getCurrentScope() != null) {
			activity = bpmnParse.getCurrentScope().findActivity(id);
		}
		if (activity == null && bpmnParse.getCurrentProcessDefinition() != null) {
			activity = bpmnParse.getCurrentProcessDefinition().findActivity(id);
		}
		return activity;
	}

	/** The element with the given id in the XML being parsed. */
	protected Element xmlElement(BpmnParse bpmnParse, String id) {
		Map<String, org.w3c.dom.Element> byId = xmlByParse.get(bpmnParse);
		if (byId == null) {
			byId = indexById(readXml(bpmnParse));
			xmlByParse.put(bpmnParse, byId);
		}
		org.w3c.dom.Element e = byId.get(id);
		if (e == null) {
			throw new ActivitiException("no XML element with id '" + id + "' in " + bpmnParse.getSourceSystemId());
		}
		return new Element(e);
	}

	/**
	 * The deployed resource of this parse; when the parse does not come from a deployment
	 * resource, the BPMN model written back as XML.
	 */
	protected Document readXml(BpmnParse bpmnParse) {
		byte[] bytes = null;
		DeploymentEntity deployment = bpmnParse.getDeployment();
		if (deployment != null && bpmnParse.getSourceSystemId() != null) {
			ResourceEntity resource = deployment.getResource(bpmnParse.getSourceSystemId());
			if (resource != null) {
				bytes = resource.getBytes();
			}
		}
		if (bytes == null && bpmnParse.getBpmnModel() != null) {
			bytes = new BpmnXMLConverter().convertToXML(bpmnParse.getBpmnModel());
		}
		if (bytes == null) {
			throw new ActivitiException("no XML to read for " + bpmnParse.getSourceSystemId());
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setExpandEntityReferences(false);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(new ByteArrayInputStream(bytes));
		} catch (Exception e) {
			throw new ActivitiException("could not read the XML of " + bpmnParse.getSourceSystemId(), e);
		}
	}

	protected Map<String, org.w3c.dom.Element> indexById(Document document) {
		Map<String, org.w3c.dom.Element> byId = new HashMap<String, org.w3c.dom.Element>();
		NodeList all = document.getElementsByTagNameNS("*", "*");
		for (int i = 0; i < all.getLength(); i++) {
			org.w3c.dom.Element e = (org.w3c.dom.Element) all.item(i);
			if (e.hasAttribute("id")) {
				String id = e.getAttribute("id");
				// Flow elements come before the diagram, whose shapes and edges have ids of their own.
				if (!byId.containsKey(id)) {
					byId.put(id, e);
				}
			}
		}
		return byId;
	}
}
