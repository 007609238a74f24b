/*
 * Enumerates the forward paths of a process graph by depth-first search from the initial activity,
 * and answers whether one activity is reached after another on any of them. Each branch continues
 * on its own ActPath copy. A branch ends when it meets an activity already on it or one with no
 * outgoing transitions, and the path is then stored without the repeated activity.
 */
package com.renletro.bpm.back;

import java.util.ArrayList;
import java.util.List;

import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;

public class ActivityPathBuilder{
	private  List<ActPath> actPathList=new ArrayList<ActPath>();
	
	private ActivityPathBuilder(){};
	/**
	 * 构造activities关系路径
	 * @param root
	 * @return
	 */
	public static  ActivityPathBuilder createActivityPath(ActivityImpl root){
		ActivityPathBuilder activityPathBuilder=new ActivityPathBuilder();
		activityPathBuilder.builderPath(new ActPath(), root);
		return activityPathBuilder;
	}
	
	/**
	 * 判断activity是否在actPath累积路径中
	 * @param actPath
	 * @param activity
	 * @return
	 */
	private boolean isInActPath(ActPath actPath,ActivityImpl activity){
		ActivityImpl temp;
		// With no match the loop reads until next() returns null, which already rewinds the
		// cursor; on a match the inner loop drains the list for the same effect.
		while((temp=(ActivityImpl)actPath.next())!=null){
			if(temp.equals(activity)){
				while(actPath.next()!=null){}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 构建ActPath路径
	 * @param actPath
	 * @param activity
	 */
	private void builderPath(ActPath actPath,ActivityImpl activity){
		if(isInActPath(actPath,activity)){
			actPathList.add(actPath);
			return;
		}
		actPath.addNextAct(activity);
		List<PvmTransition> transitionList=activity.getOutgoingTransitions();
		if(transitionList.size()!=0){
			for(PvmTransition pvmTransition:transitionList){
				// A copy per transition keeps sibling branches from appending to each other.
				builderPath(new ActPath(actPath),((ActivityImpl)pvmTransition.getDestination()));
			}
		}else{
			//到尾部环节，增加该条分支轨迹
			actPathList.add(actPath);
		}
	}
	
	public List<ActPath> getActPathList(){
		return actPathList;
	}
	
	/**
	 * 判断2个路径点，是否存在于活动轨迹在某一分支路径中
	 * @param startActivity
	 * @param endActivity
	 * @return
	 * 如果存在，说这两个路径点是循环的
	 */
	public boolean isOutGoingLoad(ActivityImpl startActivity,ActivityImpl endActivity){
		// Example: for the stored path [start, A, B], (A, B) gives true and (B, A) gives false,
		// because the end must appear after the start in the same path. The flag is reset between
		// paths.
		boolean flag=false;
		for(ActPath path:actPathList){
			ActivityImpl tempAct=null;
			while((tempAct=(ActivityImpl)path.next())!=null){
				if(flag==false){
					if(tempAct.equals(startActivity)){
						flag=true;
					}
				}else{
					if(tempAct.equals(endActivity)){
						// Drained so this path's cursor is back at the head before returning.
						while(path.next()!=null){}
						return true;
					}
				}
			}
			//在该条分支轨迹中，没发现活动路径点，故判定为false
			flag=false;
		}
		return false;
	}
}
