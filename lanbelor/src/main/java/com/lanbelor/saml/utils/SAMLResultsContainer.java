package com.lanbelor.saml.utils;

/**
 * Result of a delegation request; no operation fills it yet.
 */
public class SAMLResultsContainer {
}
