package com.galbelia.logs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditLoggerUtil {

	public static void log(int module, int level, Class<?> clazz, String message, String traceid, String deptCode, Exception e) {
		log(module, level, clazz.getName(), message, traceid, deptCode, e);
	}

	/**
	 * Writes one line for the class: at error level with the exception attached when one is given,
	 * at info level otherwise.
	 */
	public static void log(int module, int level, String className, String message, String traceid, String deptCode, Exception e) {
		Logger logger = LoggerFactory.getLogger(className);
		if (e != null) {
			logger.error("traceid={} deptCode={} {}", traceid, deptCode, message, e);
		} else {
			logger.info("traceid={} deptCode={} {}", traceid, deptCode, message);
		}
	}
}
