/*
 * Writes a SOAP message to a stream under a title line, through one shared instance.
 */
package com.lanbelor.soap.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * Writes SOAP messages under a title, for logging.
 */
public class SoapMessagePrinter {
	private static final SoapMessagePrinter instance = new SoapMessagePrinter();

	public static SoapMessagePrinter getInstance() {
		return instance;
	}

	/**
	 * Writes the title line and the message.
	 */
	public void printMessage(SOAPMessage msg, String title, OutputStream out) {
		try {
			// The title line is UTF-8, then the message, a newline and a flush; the stream is left
			// open.
			out.write(("---- " + title + " ----\n").getBytes(StandardCharsets.UTF_8));
			msg.writeTo(out);
			out.write('\n');
			out.flush();
		} catch (IOException | SOAPException e) {
			// I/O and SAAJ failures become unchecked, so callers need no handling.
			throw new IllegalStateException("Unable to print the message " + title, e);
		}
	}
}
