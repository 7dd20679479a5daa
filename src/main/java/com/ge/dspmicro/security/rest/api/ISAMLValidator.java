package com.ge.dspmicro.security.rest.api;

import org.w3c.dom.Document;

/**
 * Generic interface to support validation of a SAML assertion.  An implementing class would resolve a valid user from 
 * the account management and return the users identifying name which would typically be the email of the user
 */
public interface ISAMLValidator {
	
	/**
	 * Returns the user name if validation of the SAML compressed base 64 encoded string succeeds.  A SAMLValidatorException is 
	 * thrown if not valid.
	 * 
	 * @param samlString
	 * @return
	 * @throws SAMLValidatorException
	 */
	String validateCompressedBase64(String samlString) throws SAMLValidatorException;

	/**
	 * Returns the user name if validation of the SAML ASCII encoded string succeeds.  A SAMLValidatorException is
	 * thrown if not valid.
	 * 
	 * @param samlString
	 * @return
	 * @throws SAMLValidatorException
	 */
	String validateString(String samlString) throws SAMLValidatorException;

	/**
	 * Returns the user name if validation of the SAML DOM object succeeds.  A SAMLValidatorException is thrown if not
	 * valid.
	 * 
	 * @param samlDoc
	 * @return
	 * @throws SAMLValidatorException
	 */
	String validate(Document samlDoc) throws SAMLValidatorException;
}
