/*
 * Stand-in for the sign-in service: prints the SAML token for NAMEID, valid for MINUTES (default 60), signed with a
 * PKCS12 key.  java -cp target/classes stubs/idp/IdP.java KEYSTORE PASSWORD ALIAS NAMEID [MINUTES]
 */
package idp;

import com.ge.dspmicro.security.rest.util.ZLibUtil;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.time.Instant;
import java.util.*;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.*;
import org.w3c.dom.ls.*;
import org.xml.sax.InputSource;

public class IdP {

	public static void main(String[] args) throws Exception {
		System.out.println(token(signedAssertion(args[0], args[1], args[2], args[3], args.length > 4 ? Integer.parseInt(args[4]) : 60)));
	}

	public static String token(String assertion) {
		return Base64.getEncoder().encodeToString(ZLibUtil.compress(assertion.getBytes(StandardCharsets.UTF_8)));
	}

	public static String signedAssertion(String keystore, String password, String alias, String nameId, int minutes) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keyStore.load(in, password.toCharArray());
		}
		Instant now = Instant.now();
		// This assertion lacks the Issuer element and the Version and IssueInstant attributes that
		// the SAML 2.0 schema requires of every assertion; SAMLValidator reads none of them, so it
		// accepts the result.
		String xml = "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_" + now.toEpochMilli()
				+ "\"><saml:Subject><saml:NameID>" + nameId + "</saml:NameID></saml:Subject><saml:Conditions NotBefore=\""
				+ now + "\" NotOnOrAfter=\"" + now.plusSeconds(60L * minutes) + "\"/></saml:Assertion>";
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		Element assertion = doc.getDocumentElement();
		assertion.setIdAttribute("ID", true);

		XMLSignatureFactory signatures = XMLSignatureFactory.getInstance("DOM");
		XMLStructure none = null;
		Reference reference = signatures.newReference("#" + assertion.getAttribute("ID"), signatures.newDigestMethod(DigestMethod.SHA256, null),
				Collections.singletonList(signatures.newTransform(Transform.ENVELOPED, none)), null, null);
		signatures.newXMLSignature(signatures.newSignedInfo(signatures.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, none),
				signatures.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), Collections.singletonList(reference)), null)
				.sign(new DOMSignContext(keyStore.getKey(alias, password.toCharArray()), assertion, assertion.getFirstChild()));

		LSSerializer serializer = ((DOMImplementationLS)doc.getImplementation()).createLSSerializer();
		serializer.getDomConfig().setParameter("xml-declaration", false);
		return serializer.writeToString(doc);
	}
}
