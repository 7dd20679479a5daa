/*
 * Drives SAMLAuthHandler with assertions signed at test time by the IdP stub from a keystore under
 * src/test/resources. It uses a real SAMLValidator that trusts the matching certificate and a real
 * SecurityUtils. ConfigurationAdmin and each request context are Mockito deep stubs, so only the
 * connector root, the filter switch, the path and the Authorization header vary between cases.
 * authenticate checks after each call whether exactly one 401 abort happened.
 */
package com.ge.dspmicro.security.rest.impl.saml;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.ge.dspmicro.security.admin.impl.SecurityUtils;
import com.ge.dspmicro.security.rest.api.SAMLValidatorException;

import idp.IdP;

import java.io.IOException;
import java.security.Principal;
import java.util.*;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.MultivaluedHashMap;

import org.junit.Test;
import org.osgi.service.cm.ConfigurationAdmin;

public class SAMLAuthenticationTest {

	private static final String USER = "user@example.com";

	private final SAMLValidator validator = validator("src/test/resources/idp.der");

	private static SAMLValidator validator(String certificate) {
		SAMLValidator validator = new SAMLValidator();
		// A null certificate path behaves like an absent property, which the last test uses to get
		// a validator with no certificate.
		validator.activate(Collections.singletonMap("trustedCertificate", certificate));
		return validator;
	}

	private static String assertion(int minutes) throws Exception {
		return IdP.signedAssertion("src/test/resources/idp.p12", "changeit", "idp", USER, minutes);
	}

	private SAMLAuthHandler handler(String root, String filterEnabled) throws Exception {
		SecurityUtils securityUtils = new SecurityUtils();
		securityUtils.activate(Collections.singletonMap("tokenAuthFilterEnabled", filterEnabled));
		ConfigurationAdmin configAdmin = mock(ConfigurationAdmin.class, RETURNS_DEEP_STUBS);
		// A null root makes every configuration lookup throw IOException, so the test covers a
		// connector root that cannot be read.
		if (root == null)
			when(configAdmin.getConfiguration(any(), any())).thenThrow(new IOException());
		else
			when(configAdmin.getConfiguration("com.eclipsesource.jaxrs.connector", null).getProperties())
					.thenReturn(new Hashtable<>(Collections.singletonMap("root", root)));
		SAMLAuthHandler handler = new SAMLAuthHandler();
		handler.setSamlValidator(validator);
		handler.setSecurityUtils(securityUtils);
		handler.setConfigAdmin(configAdmin);
		handler.activate(null);
		return handler;
	}

	private static Principal authenticate(SAMLAuthHandler handler, boolean refused, String path, String... authorization) {
		ContainerRequestContext context = mock(ContainerRequestContext.class, RETURNS_DEEP_STUBS);
		when(context.getUriInfo().getPath()).thenReturn(path);
		when(context.getHeaders()).thenReturn(new MultivaluedHashMap<>());
		context.getHeaders().put("Authorization", Arrays.asList(authorization));
		Principal principal = handler.authenticate(context);
		// A refused request must be aborted with 401 exactly once and yield no principal; an
		// accepted one must never be aborted.
		verify(context, times(refused ? 1 : 0)).abortWith(argThat(response -> response.getStatus() == 401));
		assertTrue(!refused || principal == null);
		return principal;
	}

	@Test
	public void validTokenAuthenticatesTheNameIdInEveryRole() throws Exception {
		SAMLAuthHandler handler = handler("/", null);
		Principal user = authenticate(handler, false, "hi", "SAML " + IdP.token(assertion(5)));
		assertEquals(USER, user.getName());
		assertTrue(handler.isUserInRole(user, "admin"));
	}

	@Test
	public void badHeadersAndInvalidTokensAreRefusedWith401() throws Exception {
		String assertion = assertion(5);
		String header = "SAML " + IdP.token(assertion);
		SAMLAuthHandler handler = handler("/", null);
		// Both a missing header and a header given twice, even with a valid token, are refused.
		authenticate(handler, true, "hi");
		authenticate(handler, true, "hi", header, header);
		// Refused cases are a wrong scheme, a header of three words, a token that does not decode,
		// an assertion whose NameID changed after signing, one with its Signature removed, and one
		// whose window ended five minutes ago.
		for (String refused : new String[] { header.replace("SAML", "Basic"), "SAML a b", "SAML notatoken",
				"SAML " + IdP.token(assertion.replace(USER, "admin@example.com")),
				"SAML " + IdP.token(assertion.replaceAll("(?s)<Signature.*</Signature>", "")), "SAML " + IdP.token(assertion(-5)) })
			authenticate(handler, true, "hi", refused);
	}

	@Test
	public void disabledFilterAndStsAuthUnderTheConnectorRootPassWithoutPrincipal() throws Exception {
		// Each case passes with a null principal and no abort: the filter switched off, the
		// sts/auth path under a configured root of /api/, and sts/auth when the root cannot be
		// read.
		assertNull(authenticate(handler("/", "false"), false, "hi"));
		assertNull(authenticate(handler("/api/", null), false, "api/sts/auth"));
		assertNull(authenticate(handler(null, null), false, "sts/auth"));
	}

	@Test
	public void validatorTakesTheAssertionAsXmlWithATrustedCertificateOnly() throws Exception {
		String assertion = assertion(5);
		assertEquals(USER, validator.validateString(assertion));
		assertThrows(SAMLValidatorException.class, () -> validator(null).validateString(assertion));
	}
}
