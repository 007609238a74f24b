/*
 * Registers for every session event type but its handlers do nothing. Its effects are the static
 * block, which on class load closes every login record still lacking a logout time, and a static
 * map exposed through getSessionMap.
 */
package com.renletro.service.security;

import com.renletro.foundation.dbutil.QueryRunner;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionListener implements HttpSessionBindingListener, HttpSessionAttributeListener,
		HttpSessionActivationListener, HttpSessionListener {
	/**
	 * Shared across instances and handed out by reference; nothing here adds to it.
	 */
	private static Map<String, Map<String, String>> sessionMap = new HashMap<String, Map<String, String>>();

	// On startup, mark all still-open login records as logged out
	static {

		// Runs once per class load, so records left open by an earlier run are closed; a failure
		// is only printed.
		String panSql = "UPDATE sys_l_login a SET a.logout_time = SYSDATE WHERE a.logout_time IS NULL ";

		try {

			QueryRunner.update(panSql);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	Map ids = new HashMap();
	String id = "";

	public SessionListener() {
	}

	public void valueBound(HttpSessionBindingEvent evt) {

	}

	public void valueUnbound(HttpSessionBindingEvent evt) {

	}

	public void sessionDidActivate(HttpSessionEvent evt) {

	}

	public void sessionWillPassivate(HttpSessionEvent evt) {

	}

	public void attributeAdded(HttpSessionBindingEvent evt) {

	}

	public void attributeRemoved(HttpSessionBindingEvent evt) {

	}

	public void attributeReplaced(HttpSessionBindingEvent evt) {

	}

	public void sessionCreated(HttpSessionEvent se) {

	}

	public void sessionDestroyed(HttpSessionEvent se) {

	}

	public static Map<String, Map<String, String>> getSessionMap() {
		return sessionMap;
	}

}
