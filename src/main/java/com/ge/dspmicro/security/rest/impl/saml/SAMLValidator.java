/*
 * Checks a SAML assertion against the public key of one X.509 certificate loaded at activation,
 * and returns the NameID of a valid one. Tokens arrive as Base64 of zlib-compressed XML.
 * validateCompressedBase64 decodes and inflates them, then validateString parses the result into a
 * namespace-aware DOM for validate. Every rejection goes through failure, which logs the bundle
 * message and builds the exception that the caller throws.
 */
package com.ge.dspmicro.security.rest.impl.saml;

import aQute.bnd.annotation.component.*;

import com.ge.dspmicro.security.rest.api.*;
import com.ge.dspmicro.security.rest.util.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.security.cert.*;
import java.time.Instant;
import java.util.*;
import java.util.zip.DataFormatException;

import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.*;

import org.slf4j.*;
import org.w3c.dom.*;
import org.xml.sax.*;

/**
 * Validates SAML 2.0 assertions signed by the issuer of the configured certificate
 */
@Component(
		name=SAMLValidator.SERVICE_PID,
		configurationPolicy=ConfigurationPolicy.optional)
public class SAMLValidator implements ISAMLValidator {

	/** The service PID for the SAML validator */
	public static final String SERVICE_PID = "com.ge.dspmicro.security.rest.saml.validator";

	private static final String SAML_NS = "urn:oasis:names:tc:SAML:2.0:assertion";

	private static Logger _logger  = LoggerFactory.getLogger(SAMLValidator.class);

	private Certificate certificate;

	/** Reads the issuer's certificate from the file named by the property trustedCertificate */
	@Activate
	public void activate(Map<String, ?> properties) {
		// Without this property the certificate stays null, and every later validate fails with
		// NO_CERTIFICATE; a file that cannot be read or parsed is logged and leads to the same
		// result.
		Object path = properties.get("trustedCertificate");
		if (path == null)
			return;
		try (FileInputStream in = new FileInputStream(path.toString())) {
			certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
		} catch (IOException | CertificateException e) {
			_logger.error(Messages.getString("SAMLValidator.NO_CERTIFICATE"), e);
		}
	}

	@Override
	public String validateCompressedBase64(String samlString) throws SAMLValidatorException {
		try {
			return validateString(new String(ZLibUtil.decompress(Base64.getDecoder().decode(samlString)), StandardCharsets.UTF_8));
		} catch (IllegalArgumentException | DataFormatException e) {
			throw failure("SAMLValidator.NOT_A_TOKEN", e);
		}
	}

	@Override
	public String validateString(String samlString) throws SAMLValidatorException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, elements carry no namespace URI, so the
		// getElementsByTagNameNS lookups in validate would find nothing.
		factory.setNamespaceAware(true);
		try {
			return validate(factory.newDocumentBuilder().parse(new InputSource(new StringReader(samlString))));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw failure("SAMLValidator.NOT_A_TOKEN", e);
		}
	}

	@Override
	public String validate(Document samlDoc) throws SAMLValidatorException {
		if (certificate == null)
			throw failure("SAMLValidator.NO_CERTIFICATE", null);
		// Only the first Assertion in the document counts, and only a Signature inside it; a
		// document lacking either is refused as invalid.
		Element assertion = (Element)samlDoc.getElementsByTagNameNS(SAML_NS, "Assertion").item(0);
		Node signature = assertion == null ? null : assertion.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		if (signature == null)
			throw failure("SAMLValidator.INVALID", null);
		Element conditions = (Element)assertion.getElementsByTagNameNS(SAML_NS, "Conditions").item(0);
		// getAttribute gives an empty string for a missing attribute, so an absent bound, like
		// absent Conditions, leaves that side of the time window open.
		String notBefore = conditions == null ? "" : conditions.getAttribute("NotBefore");
		String notOnOrAfter = conditions == null ? "" : conditions.getAttribute("NotOnOrAfter");
		Instant now = Instant.now();
		boolean signed, current;
		try {
			// Lets the reference #ID resolve to the assertion
			assertion.setIdAttribute("ID", true);
			DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), signature);
			signed = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
			// The window is half-open: with NotBefore 10:00 and NotOnOrAfter 10:05 the assertion
			// is current from exactly 10:00 up to, but not including, 10:05. A bound that
			// Instant.parse cannot read lands in the catch as INVALID.
			current = (notBefore.isEmpty() || !now.isBefore(Instant.parse(notBefore)))
					&& (notOnOrAfter.isEmpty() || now.isBefore(Instant.parse(notOnOrAfter)));
		} catch (Exception e) {
			throw failure("SAMLValidator.INVALID", e);
		}
		// The signature is judged before the time, so a forged and expired token reports INVALID
		// rather than EXPIRED.
		if (!signed)
			throw failure("SAMLValidator.INVALID", null);
		if (!current)
			throw failure("SAMLValidator.EXPIRED", null);
		Node nameId = assertion.getElementsByTagNameNS(SAML_NS, "NameID").item(0);
		if (nameId == null)
			throw failure("SAMLValidator.NO_NAMEID", null);
		return nameId.getTextContent().trim();
	}

	/** Logs and returns the failure of a message key */
	private static SAMLValidatorException failure(String key, Throwable cause) {
		String message = Messages.getString(key);
		_logger.warn(message, cause);
		return new SAMLValidatorException(message, cause);
	}
}
