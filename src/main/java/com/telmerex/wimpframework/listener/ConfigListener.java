/*
 * Receives servlet context startup and shutdown events and takes no action on either, so
 * registering it changes nothing.
 */
package com.telmerex.wimpframework.listener;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ConfigListener implements ServletContextListener {

	public void contextDestroyed(ServletContextEvent event) {
	}

	public void contextInitialized(ServletContextEvent event) {
	}
	
}
