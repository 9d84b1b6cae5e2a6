/*
 * Sends error messages with their throwable to one SLF4J logger named after this class.
 */
package com.garlalin.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Log {
	
	private static final Logger logger = LoggerFactory.getLogger(Log.class);
	
	/**
	 * 记录错误日志
	 * @param msg
	 * @param e
	 */
	public static void error(String msg, Throwable e) {
		logger.error(msg, e);
	}
	
}
