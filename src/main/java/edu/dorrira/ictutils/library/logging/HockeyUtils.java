/*
 * Entry points for update and crash checks; they accept an activity and an ID but do nothing.
 */
package edu.dorrira.ictutils.library.logging;

import android.app.Activity;

public class HockeyUtils {
    public static void checkForUpdates(Activity loginActivity, String hockeyID) {
        // do nothing
    }

    public static void checkForCrashes(Activity loginActivity, String hockeyID) {
        // do nothing
    }
}
