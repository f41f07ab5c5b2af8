/*
 * Reports whether the device has an active network by asking the system connectivity service, and
 * logs a verbose message when there is none.
 */
package edu.dorrira.ictutils.library.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import edu.dorrira.ictutils.library.logging.LogUtils;

public class NetUtils {

	private static final String TAG = LogUtils.makeLogTag(NetUtils.class);

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = cm.getActiveNetworkInfo();

		// Any non-null NetworkInfo returns true; only a null result counts as no connection.
		if (ni == null) {
			// There are no active networks.
			LogUtils.LOGV(TAG, "No connection available");
			return false;
		} else
			return true;
	}
}
