package com.lanbelor.xml.reader;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads XML into new namespace-aware DOM documents.
 */
public class XmlReader {
	/**
	 * Copies the element deeply into a new document. Namespace declarations that the element
	 * inherits from its ancestors are declared on the copy, so prefixed values stay resolvable.
	 */
	public Document read(Element e) throws ParserConfigurationException {
		Document doc = builder().newDocument();
		Element copy = (Element) doc.importNode(e, true);
		doc.appendChild(copy);
		for (Node n = e.getParentNode(); n instanceof Element; n = n.getParentNode()) {
			NamedNodeMap attrs = n.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Attr a = (Attr) attrs.item(i);
				if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI())
						&& !copy.hasAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, a.getLocalName()))
					copy.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, a.getName(), a.getValue());
			}
		}
		return doc;
	}

	/**
	 * Parses the stream into a new document.
	 */
	public Document read(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		return builder().parse(in);
	}

	private static DocumentBuilder builder() throws ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder();
	}
}
