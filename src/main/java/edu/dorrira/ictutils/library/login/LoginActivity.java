/*
 * Hosts the login screen. It reads the CAS and service URLs plus two broadcast action names from
 * its launching intent, shows LoginFragment and reports the outcome as a local broadcast. The
 * fragment gets the URLs through the Callbacks methods and calls onNewTgtObtained when a
 * ticket-granting ticket arrives, which broadcasts the success action. Back presses broadcast the
 * dismiss action, optionally after one warning press whose count survives recreation.
 */
package edu.dorrira.ictutils.library.login;

import static edu.dorrira.ictutils.library.logging.LogUtils.LOGD;
import static edu.dorrira.ictutils.library.logging.LogUtils.LOGE;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.Toast;

import edu.dorrira.ictutils.R;
import edu.dorrira.ictutils.library.logging.LogUtils;

@SuppressLint("Registered")
public class LoginActivity extends AppCompatActivity implements LoginFragment.Callbacks {

	private static final String TAG = LogUtils.makeLogTag(LoginActivity.class);

	public static final String EXTRA_SERVICE_URL = "EXTRA_SERVICE_URL";
	public static final String EXTRA_CAS_URL = "EXTRA_CAS_URL";
	public static final String EXTRA_LOGIN_SUCCESS = "EXTRA_LOGIN_SUCCESS";
	public static final String EXTRA_LOGIN_DISMISSED = "EXTRA_LOGIN_DISMISSED";
	public static final String EXTRA_REQUIRE_BACK_PRESS_BEFORE_DISMISS = "EXTRA_REQUIRE_BACK_PRESS_BEFORE_DISMISS";
	/**
	 * Bundle key for mBackButtonPresses, so a warning already shown is not shown again after the
	 * activity is recreated.
	 */
	private static final String STATE_BACK_PRESSES = "state_back_presses";

	public static final String EXTRA_TGT = "TGT";
	public static final String EXTRA_USER = "USER";

	private String mServiceUrl;
	private String mCasUrl;
	private String mLoginSuccessIntentString;
	private String mLoginDismissedIntentString;
    private int mBackButtonPresses = 0;
	/**
	 * Either 0 or 1: the number of back presses that only show a warning before the screen closes.
	 */
	private int mMaxBackPresses = 0;

	LoginFragment mLoginFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		LOGD(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.ictutils__activity_login);

		if (savedInstanceState != null) {
			mBackButtonPresses = savedInstanceState.getInt(STATE_BACK_PRESSES, 0);
		}

		// Each extra is optional here; a missing one leaves its field null for the checks below.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(EXTRA_CAS_URL))
			mCasUrl = getIntent().getExtras().getString(EXTRA_CAS_URL);
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(EXTRA_SERVICE_URL))
			mServiceUrl = getIntent().getExtras().getString(EXTRA_SERVICE_URL);
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(EXTRA_LOGIN_SUCCESS))
			mLoginSuccessIntentString = getIntent().getExtras().getString(EXTRA_LOGIN_SUCCESS);
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(EXTRA_LOGIN_DISMISSED))
			mLoginDismissedIntentString = getIntent().getExtras().getString(EXTRA_LOGIN_DISMISSED);
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(EXTRA_REQUIRE_BACK_PRESS_BEFORE_DISMISS)) {
			mMaxBackPresses = getIntent().getExtras().getBoolean(EXTRA_REQUIRE_BACK_PRESS_BEFORE_DISMISS, false) ? 1 : 0;
		}
	
		// Without both URLs or both action names, the activity finishes at once and broadcasts
		// nothing, so the caller receives neither success nor dismiss.
		if (TextUtils.isEmpty(mCasUrl)
				|| TextUtils.isEmpty(mServiceUrl)) {
			LOGE(TAG, "Please provide EXTRA_SERVICE_URL and EXTRA_CAS_URL");
			finish();
		} else if (TextUtils.isEmpty(mLoginSuccessIntentString) || TextUtils.isEmpty(mLoginDismissedIntentString)) {
			LOGE(TAG, "Please provide EXTRA_LOGIN_SUCCESS and EXTRA_LOGIN_DISMISSED");
			finish();
		} else {
			// Reuses the fragment that the manager restored after recreation, looked up by tag, so
			// a second copy is not added.
			mLoginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag("LoginFragment");
			if (mLoginFragment == null) {
				mLoginFragment = new LoginFragment();
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(R.id.ictutils__activity_login__content, mLoginFragment, "LoginFragment");
				ft.commit();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_BACK_PRESSES, mBackButtonPresses);
	}

    @Override
    public void onBackPressed() {
        // With the extra set to true, the maximum is 1: the first press shows a toast and is
        // counted, and the second finishes and broadcasts dismiss.
        if (mBackButtonPresses < mMaxBackPresses) {
			Toast.makeText(this, getString(R.string.ictutils_login_press_back_to_close), Toast.LENGTH_SHORT).show();
			mBackButtonPresses++;
        } else {
			finish();
			Intent intent = new Intent();
			intent.setAction(mLoginDismissedIntentString);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
    }

	@Override
	public void onNewTgtObtained(String tgt, CasUser user) {
		// The TGT and user go out as EXTRA_TGT and EXTRA_USER, which LoginAwareActivity requires
		// before it treats the broadcast as a success.
		finish();
		Intent intent = new Intent();
		intent.setAction(mLoginSuccessIntentString);
		intent.putExtra(EXTRA_TGT, tgt);
		intent.putExtra(EXTRA_USER, user);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public String getServiceUrl() {
		return mServiceUrl;
	}

	@Override
	public String getCasUrl() {
		return mCasUrl;
	}
}
