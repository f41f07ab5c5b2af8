/*
 * Base checked exception for the network and parsing failures; its extra string stays null unless
 * the two-argument constructor is used.
 */
package edu.dorrira.ictutils.exception;

public class NetworkRequestException extends Exception {

	private static final long serialVersionUID = 1L;

	private String mExtra;

	public NetworkRequestException(String string) {
		super(string);
	}

	public NetworkRequestException(String string, String extra) {
		super(string);
		mExtra = extra;
	}

	public String getExtra() {
		return mExtra;
	}
}
