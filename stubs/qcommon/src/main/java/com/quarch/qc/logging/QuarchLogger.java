// Stand-in for the maker's qcommon library (not served): the shared logger, through
// java.util.logging.
package com.quarch.qc.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class QuarchLogger {

	private static final Logger logger = Logger.getLogger("Quarch");

	public static void logMessage(Level level, String message) {
		logger.log(level, message);
	}
}
