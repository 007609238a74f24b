/*
 * Keeps the sys_l_login table in step with logins. When the "_com_renletro_UserSesion" attribute
 * is added, the listener takes an id from a sequence and records userId and account in sessionMap.
 * It also links the user's previous row to that id and inserts a row with login time, session id
 * and IP. When the attribute is removed, it stamps the logout time on the row whose id ids holds
 * for the session, then drops both map entries. The static block runs once at class load and
 * closes every row still lacking a logout time. The other listener callbacks do nothing.
 */
package com.renletro.service.security;

import com.renletro.foundation.dbutil.QueryRunner;
import com.renletro.framework.core.LoginUser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionListener  implements HttpSessionBindingListener,HttpSessionAttributeListener,HttpSessionActivationListener,HttpSessionListener{
	
	  /**
	   * Maps session id to its "userId" and "account" strings. It is static, so getSessionMap sees
	   * the sessions of every instance. Because it is a synchronized wrapper, callers iterating it
	   * must synchronize on it.
	   */
	  private static Map<String, Map<String, String>> sessionMap = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
	
	/**
	 * Maps session id to the sequence id of that session's log row. Unlike sessionMap, it belongs
	 * to the instance, so a removal must reach the instance that handled the add.
	 */
	Map ids = Collections.synchronizedMap(new HashMap());
	 static{
		 String panSql = "UPDATE sys_l_login a SET a.logout_time = CURRENT TIMESTAMP WHERE a.logout_time IS NULL ";
		 try {
			// Closes rows left open, since their sessions can no longer produce a removal event.
			QueryRunner.update(panSql);
		} catch (Exception e) {
			e.printStackTrace();
		}
	 }

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpSessionBindingListener#valueBound(javax.servlet.http.HttpSessionBindingEvent)
	 */
	public void valueBound(HttpSessionBindingEvent evt) {
		
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpSessionBindingListener#valueUnbound(javax.servlet.http.HttpSessionBindingEvent)
	 */
	public void valueUnbound(HttpSessionBindingEvent evt) {

	}
	
	public void sessionDidActivate(HttpSessionEvent evt) {}

	public void sessionWillPassivate(HttpSessionEvent evt) {}
	
	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpSessionAttributeListener#attributeAdded(javax.servlet.http.HttpSessionBindingEvent)
	 */
	@SuppressWarnings("unchecked")
	public void attributeAdded(HttpSessionBindingEvent evt) {
		if(evt.getName().equals("_com_renletro_UserSesion")){
   			HttpSession ss = evt.getSession();
			 
			LoginUser user = (LoginUser) ss.getAttribute("_com_renletro_UserSesion");
			String id;
			try {
				// If the sequence query fails, no row is written for this session.
				id = QueryRunner.queryResultSet(" SELECT Sys_l_Login_Seq.Nextval FROM SYSIBM.DUAL  "
						, new Object[]{}, QueryRunner.STRING_RESULT_HANDLER);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			} 
			
			// Stored before the update and insert, so the id stays mapped even if they fail, and
			// removal later targets that id.
			ids.put(ss.getId(),id);
			Map<String, String> sessionInfo = new HashMap<String, String>();
			// Values pass through string concatenation, so a null id or account is stored as the
			// text "null".
			sessionInfo.put("userId", user.getId()+"");
			sessionInfo.put("account", user.getAccount()+"");
			sessionMap.put(ss.getId(), sessionInfo);
			
			try {
				// Links the user's earlier row to the new id only when its logout_time equals the
				// user's latest logout_time.
				String updSql = " UPDATE Sys_l_Login SET next_id=? WHERE USER_ID = ? and logout_time is not null and logout_time = ( SELECT MAX(logout_time) FROM sys_l_login WHERE USER_ID = ?)";
				QueryRunner.update(updSql, id,user.getId(),user.getId());
				
				String inserSql = " INSERT INTO Sys_l_Login (ID,USER_ID,Login_Time,SESSION_ID,LOGIN_IP)" +
						"VALUES(?,?,CURRENT TIMESTAMP,?,?) ";
				// The row id is read back from ids, so it is the same id just passed as next_id to
				// the earlier row.
				QueryRunner.update(inserSql,  ids.get(ss.getId()),user.getId(),ss.getId(), user.getLoginIp());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpSessionAttributeListener#attributeRemoved(javax.servlet.http.HttpSessionBindingEvent)
	 */
	public void attributeRemoved(HttpSessionBindingEvent evt) {
		if(evt.getName().equals("_com_renletro_UserSesion")){
   			// The row to close comes from ids. Both maps drop this session's entries even if the
   			// update throws.
   			HttpSession ss = evt.getSession();
			try {
			 
			LoginUser user = (LoginUser) ss.getAttribute("_com_renletro_UserSesion");
		
				String inserSql = " UPDATE Sys_l_Login SET Logout_Time=CURRENT TIMESTAMP WHERE ID = ? ";
				// When the add failed at the sequence query, ids has no entry and this update
				// receives a null id.
				QueryRunner.update(inserSql, ids.get(ss.getId()));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				ids.remove(ss.getId());
				sessionMap.remove(ss.getId());
	      }
		}
	}


	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpSessionAttributeListener#attributeReplaced(javax.servlet.http.HttpSessionBindingEvent)
	 */
	public void attributeReplaced(HttpSessionBindingEvent evt) {

	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpSessionListener#sessionCreated(javax.servlet.http.HttpSessionEvent)
	 */
	public void sessionCreated(HttpSessionEvent evt) {
		
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpSessionListener#sessionDestroyed(javax.servlet.http.HttpSessionEvent)
	 */
	public void sessionDestroyed(HttpSessionEvent evt) {
		
	}
	
	/**
	 * Returns the shared map itself, so changes made by callers alter the listener's own tracking.
	 */
	public static Map<String, Map<String, String>> getSessionMap() {
		return sessionMap;
	}
	
}
