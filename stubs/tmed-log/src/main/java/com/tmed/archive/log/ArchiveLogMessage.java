/*
 * Stand-in for the outside logging library com.tmed.*: one audit message for an action, written
 * through the java.util.logging audit logger named after the message's first string.
 */
package com.tmed.archive.log;

import com.tmed.log.base.Action;
import com.tmed.log.util.LogFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ArchiveLogMessage {
	private final Logger logger;
	private final String prefix;

	public ArchiveLogMessage(Action action, String source) {
		this(action, source, null);
	}

	public ArchiveLogMessage(Action action, String source, String detail) {
		logger = LogFactory.getAuditLogger(source);
		prefix = "[" + action + "] " + (detail == null ? "" : detail + ": ");
	}

	public boolean shouldLogFinest() {
		return logger.isLoggable(Level.FINEST);
	}

	public void addFinest(String message) {
		logger.finest(prefix + message);
	}

	public void addError(String message, Throwable t) {
		logger.log(Level.SEVERE, prefix + message, t);
	}

	public void info(String message) {
		logger.info(prefix + message);
	}
}
