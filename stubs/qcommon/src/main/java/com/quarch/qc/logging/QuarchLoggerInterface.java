// Stand-in for the maker's qcommon library (not served): the logging interface that
// DalmeMexBase implements, logging through java.util.logging.
package com.quarch.qc.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public interface QuarchLoggerInterface {

	/**
	 * Logs under the name of the implementing class.
	 */
	default void logToDefault(Level level, String message) {
		logToDefault(getClass().getSimpleName(), level, message);
	}

	static void logToDefault(String name, Level level, String message) {
		Logger.getLogger(name).log(level, message);
	}
}
