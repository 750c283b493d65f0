/*
 * Tests retrieval of policies from the policy repository configured under the name
 * SPIRIT_POLICY_REPOSITORY, once by policy id and once by policy set id. Each test bootstraps
 * OpenSAML and log4j, then gets a selector from PolicySelectorFactory. It configures the selector
 * from that repository entry and calls prepare and then fire with the entry's URI. Finally it
 * reads the answer as DOM elements.
 */
package com.lanbelor.ws.XACML.client;

import com.lanbelor.pr.PolicySelectorByPolicyId;
import com.lanbelor.pr.PolicySelectorByPolicySetId;
import com.lanbelor.pr.PolicySelectorFactory;
import com.lanbelor.pr.UnableToRetrievePolicyException;
import com.lanbelor.pr.XACMLPolicyException;
import com.lanbelor.pr.XACMLPolicyRetrieveException;
import com.lanbelor.xml.writer.XmlSerializer;
import com.lanbelor.xua.configuration.client.ClientPolicyRepositoryConfiguration;
import com.lanbelor.xua.configuration.client.PolicyRepositoryConfigurationContainer;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.log.base.Action;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import junit.framework.Assert;

import org.apache.log4j.BasicConfigurator;
import org.junit.Test;
import org.opensaml.DefaultBootstrap;
import org.opensaml.xml.ConfigurationException;
import org.w3c.dom.Element;

public class PolicySelectorTest {
	static { com.lanbelor.junit.TestTools.startStandIns(); }

	@Test
	public void testByPolicyID() throws IOException, ConfigurationException, XACMLPolicyRetrieveException, TransformerException, XACMLPolicyException, com.lanbelor.configuration.exception.ConfigurationException {
		
		// Loads OpenSAML's default configuration, which has to happen before any OpenSAML object
		// is built or marshalled.
		DefaultBootstrap.bootstrap();
		// Attaches a console appender to the log4j root logger so the selector's logging is
		// printed.
		BasicConfigurator.configure();
		
		// The same log message object is handed to both prepare and fire.
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("Test"), "Test");
		// The cast holds only if the factory returns a PolicySelectorByPolicyId for this type; any
		// other class throws ClassCastException here.
		PolicySelectorByPolicyId selector = (PolicySelectorByPolicyId) PolicySelectorFactory.getSelector(PolicySelectorFactory.PolicySelectorType.SELECT_BY_POLICY_ID);
		
		ClientPolicyRepositoryConfiguration conf_polrep = ClientPolicyRepositoryConfiguration.getInstance();
		// This single entry supplies the certificate, signing key, trusted certificates and URI
		// used below.
		PolicyRepositoryConfigurationContainer xua_conf = conf_polrep.getConfigurationFor("SPIRIT_POLICY_REPOSITORY");
		selector.setCertificate(xua_conf.getCertificate());
		selector.setPrivateKey(xua_conf.getSigning_key());
		selector.setIssuerFormat("uri:format");
		selector.setPolicyId(new String[]{"USR.12670546454641-GLOB.OID.TESTUSER_ENV.LOCAL.OS.2.PI-DOM-remote"});
		selector.setTrustedCertificates(xua_conf.getTrusted_certs());
		// Called before fire, with the selector's class name and the target URI.
		selector.prepare(PolicySelectorByPolicyId.class.getName(), xua_conf.getUri(), l);
		selector.fire(xua_conf.getUri(), l);
		Element[] nl = selector.getResultAsElement();
		// Only the count is printed, so this test passes for any number of results as long as
		// nothing throws.
		System.out.println(nl.length);
	}
	
	@Test
	public void testByPolicySetID() throws ConfigurationException, IOException, XACMLPolicyRetrieveException, TransformerException, XACMLPolicyException, ParserConfigurationException, com.lanbelor.configuration.exception.ConfigurationException, UnableToRetrievePolicyException {
		
		DefaultBootstrap.bootstrap();
		ArchiveLogMessage l = new ArchiveLogMessage(new Action("Test"), "Test");
		
		BasicConfigurator.configure();
		PolicySelectorByPolicySetId selector = (PolicySelectorByPolicySetId) PolicySelectorFactory.getSelector(PolicySelectorFactory.PolicySelectorType.SELECT_BY_POLICY_SET_ID);
		
		ClientPolicyRepositoryConfiguration conf_polrep = ClientPolicyRepositoryConfiguration.getInstance();
		PolicyRepositoryConfigurationContainer xua_conf = conf_polrep.getConfigurationFor("SPIRIT_POLICY_REPOSITORY");
		selector.setCertificate(xua_conf.getCertificate());
		selector.setPrivateKey(xua_conf.getSigning_key());
		selector.setTrustedCertificates(xua_conf.getTrusted_certs());
		selector.setIssuerFormat("uri:format");
		// The policy-set selector takes its identifier through the same setPolicyId setter.
		selector.setPolicyId(new String[]{"USR.12670546454641-GLOB.OID.TESTUSER_ENV.LOCAL.OS.2.PI-DOM-remote"});
		selector.prepare(
				PolicySelectorByPolicySetId.class.getName(),
				xua_conf.getUri(),
				l);
		selector.fire(xua_conf.getUri(),
				l);
		Element[] nl = selector.getResultAsElement();
		Assert.assertEquals(nl.length,  1);
		// Reading nl[0] relies on the assertion above having confirmed exactly one element.
		new XmlSerializer().serialize(nl[0],
				System.out);
	}
	
}
