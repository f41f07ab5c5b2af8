/*
 * Checks that NetUtils.isNetworkConnected returns true with Robolectric's default active network
 * and false once the ConnectivityManager shadow has no active network info.
 */
package edu.dorrira.ictutils.library.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 15: NetUtils.isNetworkConnected follows the active network. */
@RunWith(RobolectricTestRunner.class)
public class NetUtilsTest {

    @Test
    public void connectedOnlyWhileANetworkIsActive() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(NetUtils.isNetworkConnected(app));
        // Clearing the active network info through the shadow is the only change made between the
        // two calls.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertFalse(NetUtils.isNetworkConnected(app));
    }
}
