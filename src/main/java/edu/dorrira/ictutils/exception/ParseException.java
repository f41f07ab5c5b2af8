/*
 * Reports that a fetched resource could not be parsed, and keeps that resource for getResource.
 */
package edu.dorrira.ictutils.exception;

public class ParseException extends NetworkRequestException {

	private static final long serialVersionUID = 1L;

	private String mResource;

	public ParseException(String resource) {
		super("Error while parsing");
		this.mResource = resource;
	}

	public String getResource() {
		return mResource;
	}
}
