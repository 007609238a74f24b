/*
 * Receives servlet session lifecycle, attribute and activation callbacks; every handler body is
 * empty, so registering it only has the container call these methods with no effect.
 */
package com.renletro.test;

import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class TestSessionListener implements HttpSessionAttributeListener,HttpSessionActivationListener,HttpSessionListener {

	public void attributeAdded(HttpSessionBindingEvent evt) {
	}

	public void attributeRemoved(HttpSessionBindingEvent evt) {
	}

	public void attributeReplaced(HttpSessionBindingEvent httpSessionBindingEvent) {
	}

	/**
	 * Passivation and activation events arrive when the container serializes or restores sessions,
	 * not on ordinary requests.
	 */
	public void sessionWillPassivate(HttpSessionEvent httpSessionEvent) {
	}

	public void sessionDidActivate(HttpSessionEvent httpSessionEvent) {
	}

	public void sessionCreated(HttpSessionEvent httpSessionEvent) {
	}

	public void sessionDestroyed(HttpSessionEvent httpSessionEvent) {
	}

}
