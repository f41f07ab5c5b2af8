/*
 * Static account and CAS-ticket helpers keyed by a Context or by domain, username and password. In
 * the shown code each query returns false or null, and each setter, invalidate, sign-out and
 * authentication-flow method has an empty body, so callers must handle null usernames, domains,
 * passwords and tickets.
 */
package it.pelsarex.sst.android.util;

import android.content.Context;
import android.content.Intent;

import it.pelsarex.sst.error.SSTCredentialsException;

public class AccountUtils{
	/**
	 * Intent extra key under which a logout reason can be passed.
	 */
	public static final String EXTRA_LOGOUT_REASON =
			"it.pelsarex.sst.android.extra.LOGOUT_REASON";

	private static final String TAG = LogUtils.makeLogTag(AccountUtils.class);

	public static boolean isAuthenticated(Context context) {
		return false;
	}

	public static boolean credentialsAreFilled(String domain, String username,
	                                           String password) {
		return false;
	}

	public static String getUsername(Context context) {
		return null;
	}

	public static void setUsername(Context context, String username) {

	}

	public static String getDomain(Context context) {
		return null;
	}

	public static void setDomain(Context context, String domain) {

	}

	public static String getCombinedDomainUsername(Context context) {
		return null;
	}

	public static String getTgt(Context context) {
		return null;
	}

	public static void setTgt(Context context, String tgt) {

	}

	public static void setPassword(Context context, String password) {

	}

	public static String getPassword(Context context) {
		return null;
	}

	public static void invalidateTgt(Context context) {

	}

	public static String getTicketGrantingTicket(Context context, String domain, String username,
			String password) {
		return null;
	}

	public static String getCASTicketGrantingTicket(Context context, String domain, String username,
			String password) {
		return null;
	}

	/**
	 * Declares SSTCredentialsException so callers must handle a credential failure, though this
	 * body only returns null.
	 */
	public static String getServiceTicket(String tgt, String urlString)
			throws SSTCredentialsException {
		return null;
	}

	public static String getCASServiceTicket(String tgt,
	                                            String urlString) throws SSTCredentialsException {
		return null;
	}

	public static void signOut(Context context) {
	}

	public static void startAuthenticationFlow(Context context, Intent finishIntent) {
	}
}
