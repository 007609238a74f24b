/*
 * Rewires a loaded Activiti process definition in memory so that each user task gets conditional
 * transitions back to the user tasks that feed it. actFallBack first records every forward path
 * with ActivityPathBuilder. It then walks each user task's incoming transitions back past
 * non-user-task nodes to find targets. It drops targets that are also reached after the task, or
 * that sit behind a parallel gateway or a merging exclusive gateway, and passes the rest to
 * createFallBack. createFallBack inserts an exclusive gateway after the task through
 * getExclusiveGateway and createGateWay, then adds a guarded transition to the target. canDriver
 * is a separate permission check that uses none of this state.
 */
package com.renletro.bpm.back;

import com.renletro.bpm.bean.TaskBean;
import com.renletro.bpm.core.BpmContext;
import com.renletro.bpm.core.assignee.AssigneeHelper;
import com.renletro.bpm.engine.activiti.util.ActivitiHelper;
import com.renletro.foundation.utils.StringUtil;
import com.renletro.framework.core.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.activiti.engine.impl.bpmn.behavior.ExclusiveGatewayActivityBehavior;
import org.activiti.engine.impl.bpmn.behavior.ParallelGatewayActivityBehavior;
import org.activiti.engine.impl.el.ExpressionManager;
import org.activiti.engine.impl.el.UelExpressionCondition;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.impl.pvm.process.TransitionImpl;

public class ActBackHelper {
	/**
	 * Values of the activity "type" property that this class compares against, plus the property
	 * name under which a user task records its fallback target.
	 */
	public final static String PROPERTY_START_EVENT="startEvent";
	public final static String PROPERTY_USER_TASK="userTask";
	public final static String PROPERTY_EXCLUSIVE_GATEWAY="exclusiveGateway";
	public final static String PROPERTY_PARALLEL_GATEWAY="parallelGateway";
	public final static String PROPERTY_FALLBACK_DESTINATION_ACTIVITY="fallbackDestinationActivity";
	
	/**
	 * Set by actFallBack and read by the helpers below, so they always describe the definition
	 * passed to the latest call, and concurrent calls would share them.
	 */
	private static ActivityPathBuilder pathBuilder;
	private static ExpressionManager expressionManager;
	private static ProcessDefinitionEntity processDefinitionEntity;
	
	/**
	 * 动态创建回退路径和WayGateWay节点
	 * @param processDefinitionEntity
	 * @param expressionManager
	 */
	public static void actFallBack(ProcessDefinitionEntity processDefinitionEntity,ExpressionManager expressionManager){
		ActBackHelper.expressionManager=expressionManager;
		ActBackHelper.processDefinitionEntity=processDefinitionEntity;
		//所有taskDefinition集合，需后续添加新节点，在原有集合中遍历会导致java.util.ConcurrentModificationException异常
		List<ActivityImpl> activityList=new ArrayList<ActivityImpl>(processDefinitionEntity.getActivities());
		//分析节点间路径，获得回退路径
		pathBuilder=ActivityPathBuilder.createActivityPath(processDefinitionEntity.getInitial());
		//遍历包括节点下，所有回退节点集合
		for(ActivityImpl activity:activityList){
			//只为用户任务创建回退节点
			String activityType=(String)activity.getProperty("type");
			if(!activity.getProperty("type").equals("userTask")){
				continue;
			}
			// Copied because getExclusiveGateway can remove transitions from a destination's
			// incoming list while this loop runs.
			List<PvmTransition> pvmTransitionList=new ArrayList<PvmTransition>(activity.getIncomingTransitions());
			//该任务节点回退任务节点集合
			Set<ActivityImpl> destinationActivitySet=new HashSet<ActivityImpl>();
			//寻找所有回退节点
			for(PvmTransition pvmTransition:pvmTransitionList){
				// Example: if task B is fed by an exclusive gateway whose inputs come from tasks A
				// and C, both A and C become candidate targets; a start event has no incoming
				// transitions and contributes nothing.
				destinationActivitySet.addAll(findBackUserTask((ActivityImpl)pvmTransition.getSource()));
			}
			//创建回退节点
			for(ActivityImpl destinationActivity:destinationActivitySet){
				//过滤出度大于1退回路径，该条路径被判定为loadRound
				if(pathBuilder.isOutGoingLoad(activity, destinationActivity)){
					// Skipped when, on some recorded path, the target appears again after this
					// task, so the pair already forms a forward loop.
					continue;
				}
				//判断是否可回退，若路径危险，又被判定为非法回退，即不创建回退路径
				if(canFallBack(activity,destinationActivity)){
					createFallBack(activity,destinationActivity);
				}
			}
		}
	}
	/**
	 * 查找回溯userTasks
	 * @param destinationActivity
	 */
	private static Set<ActivityImpl> findBackUserTask(ActivityImpl destinationActivity){
		// Recursion stops at the first user task on each backward branch, so tasks further
		// upstream are not collected.
		Set<ActivityImpl> sourceActivityList=new HashSet<ActivityImpl>();
		if(!destinationActivity.getProperty("type").equals("userTask")){
			List<PvmTransition> pvmTransitionList=destinationActivity.getIncomingTransitions();
			for(PvmTransition pvmTransition:pvmTransitionList){
				ActivityImpl tempActivity=(ActivityImpl)pvmTransition.getSource();
				sourceActivityList.addAll(findBackUserTask(tempActivity));
			}
			return sourceActivityList;
		}else{
			sourceActivityList.add(destinationActivity);
			return sourceActivityList;
		}
	}
	
	/**
	 * 创建连接线
	 * @param sourceActivity
	 * @param destinationActivity
	 * @param isExp是否为动态表达式
	 * @param expression
	 * @return
	 */
	private static TransitionImpl createTransition(ActivityImpl sourceActivity,ActivityImpl destinationActivity,boolean isExp,String expression){
		// The id is derived from both ends, e.g. apply and audit give apply_To_audit. This lets
		// the loop below detect an earlier call for the same pair and return that transition
		// unchanged, ignoring isExp and expression.
		String newTransitionName=sourceActivity.getId()+"_To_"+destinationActivity.getId();
		//获得当前任务的所有连出线
		List<PvmTransition> outGoingTransitionList=sourceActivity.getOutgoingTransitions();
    	for(PvmTransition outGoingTransition:outGoingTransitionList){
    		if(outGoingTransition.getId().equals(newTransitionName)){
    			return (TransitionImpl)outGoingTransition;
    		}
    	}
    	TransitionImpl newTransition=sourceActivity.createOutgoingTransition(newTransitionName);
    	if(isExp){
    		// A conditional transition with no condition text is given the always-true expression.
    		expression=StringUtil.isNull(expression)?"true":expression;
        	newTransition.setProperty("conditionText", expression);
        	newTransition.setProperty("condition", new UelExpressionCondition(expression));
        	newTransition.setProperty("name", sourceActivity.getId()+"_To_"+destinationActivity.getId());
    	}
    	newTransition.setDestination(destinationActivity);
    	Log.debug("######"+newTransition+"#######");
    	return newTransition;
	}
	/**
	 * 动态创建WayGateWay节点
	 * @return
	 */
	private static ActivityImpl createGateWay(String id,String type){
		ActivityImpl gateway=null;
		// Looking up by id first makes repeated calls for the same task reuse the gateway already
		// added.
		gateway=processDefinitionEntity.findActivity(id);
		if(gateway!=null){
			return gateway;
		}else{
			gateway = processDefinitionEntity.createActivity(id);
			gateway.setProperty("name", id);
			// A type other than the two gateway constants leaves the new activity without behavior
			// or type.
			if(type.equals(PROPERTY_EXCLUSIVE_GATEWAY)){
				gateway.setActivityBehavior(new ExclusiveGatewayActivityBehavior());
				gateway.setProperty("type",PROPERTY_EXCLUSIVE_GATEWAY);
			}else if(type.equals(PROPERTY_PARALLEL_GATEWAY)){
				gateway.setActivityBehavior(new ParallelGatewayActivityBehavior());
				gateway.setProperty("type", PROPERTY_PARALLEL_GATEWAY);
			}
		}
		return gateway;
	}
	
	/**
	 * 根据节点创建exclusiveGateway,如节点外向转移为1条或0条，或节点外向转移为1条，但该转移路径非exclusiveGateway,
	 * 则直接创建fallbackExclusiveGateway节点，反之，如节点外向转移为2条或以上条,则创建parallelGateway，负责
	 * 将该节点外向路径都保存于parallelGateway上，再创建fallbackExclusiveGateway，使某个节点的外向转移都持有
	 * fallbackExclusiveGateway节点
	 * @param act
	 * @return
	 */
	private static ActivityImpl getExclusiveGateway(ActivityImpl act){
		List<PvmTransition> outgoingTransitions=act.getOutgoingTransitions();
		ActivityImpl fallbackExclusiveGateway=null;
		// Example: task T with outgoing transitions to X and Y becomes T to
		// TfallbackExclusiveGateway, whose default leads to TparallelGateway, which leads to X and
		// Y. Each recreated transition keeps its condition text (or true when none) and its name,
		// and the old one is unlinked from its destination.
		if(outgoingTransitions.size()>1){
			ActivityImpl parallelGateway=createGateWay(act.getId()+PROPERTY_PARALLEL_GATEWAY,PROPERTY_PARALLEL_GATEWAY);
			TransitionImpl newTransition=null;
			for(PvmTransition tempOutgoingTransition:outgoingTransitions){
				ActivityImpl tempDestinationActivity=(ActivityImpl)tempOutgoingTransition.getDestination();
				String expression=(String)tempOutgoingTransition.getProperty("conditionText");
				String name=(String)tempOutgoingTransition.getProperty("name");
				newTransition=createTransition(parallelGateway, tempDestinationActivity,true,expression);
				newTransition.setProperty("name",name);
				tempDestinationActivity.getIncomingTransitions().remove(tempOutgoingTransition);
			}
			fallbackExclusiveGateway=createGateWay(act.getId()+"fallbackExclusiveGateway",PROPERTY_EXCLUSIVE_GATEWAY);
			TransitionImpl forwardTransition=createTransition(fallbackExclusiveGateway,parallelGateway,false,null);
			fallbackExclusiveGateway.setProperty("default", forwardTransition.getId());
			// Cleared only after the loop above has read every transition, and before the single
			// link to the fallback gateway is added.
			outgoingTransitions.clear();
			createTransition(act,fallbackExclusiveGateway,false,null);
		}else if(outgoingTransitions.size()==1){
			TransitionImpl tempOutgoingTransition=(TransitionImpl)outgoingTransitions.get(0);
			ActivityImpl tempDestinationActivity=tempOutgoingTransition.getDestination();
			// A task that already leads into one exclusive gateway reuses it. This is also the
			// shape left by an earlier call for the same task, so a second target adds another
			// branch to the same gateway.
			if(tempDestinationActivity.getProperty("type").equals(PROPERTY_EXCLUSIVE_GATEWAY)){
				fallbackExclusiveGateway=tempDestinationActivity;
			}else{
				String expression=(String)tempOutgoingTransition.getProperty("conditionText");
				fallbackExclusiveGateway=createGateWay(act.getId()+"fallbackExclusiveGateway",PROPERTY_EXCLUSIVE_GATEWAY);
				// The existing transition is redirected to the gateway and stripped of its
				// condition, and the condition moves onto the new gateway-to-destination
				// transition. When there was no condition, that transition becomes the gateway
				// default so forward flow is still taken.
				tempOutgoingTransition.setDestination(fallbackExclusiveGateway);
				tempOutgoingTransition.setProperty("conditionText", null);
				tempOutgoingTransition.setProperty("condition", null);
				String name=(String) tempOutgoingTransition.getProperty("name");
				TransitionImpl newTransition=createTransition(fallbackExclusiveGateway, tempDestinationActivity, expression==null?false:true, expression);
				newTransition.setProperty("name", name);
				if(expression==null){
					fallbackExclusiveGateway.setProperty("default", newTransition.getId());
				}
			}
		}else if(outgoingTransitions.size()==0){
			// With no outgoing transition the new gateway carries only fallback branches.
			fallbackExclusiveGateway=createGateWay(act.getId()+"fallbackExclusiveGateway",PROPERTY_EXCLUSIVE_GATEWAY);
			createTransition(act,fallbackExclusiveGateway,false,null);
		}
		return fallbackExclusiveGateway;
	}
	
	/**
	 * 判断是否可以回退，如在源节点与目标节点之间存在ExclusiveGateway或ParallelGateway,
	 * 则不创建回退路径
	 * @param sourceActivity
	 * @param destinationActivity
	 */
	private static boolean canFallBack(ActivityImpl sourceActivity,ActivityImpl destinationActivity){
		// Only direct predecessors of the source are examined, and the first deciding one in list
		// order sets the result. A direct link from the target allows it; a parallel gateway, or
		// an exclusive gateway with more than one input, forbids it; anything else lets the scan
		// continue to a default of true.
		List<PvmTransition> inComingTransitionList=sourceActivity.getIncomingTransitions();
		for(PvmTransition transition:inComingTransitionList){
			ActivityImpl tempAct=(ActivityImpl)transition.getSource();
			if(tempAct.getId().equals(destinationActivity.getId())){
				return true;
			}
    		if(tempAct.getProperty("type").equals(PROPERTY_EXCLUSIVE_GATEWAY)){
    			//如果入口转移路径多于一条,则不能创建回退路径
    			List<PvmTransition> tempPvmTransitionList=tempAct.getIncomingTransitions();
        		if(tempPvmTransitionList.size()>1){
        			return false;
        		}
    		}else if(tempAct.getProperty("type").equals(PROPERTY_PARALLEL_GATEWAY)){
    			return false;
    		}
		}
		return true;
	}
	/**
	 * 创建回退路径
	 */
	private static void createFallBack(ActivityImpl sourceActivity,ActivityImpl destinationActivity){
			ActivityImpl exclusiveGateway=getExclusiveGateway(sourceActivity);
			// The branch is taken only when __AssigneeHelper.isActivitySet() is true and
			// isActivitySet also accepts this target id; otherwise the expression yields false.
			String exp="${__AssigneeHelper.isActivitySet()?__AssigneeHelper.isActivitySet('"+destinationActivity.getId()+"'):(false)}";
			createTransition(exclusiveGateway,destinationActivity,true,exp);
			// When a task has several targets, each call overwrites this property, so it keeps the
			// id of the last one processed.
			sourceActivity.setProperty(PROPERTY_FALLBACK_DESTINATION_ACTIVITY, destinationActivity.getId());
	}
	/**
	 * 判断用户是否有权进行回退/驳回操作
	 * @param task
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public static String canDriver(TaskBean task,String userId)throws Exception{
		// Returns null when the user may act and a message string otherwise. A task without a main
		// assignee is always allowed, and a different user is refused as not being the main
		// handler. The main assignee is refused when the current activity's completion condition
		// fails against the execution's running variables.
		String mainAssignee=AssigneeHelper.getMainAssignee(task.getTaskId());
		if(!StringUtil.isNull(mainAssignee)){
			if(!mainAssignee.equals(userId)){
				return "您不是主办人,没权限操作该任务";
			}else {
				if(!ActivitiHelper.checkExpression(task.getCurActivity().getCompletionCondition(), BpmContext.getContext().getEngine().getQuerier().getRunningVariablesByExecutionId(task.getExecutionId()))){
					return "未满足设置的条件";
				}
			}
		}
		return null;
	}
}
