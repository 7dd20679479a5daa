package com.ge.dspmicro.security.rest.impl.saml;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Reference;

import com.eclipsesource.jaxrs.provider.security.AuthenticationHandler;
import com.eclipsesource.jaxrs.provider.security.AuthorizationHandler;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.rest.api.ISAMLValidator;
import com.ge.dspmicro.security.rest.api.SAMLValidatorException;
import com.ge.dspmicro.security.rest.util.Messages;

import java.io.IOException;
import java.security.Principal;
import java.util.Dictionary;
import java.util.List;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authentication and authorization handler that validates SAML tokens
 */
@Component(
		name=SAMLAuthHandler.SERVICE_PID,
		enabled=true,
		immediate=true,
		configurationPolicy=ConfigurationPolicy.ignore)
public class SAMLAuthHandler implements AuthenticationHandler, AuthorizationHandler {
	
	/** The service PID for the SAML auth handler */
	public static final String SERVICE_PID = "com.ge.dspmicro.security.rest.saml.authhandler";
	
	/** The PID of the JaxRS publisher configuration */
	private static final String PUBLISHER_PID = "com.eclipsesource.jaxrs.connector";
	/** The root property of the JaxRS publisher configuration */
	private static final String PUBLISHER_ROOT = "root";
	
	private static Logger _logger  = LoggerFactory.getLogger(SAMLAuthHandler.class);
	
	private ISAMLValidator validator;
	private ISecurityUtils secUtils;
	private ConfigurationAdmin configAdmin;
	
	private String contextPath = "";

	private static final String STSAUTH_PATH = "sts/auth";
	
	@Activate
	public void activate(ComponentContext ctx)
	{
		updateContextPath();
	}
	
	/**
	 * @brief Updates the internal cached variable used for the current context path.
	 */
	private void updateContextPath() {
		try {
			Configuration config = configAdmin.getConfiguration(PUBLISHER_PID, null);
			if (config == null)
				return;
			Dictionary<String, Object> props = config.getProperties();
			if (props == null)
				return;
			String root = (String)props.get(PUBLISHER_ROOT);
			if (root != null) {
				contextPath = root.startsWith("/") ? root.substring(1) : root;
			}
		} catch (IOException e) {
			_logger.error(Messages.getString("SAMLErrorHandler.CONFIG_NOT_FOUND"), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.eclipsesource.jaxrs.provider.security.AuthenticationHandler#authenticate(javax.ws.rs.container.ContainerRequestContext)
	 */
	@Override
	public Principal authenticate(ContainerRequestContext context) {
		
		if(!secUtils.isTokenAuthFilterEnabled() || context.getUriInfo().getPath().equals(contextPath + STSAUTH_PATH)) {
			return null;
		}
		List<String> authHeaders = context.getHeaders().get(HttpHeaders.AUTHORIZATION);
		if (authHeaders != null && authHeaders.size() == 1 && authHeaders.get(0).startsWith("SAML ")) {
			
			String[] samlHeaderParts = authHeaders.get(0).split(" ");
	        
	        if(samlHeaderParts.length != 2)
	        {
	        	context.abortWith(getStatus(Status.UNAUTHORIZED).build());
	        	return null;
	        }
	        
	        try {
	        	return new User(validator.validateCompressedBase64(samlHeaderParts[1]));
			} catch (SAMLValidatorException e) {
				context.abortWith(getStatus(Status.UNAUTHORIZED).build());
	        	return null;
			}
		}
	        
	        
	    context.abortWith(getStatus(Status.UNAUTHORIZED).build());
		return null;
	}

	/**
	 * Provides the server status response builder for a given status
	 * @param status - status code
	 * @return A response builder instance for the given status
	 */
	protected Response.ResponseBuilder getStatus(Status status) {
		return Response.status(status);
	}

	/* (non-Javadoc)
	 * @see com.eclipsesource.jaxrs.provider.security.AuthenticationHandler#getAuthenticationScheme()
	 */
	@Override
	public String getAuthenticationScheme() {
		return null;
	}
	
	@Reference
	public void setSamlValidator(ISAMLValidator samlValidator) {
		this.validator = samlValidator;
	}
	
	public void unsetSamlValidator(ISAMLValidator samlValidator) {
		this.validator = null;
	}
	
	@Reference
    public void setSecurityUtils(ISecurityUtils securityUtils) {
        this.secUtils = securityUtils;
    }

    public void unsetSecurityUtils(ISecurityUtils securityUtils) {
        this.secUtils = null;
    }
    
    /**
     * Binds the configuration admin
     * @param configurationAdmin - The configuration admin to provide the properties
     */
	@Reference
	public void setConfigAdmin(ConfigurationAdmin configurationAdmin) {
		this.configAdmin = configurationAdmin;
	}

	/**
	 * Unbinds the configuration admin
	 * @param configurationAdmin - The configuration admin to unbind
	 */
	public void unsetConfigAdmin(ConfigurationAdmin configurationAdmin) {
		this.configAdmin = null;
	}
    
	/* (non-Javadoc)
	 * @see com.eclipsesource.jaxrs.provider.security.AuthorizationHandler#isUserInRole(java.security.Principal, java.lang.String)
	 */
	@Override
	public boolean isUserInRole(Principal principal, String role) {
		return true;
	}
	
	/**
	 * The user principal
	 */
	public static class User implements Principal {

		/** The user name */
		private String name;
		
		/**
		 * Constructor
		 * @param name - The name to set the user to
		 */
		public User(String name) {
			this.name = name;
		}
		
		/* (non-Javadoc)
		 * @see java.security.Principal#getName()
		 */
		@Override
		public String getName() {
			return this.name;
		}
		
	}

}
