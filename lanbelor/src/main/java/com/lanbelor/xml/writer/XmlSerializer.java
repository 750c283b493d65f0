/*
 * A new identity Transformer is made on every call, so no state is shared between calls.
 * Transformer failures reach the caller as an IOException that keeps the original as its cause.
 */
package com.lanbelor.xml.writer;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Writes a DOM node as UTF-8 XML, without indentation; the XML declaration is written for
 * whole documents only.
 */
public class XmlSerializer {
	public void serialize(Node node, OutputStream out) throws IOException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// An element or other fragment is written without a declaration, so its output can be
			// embedded inside a larger document.
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, node instanceof Document ? "no" : "yes");
			t.transform(new DOMSource(node), new StreamResult(out));
		} catch (TransformerException e) {
			throw new IOException("Unable to serialize the node", e);
		}
	}
}
