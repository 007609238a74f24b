/*
 * Keeps every live HttpSession in a synchronized static map keyed by session id so get can find
 * one by id. On destruction it removes the entry and logs the user out through LoginUserSession.
 * closeOpenLogins sets the logout time to the current database time on every login row that has
 * none.
 */
package com.renletro.framework.core;

import com.renletro.foundation.dbutil.QueryRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * SESSION管理类
 * 
 */
public class SessionContext implements HttpSessionListener {

	/**
	 * The synchronized wrapper makes each put, get and remove thread-safe, since sessions are
	 * created and destroyed on container threads.
	 */
	private static final Map<String, HttpSession> SESSION_MAP = Collections.synchronizedMap(new HashMap<String, HttpSession>());

	static void closeOpenLogins() { // called by CoreFilter.init: DBManager needs the framework config, not yet read when the container loads listeners
		// 类加载时，先把退出时间为空的登录记录置为当前时间，因为用户异常退出时是不会保存退出时间的
		String panSql = "UPDATE SYS_L_LOGIN a SET a.LOGOUT_TIME = SYSDATE WHERE a.LOGOUT_TIME IS NULL ";
		try {
			QueryRunner.update(panSql);
		} catch (Exception e) {
			// The failure is only printed, so the calling initialization continues.
			e.printStackTrace();
		}
	}

	public static HttpSession get(String id) {
		// Returns null for an unknown id or a session already destroyed.
		return SESSION_MAP.get(id);
	}

	private static void add(HttpSession session) {
		SESSION_MAP.put(session.getId(), session);
	}

	private static void del(String id) {
		SESSION_MAP.remove(id);
	}

	public void sessionCreated(HttpSessionEvent evt) {
		add(evt.getSession());
	}

	public void sessionDestroyed(HttpSessionEvent evt) {
		// The map entry is removed before logout, so get no longer finds this session while logout
		// runs.
		del(evt.getSession().getId());
		LoginUserSession.userLogout(evt.getSession());
	}

}
