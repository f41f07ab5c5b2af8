package edu.dorrira.ictutils.library.login;

import android.app.Activity;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import edu.dorrira.ictutils.R;
import edu.dorrira.ictutils.exception.NetworkRequestException;
import edu.dorrira.ictutils.library.logging.LogUtils;
import edu.dorrira.ictutils.library.text.UIUtils;

/**
 * Shows the CAS login page in a WebView and, once the page URL carries a service ticket and the
 * cookies carry a TGT, validates the ticket and passes the TGT and user to the host activity.
 */
public class LoginFragment extends Fragment implements View.OnClickListener {

	private Button mBtnTryAgain;
	private TextView mTxtErrorMsg;
	private View mPanelError;

	private WebView mWebView;

	private String responseUrl = "";
	private Exception mLastException;

	/**
	 * Callback for logging in against casUrl/CasApp
	 */
	protected Callbacks mCallbacks = sDummyCallbacks;
	
	private static final String TAG = LogUtils.makeLogTag(LoginFragment.class);

	/**
	 * Placeholder used while detached so callbacks never hit a null reference; its URL getters
	 * return null.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {

		public void onNewTgtObtained(String tgt, CasUser user) {

		}

		@Override
		public String getServiceUrl() {
			return null;
		}

		@Override
		public String getCasUrl() {
			return null;
		}


	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host activity must implement Callbacks; any other host fails here with a
		// ClassCastException.
		if (!(activity instanceof Callbacks)) {
			throw new ClassCastException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ictutils__fragment_login, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mWebView = (WebView) view.findViewById(R.id.webview_activitylogin);
		mPanelError = view.findViewById(R.id.p_activitylogin_error);
		mTxtErrorMsg = (TextView) view
				.findViewById(R.id.txt_loginactivity_errormsg);

		mBtnTryAgain = (Button) view
				.findViewById(R.id.btn_loginactivity_tryagain);
		mBtnTryAgain.setOnClickListener(this);

		// setting CookieManager
		CookieSyncManager.createInstance(getActivity());
		CookieManager cookieManager = CookieManager.getInstance();

		// Clears every stored cookie first, so a TGT read later can only come from this login.
		cookieManager.removeAllCookie();

		LoginWebView client = new LoginWebView();
		mWebView.setWebViewClient(client);
		mWebView.getSettings().setSaveFormData(false);
		// The CAS URL must not end in a slash, because "/login" and later "/" are appended to it.
		mWebView.loadUrl(getLoginUrl(mCallbacks.getCasUrl(), mCallbacks.getServiceUrl()));
		setCurrentStatus(Status.LOADING);
	}

	private void showLoginError(Exception exception) {

		// Remember the exception and rethrow it, so that the error panel
		// is shown and the stack trace is printed.

		try {
			// Storing the exception in mLastException keeps onPageFinished from treating the
			// failed page as a login result until the next resource load clears it.
			throw (mLastException = exception);

		} catch (Exception e) {
			setCurrentStatus(Status.SHOWING_ERROR);
			mTxtErrorMsg.setText(getString(R.string.ictutils_login_error));
			e.printStackTrace();
		}

	}
	
	
	/**
	 * Save the state of the WebView.
	 * 
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mWebView.saveState(outState);
	}

	/**
	 * LOADING hides both the WebView and the error panel; only one of them is ever shown at a
	 * time.
	 */
	private void setCurrentStatus(Status newStatus) {
		switch (newStatus) {

		case LOADING:
			mWebView.setVisibility(View.GONE);
			mPanelError.setVisibility(View.GONE);
			break;
		case SHOWING_ERROR:
			mWebView.setVisibility(View.GONE);
			mPanelError.setVisibility(View.VISIBLE);
			break;
		case SHOWING_WEB_VIEW:
			mWebView.setVisibility(View.VISIBLE);
			mPanelError.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mBtnTryAgain) {
			setCurrentStatus(Status.LOADING);
			mWebView.loadUrl(getLoginUrl(mCallbacks.getCasUrl(), mCallbacks.getServiceUrl()));
		}

	}

	private String getLoginUrl(String casUrl, String serviceUrl) {
		
		return String
				.format("%s/login?service=%s", casUrl, Uri.encode(serviceUrl));
	}

	private class LoginWebView extends WebViewClient {
		@Override
		public void onLoadResource(WebView webview, String url) {

			// A new resource load starts a fresh attempt, so an earlier error no longer blocks
			// onPageFinished.
			mLastException = null;

			super.onLoadResource(webview, url);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Never continue over an invalid certificate; show the error panel instead.
			handler.cancel();
			showLoginError(new NetworkRequestException(
					getString(R.string.ictutils_login_press_back_to_close)));
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			LogUtils.LOGD(TAG, "login page is not accessible");
			showLoginError(new NetworkRequestException(
					getString(R.string.ictutils_login_press_back_to_close))); 
					

		}

		/*
		 * On KitKat the URL is only remembered and loaded by the WebView;
		 * otherwise, loading is intercepted once the URL carries a service ticket.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// On KitKat the URL is only remembered and the WebView loads it; ticket detection is
			// left to onPageFinished.
			if (UIUtils.hasKitKat()) {
				responseUrl = url;

				return false;
			}

			String serviceTicket = CasClient.getServiceTicketFromUrl(url);

			if (TextUtils.isEmpty(serviceTicket)) {
				return super.shouldOverrideUrlLoading(view, url);
			}

			// Stops the WebView from following a URL that already carries a service ticket, and
			// takes the ticket from it here instead.
			onPageFinished(view, url);
			return true;
		}

		@Override
		public void onPageFinished(WebView webview, String url) {

			// Pages that failed with an SSL or load error are skipped, so no ticket is taken from
			// them.
			if (mLastException == null) {

				super.onPageFinished(webview, url);
				setCurrentStatus(Status.SHOWING_WEB_VIEW);

				responseUrl = url;

				// The TGT is read from the cookies stored for the CAS root, which is the CAS URL
				// plus "/".
				String cookies = CookieManager.getInstance().getCookie(
						mCallbacks.getCasUrl()+"/");
				
				LogUtils.LOGD(TAG, "All the cookies in a string:" + cookies);
				String st = CasClient.getServiceTicketFromUrl(responseUrl);
				String tgt =  CasClient.getTgtFromCookies(cookies);

				// Both ticket and TGT are required, and the fragment must still be attached before
				// getString and Toast can be used.
				if (!TextUtils.isEmpty(st) && !TextUtils.isEmpty(tgt) && getActivity() != null) {
					if (UIUtils.hasKitKat())
						setCurrentStatus(Status.LOADING);

					// The ticket is validated in the background; UserInfoLoader passes the result
					// on when it ends, so a slow CAS server does not freeze the UI.
					new UserInfoLoader(tgt).execute(st);

				}
			}

		}

	}
	
	private class UserInfoLoader extends AsyncTask<String, Void, CasUser> {
		private final String mTgt;
		private Exception mError;

		UserInfoLoader(String tgt) {
			mTgt = tgt;
		}

		@Override
		protected CasUser doInBackground(String... params) {
			try {
				// An absent or empty ticket fails the task, as a failed validation does.
				if (params.length < 1 || TextUtils.isEmpty(params[0])) {

					throw new RuntimeException("ST not provided");
				}

				String st = params[0];

				CasUser user = CasClient.getInstance().validate(
						mCallbacks.getCasUrl(), mCallbacks.getServiceUrl(), st);

				return user;
			} catch (Exception e) {
				mError = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(CasUser casUser) {
			// The fragment must still be attached before getString and Toast can be used.
			if (getActivity() == null) {
				return;
			}
			if (mError == null) {
				mCallbacks.onNewTgtObtained(mTgt, casUser);
			} else {
				LogUtils.LOGD(TAG, "Error loading user info");
				mError.printStackTrace();
				// On failure the cookies are cleared and the page is reloaded, so the user has
				// to log in again.
				CookieManager.getInstance().removeAllCookie();
				mWebView.reload();
				Toast.makeText(getActivity(), getString(R.string.ictutils_login_error), Toast.LENGTH_SHORT).show();
			}
		}
	}

	enum Status {
		LOADING, SHOWING_WEB_VIEW, SHOWING_ERROR
	}

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement.
	 */
	public interface Callbacks {

		String getServiceUrl();
		
		String getCasUrl();
		
		/**
		 * Callback for new Cas credentials
		 */
		void onNewTgtObtained(String tgt, CasUser user);
	}
}
