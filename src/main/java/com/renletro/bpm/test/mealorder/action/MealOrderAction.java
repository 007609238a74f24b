/*
 * Saves a meal-order request for a workflow step and returns its order ID as the BPM business key.
 * With an empty businessKey parameter it draws a new ID from the MEAL_ORDER_SEQ sequence and
 * inserts a row, otherwise it updates that order's note. Any exception is printed and turned into
 * a failed BpmDataBean, while the JSON header stays 0 either way, so callers must read the bean's
 * own success flag.
 */
package com.renletro.bpm.test.mealorder.action;

import com.renletro.bpm.action.BaseBpmAction;
import com.renletro.bpm.bean.BpmDataBean;
import com.renletro.foundation.dbutil.LongHandler;
import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.framework.core.LoginUserSession;
import com.renletro.framework.struts2.Header;
import com.renletro.framework.struts2.JsonObject;

public class MealOrderAction extends BaseBpmAction{
	
	private static final long serialVersionUID = 1L;
	/**
	 * 保存订餐请求，将请求插入数据库，生成订单ID，并返回给前台
	 * @return
	 * @throws Exception
	 */
	public JsonObject saveMealOrder() throws Exception {
        request.setAttribute("_ContentType", "text/html;charset=UTF-8");
        BpmDataBean bpmDataBean=null;
        try {
        	Long curUserId=LoginUserSession.getLoginUserInfo().getId();
        	//订餐请求
			String note = request.getParameter("note");
			//流程实例ID
			String procInstId = request.getParameter("procInstId");
			//订单ID
			String businesskey=request.getParameter("businessKey");
			// A request without businessKey makes getParameter return null, so equals throws here
			// and the catch builds the failure result.
			if(businesskey.equals("")){
				//获得库中下一个订单ID序列值
				String querySeq = "SELECT MEAL_ORDER_SEQ.NEXTVAL FROM dual";
				businesskey = QueryRunner.queryResultSet(querySeq, new LongHandler())
						.toString();
				// Values go in table column order: new order ID, procInstId, an empty string, the
				// current time, the user ID as text, then the note.
				String insertSql="INSERT INTO MEAL_ORDER VALUES(?, ?, '', SYSDATE, ?, ?)";
				QueryRunner.update(insertSql,new Long(businesskey),procInstId,curUserId.toString(),note);
			}else{
				String	updateSql="UPDATE MEAL_ORDER m set m.note=? where m.order_id=?";
				QueryRunner.update(updateSql, note,new Long(businesskey));
			}	
			// Both branches reach here with businesskey holding the order ID, new or given, and
			// the note is also passed on as the process variable mealOrderNote.
			bpmDataBean = new BpmDataBean(true, businesskey, "订餐流程保存成功");
			bpmDataBean.addVariable("mealOrderNote", note);
		} catch (Exception e) {
			e.printStackTrace();
			bpmDataBean = new BpmDataBean(false, null, "订餐流程发起失败");
		}
		return new JsonObject(new Header(0, "success"), bpmDataBean);
	}

	public static void main(String[] args) throws Exception{
		MealOrderAction mealOrderAction=new MealOrderAction();
		mealOrderAction.saveMealOrder();
	}

}
