/*
 * Base for screens that need a CAS login. Subclasses supply the URLs and two action names, call
 * startLoginProcess to open LoginActivity, and receive the result through onLoginSuccess or
 * onLoginDismiss. A local broadcast receiver registered from onCreate to onDestroy routes
 * LoginActivity's reply to those callbacks.
 */
package edu.dorrira.ictutils.library.login;

import static edu.dorrira.ictutils.library.logging.LogUtils.LOGD;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import edu.dorrira.ictutils.library.logging.LogUtils;

public abstract class LoginAwareActivity extends AppCompatActivity {

    public static final String TAG = LogUtils.makeLogTag(LoginAwareActivity.class);

    /* Activities that extend LoginAwareActivity must be aware of Login status */
    private BroadcastReceiver mLoggedInAndOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LOGD(TAG, "onReceive(" + intent.getAction() + ")");
            // Success needs the matching action, a non-empty TGT extra and a user extra; a success
            // action lacking them falls through to the dismiss check and is ignored unless both
            // actions share a name.
            if (intent.getAction().equals(getLoginSuccessIntentString())
                    && intent.hasExtra(LoginActivity.EXTRA_TGT)
                    && !TextUtils.isEmpty(intent.getExtras().getString(LoginActivity.EXTRA_TGT))
                    && intent.hasExtra(LoginActivity.EXTRA_USER)) {
                onLoginSuccess(intent.getExtras().getString(LoginActivity.EXTRA_TGT), (CasUser) intent.getExtras().getParcelable(LoginActivity.EXTRA_USER));
            } else if (intent.getAction().equals(getLoginDismissIntentString())) {
                onLoginDismiss();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOGD(TAG, "onCreate(" + (savedInstanceState != null) + ")");

        super.onCreate(savedInstanceState);

        /* Receiver for BroadCasts containing information about login state */
        IntentFilter intentFilter = new IntentFilter();
        // These getters run inside super.onCreate, so they must not depend on fields that the
        // subclass sets later in its own onCreate.
        intentFilter.addAction(getLoginSuccessIntentString());
        intentFilter.addAction(getLoginDismissIntentString());
        LocalBroadcastManager.getInstance(this).registerReceiver(mLoggedInAndOutReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; replies that arrive while the activity is
        // stopped but not destroyed are still delivered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLoggedInAndOutReceiver);
    }

    /**
     * @param requireBackPressBeforeDismiss whether an extra back press is needed before the login is dismissed
     */
    protected final void startLoginProcess(boolean requireBackPressBeforeDismiss) {
        // Passes every extra that LoginActivity checks in its onCreate; the boolean becomes its
        // single warning press before dismiss.
        Intent intent = new Intent(LoginAwareActivity.this, LoginActivity.class);
        intent.putExtra(LoginActivity.EXTRA_SERVICE_URL, getServiceUrl());
        intent.putExtra(LoginActivity.EXTRA_CAS_URL, getCasUrl());
        intent.putExtra(LoginActivity.EXTRA_LOGIN_SUCCESS, getLoginSuccessIntentString());
        intent.putExtra(LoginActivity.EXTRA_LOGIN_DISMISSED, getLoginDismissIntentString());
        intent.putExtra(LoginActivity.EXTRA_REQUIRE_BACK_PRESS_BEFORE_DISMISS, requireBackPressBeforeDismiss);
        startActivity(intent);
    }

    protected final void startLoginProcess() {
        // By default, back dismisses the login on the first press.
        startLoginProcess(false);
    }

    protected abstract String getCasUrl();

    protected abstract String getServiceUrl();

    protected abstract void onLoginSuccess(String tgt, CasUser user);

    protected abstract void onLoginDismiss();

    protected abstract String getLoginSuccessIntentString();

    protected abstract String getLoginDismissIntentString();
}
