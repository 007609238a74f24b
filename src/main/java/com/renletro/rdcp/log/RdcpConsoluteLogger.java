/*
 * Declares a static commons-logging logger, a static directory root string, and a static log entry
 * point that takes content and a parameter map.
 */
package com.renletro.rdcp.log;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RdcpConsoluteLogger {
    private static Log log = LogFactory.getLog(RdcpConsoluteLogger.class);

    private static String DIR_ROOT = "";

    public static void log(String content, Map<String, Object> params) {
    }

    public static void main(String[] args) {

    }
}
