/* Stand-in for the outside logging library com.tmed.*: hands out java.util.logging audit loggers. */
package com.tmed.log.util;

import java.util.logging.Logger;

public class LogFactory {
	public static Logger getAuditLogger(String name) {
		return Logger.getLogger("audit." + name);
	}
}
