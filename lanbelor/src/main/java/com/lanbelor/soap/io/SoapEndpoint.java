package com.lanbelor.soap.io;

import com.lanbelor.security.ssl.ClientHTTPSSocket;
import com.lanbelor.soap.exception.SoapFaultException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * The address of a SOAP service and the SOAP protocol it speaks, plus the HTTP exchange with it.
 */
public class SoapEndpoint {
	private final String address;
	private final String protocol;

	/**
	 * @param address  the service URL
	 * @param protocol a SAAJ protocol name, e.g. "SOAP 1.2 Protocol"
	 */
	public SoapEndpoint(String address, String protocol) {
		this.address = address;
		this.protocol = protocol;
	}

	public String getAddress() {
		return address;
	}

	public String getProtocol() {
		return protocol;
	}

	/**
	 * POSTs the SOAP 1.2 message to the url and returns the answer. An https url uses the socket
	 * factory registered in ClientHTTPSSocket under sslHandlerName, when there is one.
	 *
	 * @throws SoapFaultException when the answer is a SOAP Fault; its message is the fault reason
	 */
	public static SOAPMessage post(SOAPMessage msg, String url, String sslHandlerName) throws SOAPException,
			SoapFaultException, IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (c instanceof HttpsURLConnection && sslHandlerName != null) {
			SSLSocketFactory f = ClientHTTPSSocket.getSocketFactory(sslHandlerName);
			if (f != null)
				((HttpsURLConnection) c).setSSLSocketFactory(f);
		}
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
		try (OutputStream out = c.getOutputStream()) {
			msg.writeTo(out);
		}
		int code = c.getResponseCode();
		String type = c.getContentType();
		if (code != HttpURLConnection.HTTP_OK && (type == null || !type.startsWith("application/soap+xml")))
			throw new IOException("HTTP " + code + " from " + url);
		SOAPMessage answer;
		try (InputStream in = code == HttpURLConnection.HTTP_OK ? c.getInputStream() : c.getErrorStream()) {
			MimeHeaders headers = new MimeHeaders();
			headers.addHeader("Content-Type", type != null ? type : "application/soap+xml; charset=utf-8");
			answer = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL).createMessage(headers, in);
			SOAPBody soapBody = answer.getSOAPBody();
			if (soapBody.hasFault())
				throw new SoapFaultException(soapBody.getFault().getFaultString());
		} finally {
			c.disconnect();
		}
		if (code != HttpURLConnection.HTTP_OK)
			throw new IOException("HTTP " + code + " from " + url);
		return answer;
	}
}
