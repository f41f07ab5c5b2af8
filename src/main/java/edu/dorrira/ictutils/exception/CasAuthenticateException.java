/*
 * Signals a failed CAS authentication and keeps the resource it concerned, under the fixed message
 * "Authentication Error".
 */
package edu.dorrira.ictutils.exception;

public class CasAuthenticateException extends NetworkRequestException {

	private static final long serialVersionUID = 1L;

	private String mResource;

	public CasAuthenticateException(String resource) {
		super("Authentication Error");
		this.mResource = resource;
	}

	public String getResource() {
		return mResource;
	}
}
