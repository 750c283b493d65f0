/*
 * Requests and validates SAML assertions against a security token service through a WS-Trust
 * client. The constructor looks up the configuration container for an implementation name, builds
 * key and trust managers from that container's keystore and truststore bytes, and registers an SSL
 * handler under the name "WS-TRUST". Each request or validate method then creates a new client
 * from the factory, gives it the shared container and logger, and delegates to it. Checked client
 * failures are rethrown as AuthenticationUtilsException. The instance methods rely on the
 * constructor having set the container and logger fields.
 */
package com.lanbelor.authentication;

import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.signer.GeneralSAMLException;
import com.lanbelor.saml.utils.SAMLResultsContainer;
import com.lanbelor.security.ssl.ClientHTTPSSocket;
import com.lanbelor.security.ssl.HttpsSocketSetup;
import com.lanbelor.ws.XUA.client.ClientImplLoaderException;
import com.lanbelor.ws.XUA.client.RequestSecurityTokenClient;
import com.lanbelor.ws.XUA.client.RequestSecurityTokenFactory;
import com.lanbelor.ws.trust.client.RequestSecurityTokenException;
import com.lanbelor.xua.configuration.client.ClientXUAConfiguration;
import com.lanbelor.xua.configuration.client.WSTrustConfigurationContainer;
import com.tmed.archive.log.ArchiveLogMessage;

import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import org.opensaml.Configuration;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.xacml.policy.PolicySetType;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.w3c.dom.Element;

/**
 * Provides adaptors to the different token logics of an STS, exposing them
 * as overloaded methods for obtaining and validating assertions.
 */
@SuppressWarnings("unused")
public class AuthenticationUtilsClient {
  /**
   * Singleton factory that builds a new token client on every request or validation; no client is
   * cached between calls.
   */
  private RequestSecurityTokenFactory factory;
  /**
   * Taken from OpenSAML's global configuration; the constructor stops when it is null, so OpenSAML
   * must be set up before this class is constructed.
   */
  private XMLObjectBuilderFactory builderFactory;
  /**
   * Logger passed to every client created here and used to record request and validation errors.
   */
  private ArchiveLogMessage l;
  private ClientXUAConfiguration conf;
  /**
   * Settings for the chosen implementation, resolved once in the constructor; it feeds every
   * client and supplies the default STS validator URL.
   */
  private WSTrustConfigurationContainer container;
  
  /**
   * Loads the configuration for the given implementation and sets up the SSL
   * handler used for the WS-Trust connection.
   * 
   * @param   l                  The logger
   * @param   implementation     The implementation on which I want to operate, looked up
   *                             in the client XUA configuration
   * 
   * @throws  AuthenticationUtilsException when the configuration or the SSL setup fails
   */
  public AuthenticationUtilsClient(ArchiveLogMessage l, String implementation)
                                            throws AuthenticationUtilsException {
    // Both arguments are mandatory; null fails at once, before any configuration is loaded.
    if (l == null)
      throw new AuthenticationUtilsException("No logger passed");
    if (implementation == null)
      throw new AuthenticationUtilsException("No implementation was passed");
    this.l = l;
    
    builderFactory = Configuration.getBuilderFactory();
    if (builderFactory == null)
      throw new AuthenticationUtilsException("Unable to get a builder factory");
    
    factory = RequestSecurityTokenFactory.getInstance();
    
    conf = ClientXUAConfiguration.getInstance();
    
    try {
      // An unknown or broken implementation surfaces here as ConfigurationException, which the
      // outer catch wraps.
      container = conf.getConfigurationFor(implementation);
      
      // Load the truststore and the keystore
      byte[] trustb = container.getTruststoreByte();
      byte[] keysb = container.getKeystoreByte();
      // Passwords are converted to char arrays; if a password is null, the resulting
      // NullPointerException is caught by the generic catch below and wrapped.
      KeyManager[] km = HttpsSocketSetup.getInstance()
                                        .getPrivateKeyManager(keysb,
                                                              container.getKeystorePassword().toCharArray());
      TrustManager[] tm = HttpsSocketSetup.getInstance()
                                          .getTrustedKeyManager(trustb,
                                                                container.getTruststorePassword().toCharArray());
      try {
        // The system properties "spirit.https.cipherSuites" and "spirit.https.protocol" override
        // the defaults of two ECDHE-RSA AES-GCM suites and TLSv1.2.
        ClientHTTPSSocket.initSSLHandler("WS-TRUST",
                                         km,
                                         tm,
                                         null,
                                         System.getProperty("spirit.https.cipherSuites",
                                                            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"),
                                         System.getProperty("spirit.https.protocol",
                                                            "TLSv1.2"));
      } catch (Exception e) {
        // If the first initialisation throws for any reason, the "WS-TRUST" handler is deleted and
        // created again; a failure on this second attempt escapes the inner catch and is wrapped
        // by the outer one.
        ClientHTTPSSocket.delete("WS-TRUST");
        ClientHTTPSSocket.initSSLHandler("WS-TRUST",
                                         km,
                                         tm,
                                         null,
                                         System.getProperty("spirit.https.cipherSuites",
                                                            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"),
                                         System.getProperty("spirit.https.protocol",
                                                            "TLSv1.2"));
      }
    } catch (ConfigurationException e) {
      throw new AuthenticationUtilsException(e);
    } catch (Exception e) {
      throw new AuthenticationUtilsException(e);
    }
  }
  
  /**
   * Sends user, role, purpose of use and extra attribute elements through a new client and returns
   * the first assertion; an empty result array would raise an uncaught
   * ArrayIndexOutOfBoundsException.
   */
  public Assertion obtainAssertion(String user, String role, String purposeOfUse,
                                   Element[] additionalAttributes)
                                                                  throws AuthenticationUtilsException {
    RequestSecurityTokenClient client = null;
    try {
      if (l.shouldLogFinest())
        l.addFinest("Starting the client: " + container.getClassname());
      // Only a ClientImplLoaderException from loading the client class is wrapped here.
      client = factory.createClient(container, l);
    } catch (ClientImplLoaderException e) {
      throw new AuthenticationUtilsException(e);
    }
    // Container and logger are set on the client again before it sends, so the request always uses
    // this instance's settings.
    client.setContainer(container);
    client.setLogger(l);
    try {
      // Request failures are wrapped without being logged, unlike the password-based variants.
      return client.sendRequest(user, role, purposeOfUse, additionalAttributes)[0];
    } catch (RequestSecurityTokenException e) {
      throw new AuthenticationUtilsException(e);
    }
  }
  
  public Assertion obtainAssertion(Assertion oldAssertion, String purposeOfUse) {
    return null;
  }
  
  public Assertion obtainDelegateToken(Assertion identityAssertion, String purposeOfUse,
                                       String newSubject) {
    return null;
  }
  
  public SAMLResultsContainer obtainDelegateToken(Assertion identityAssertion,
                                                  PolicySetType policySet, String purposeOfUse,
                                                  String newSubject) {
    return null;
  }
  
  public Assertion obtainTRCAssertion(Assertion identityAssertion, String ncpUrl,
                                      String patient_id, String purposeOfUse) {
    return null;
  }
  
  /**
   * Sends an assertion request to the STS for the given user
   * 
   * @throws AuthenticationUtilsException when the client cannot be created or the request fails
   */
  public Assertion obtainAssertion(String user, String password, String purposeOfUse)
                                                                                     throws AuthenticationUtilsException {
    RequestSecurityTokenClient client = null;
    try {
      if (l.shouldLogFinest())
        l.addFinest("Starting the client: " + container.getClassname());
      //Build the client class!
      client = factory.createClient(container, l);
      
    } catch (ClientImplLoaderException e) {
      throw new AuthenticationUtilsException(e);
    }
    // Same create, configure and send sequence as the role-based request, but with user and
    // password credentials.
    client.setContainer(container);
    client.setLogger(l);
    try {
      return client.sendRequest(user, password, purposeOfUse)[0];
    } catch (RequestSecurityTokenException e) {
      // Logs the failure before wrapping it, so the cause is recorded even if the caller discards
      // the exception.
      l.addError(e.getMessage(), e);
      throw new AuthenticationUtilsException(e);
    }
  }
  
  public Assertion obtainSubjectRoleAssertion(String user, String password, String purposeOfUse,
                                              String xsiType, String code, String codeSystem,
                                              String codeSystemName, String displayName) {
    
    return null;
  }
  
  /**
   * This retrieve the assertion from an STS for the given user
   * 
   * @return the first assertion returned by the STS
   * @throws AuthenticationUtilsException when the client cannot be created or the request fails
   */
  public Assertion obtainXUAAssertion(String user, String password, boolean isDigested)
                                                                                       throws AuthenticationUtilsException {
    // Creates a new client for an XUA token request; the isDigested flag is passed unchanged to
    // the client, which decides how the password is handled.
    RequestSecurityTokenClient client = null;
    try {
      if (l.shouldLogFinest())
        l.addFinest("Starting the client: " + container.getClassname());
      client = factory.createClient(container, l);
    } catch (ClientImplLoaderException e) {
      throw new AuthenticationUtilsException(e);
    }
    client.setContainer(container);
    client.setLogger(l);
    try {
      // Only the first token of the returned array is used; any further ones are dropped.
      return client.obtainXUAToken(user, password, isDigested)[0];
    } catch (RequestSecurityTokenException e) {
      l.addError(e.getMessage(), e);
      throw new AuthenticationUtilsException(e);
    }
  }
  
  /**
   * Converts the assertion to a DOM element and checks it against the validator URL from the
   * configuration container.
   */
  public void validate(Assertion a) throws GeneralSAMLException,
                                   AuthenticationUtilsException {
    try {
      validate(SAML2Utils.toElement(a),
               new URL(container.getSts_validator_url()));
    } catch (MalformedURLException e) {
      // A malformed configured URL becomes a GeneralSAMLException whose message starts with "Bad
      // url for the Sts: ".
      throw new GeneralSAMLException("Bad url for the Sts: " + e.getMessage(), e);
    }
  }
  
  public void validate(Assertion a, URL stsUrl) throws GeneralSAMLException,
                                               AuthenticationUtilsException {
    // Uses the caller's URL instead of the configured validator URL, so no URL parsing error can
    // happen here.
    validate(SAML2Utils.toElement(a), stsUrl);
  }
  
  public void validate(Element a) throws GeneralSAMLException,
                                  AuthenticationUtilsException {
    try {
      // The configured validator URL is parsed on every call, so a bad value fails here rather
      // than in the constructor.
      validate(a, new URL(container.getSts_validator_url()));
    } catch (MalformedURLException e) {
      throw new GeneralSAMLException("Bad url for the Sts: " + e.getMessage(), e);
    }
  }
  
  /**
   * All validate overloads end here; it is the only one that declares just
   * AuthenticationUtilsException.
   */
  public void validate(Element a, URL stsUrl) throws AuthenticationUtilsException {
    RequestSecurityTokenClient client = null;
    try {
      if (l.shouldLogFinest())
        l.addFinest("Starting the client: " + container.getClassname());
      client = factory.createClient(container, l);
    } catch (ClientImplLoaderException e) {
      throw new AuthenticationUtilsException(e);
    }
    client.setContainer(container);
    client.setLogger(l);
    try {
      client.validate(a, stsUrl);
    } catch (Throwable e) {
      l.addError(e.getMessage(), e);
      throw new AuthenticationUtilsException(e);
    }
  }
}
