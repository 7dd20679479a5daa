package com.ge.dspmicro.security.rest.example;

import aQute.bnd.annotation.component.Component;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

/**
 * Answers a GET of any path with the principal's name
 */
@Component(provide=WhoAmI.class)
@Path("{path: .*}")
public class WhoAmI {

	@GET
	public String get(@Context SecurityContext security) {
		return security.getUserPrincipal() == null ? "anonymous" : security.getUserPrincipal().getName();
	}
}
