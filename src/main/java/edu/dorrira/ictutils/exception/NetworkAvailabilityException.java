/*
 * Network failure that keeps the resource string it concerned, readable through getResource, under
 * a fixed message.
 */
package edu.dorrira.ictutils.exception;

public class NetworkAvailabilityException extends NetworkRequestException {

	private static final long serialVersionUID = 1L;

	private String mResource;

	public NetworkAvailabilityException(String resource) {
		super("Authentication Error");
		this.mResource = resource;
	}

	public String getResource() {
		return mResource;
	}
}
