// Stand-in for the maker's qcommon library (not served): debug messages, logged at FINE through
// java.util.logging so that they stay silent unless that level is turned on.
package com.quarch.qc.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DebugUtil {

	private static final Logger logger = Logger.getLogger("QuarchDebug");

	public static void debugMsgln(String message) {
		logger.log(Level.FINE, message);
	}
}
