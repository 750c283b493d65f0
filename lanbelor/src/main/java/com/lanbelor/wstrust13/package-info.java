/**
 * JAXB bindings of the WS-Trust 1.3 elements the clients exchange.
 */
@XmlSchema(namespace = "http://docs.oasis-open.org/ws-sx/ws-trust/200512", elementFormDefault = XmlNsForm.QUALIFIED,
		xmlns = @XmlNs(prefix = "wst", namespaceURI = "http://docs.oasis-open.org/ws-sx/ws-trust/200512"))
package com.lanbelor.wstrust13;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
