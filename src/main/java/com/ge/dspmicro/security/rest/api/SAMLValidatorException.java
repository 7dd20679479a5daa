package com.ge.dspmicro.security.rest.api;

public class SAMLValidatorException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Standard constructor for the validator exception
	 * @param message - message to log
	 */
	public  SAMLValidatorException(String message) {
		super(message);
	}

	/**
	 * Standard constructor for the validator exception
	 * @param message - message to log
	 * @param error - associated error
	 */
	public  SAMLValidatorException(String message, Throwable error) {
		super(message, error);
	}
}
