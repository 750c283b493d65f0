package com.lanbelor.saml;

import com.lanbelor.saml.signer.GeneralSAMLException;

import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.xml.ConfigurationException;
import javax.xml.namespace.QName;

import org.opensaml.xml.XMLObject;
import org.opensaml.xml.XMLObjectBuilder;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.io.Unmarshaller;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Element;

/**
 * Converts OpenSAML objects to and from DOM and validates them. Every entry point loads the
 * OpenSAML configuration first when nobody has done so yet.
 */
public final class SAML2Utils {
	private SAML2Utils() {
	}

	/**
	 * Runs the OpenSAML bootstrap once, when no builder is registered yet.
	 */
	public static synchronized void bootstrap() {
		if (!Configuration.getBuilderFactory().getBuilders().isEmpty())
			return;
		try {
			DefaultBootstrap.bootstrap();
		} catch (ConfigurationException e) {
			throw new IllegalStateException("Unable to bootstrap OpenSAML", e);
		}
	}

	/**
	 * Builds an empty OpenSAML object of the element, bootstrapping OpenSAML first if no caller did.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T build(QName name) {
		bootstrap();
		return (T) ((XMLObjectBuilder<?>) Configuration.getBuilderFactory().getBuilder(name)).buildObject(name);
	}

	/**
	 * Marshals the object (its cached DOM when it has one) and returns its element.
	 */
	public static Element toElement(XMLObject o) throws GeneralSAMLException {
		if (o == null)
			throw new GeneralSAMLException("No object to marshal");
		bootstrap();
		Marshaller m = Configuration.getMarshallerFactory().getMarshaller(o);
		if (m == null)
			throw new GeneralSAMLException("No marshaller for " + o.getElementQName());
		try {
			return m.marshall(o);
		} catch (MarshallingException e) {
			throw new GeneralSAMLException("Unable to marshal " + o.getElementQName(), e);
		}
	}

	/**
	 * Unmarshals the element into its OpenSAML object, which keeps the element as its DOM.
	 */
	public static XMLObject fromElement(Element e) throws GeneralSAMLException {
		if (e == null)
			throw new GeneralSAMLException("No element to unmarshal");
		bootstrap();
		Unmarshaller u = Configuration.getUnmarshallerFactory().getUnmarshaller(e);
		if (u == null)
			throw new GeneralSAMLException("No unmarshaller for {" + e.getNamespaceURI() + "}" + e.getLocalName());
		try {
			return u.unmarshall(e);
		} catch (UnmarshallingException ex) {
			throw new GeneralSAMLException("Unable to unmarshal " + e.getLocalName(), ex);
		}
	}

	/**
	 * Checks the object against the SAML 2 core schema rules.
	 */
	public static void validateSchema(XMLObject o) throws ValidationException {
		bootstrap();
		Configuration.getValidatorSuite("saml2-core-schema-validator").validate(o);
	}

	/**
	 * Checks the object against the SAML 2 core specification rules.
	 */
	public static void validateSpec(XMLObject o) throws ValidationException {
		bootstrap();
		Configuration.getValidatorSuite("saml2-core-spec-validator").validate(o);
	}
}
