/*
 * Shows a bar under a WebEntry that reports whether its PDF attachment exists. The constructor
 * finds four status panels inside the given layout, wires clicks and creates the HTTP client and
 * an AttachmentChecker task. checkAttachment runs that task: it sends a HEAD request to the
 * InfoLinkCreator link off the UI thread, maps the reply to an AttachmentStatus, and onPostExecute
 * makes the matching panel visible. Clicking the has-attachment panel starts an OpenPdfTask with
 * the checker as its listener, whose onLoadFinished opens the returned file. Clicking the error
 * panel resets the panels and runs a new checker.
 */
package it.pelsarex.sst.android.ui.widget;

import static it.pelsarex.sst.android.util.LogUtils.LOGD;
import static it.pelsarex.sst.android.util.LogUtils.makeLogTag;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import it.pelsarex.sst.android.R;
import it.pelsarex.sst.android.util.ITaskLoaderListener;
import it.pelsarex.sst.android.util.InfoLinkCreator;
import it.pelsarex.sst.android.util.OpenPdfTask;
import it.pelsarex.sst.error.SSTCredentialsException;
import it.pelsarex.sst.error.SSTException;
import it.pelsarex.sst.model.WebEntry;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AttachmentManager implements View.OnClickListener {
	private static final String TAG = makeLogTag(AttachmentManager.class);

	/**
	 * Milliseconds the no-attachment panel stays up before the whole bar is hidden.
	 */
	private static int ATTACHMENT_BAR_AUTOHIDE_DELAY = 2000;

	private LinearLayout mLayout;
	private FragmentActivity mActivity;
	private WebEntry mWebEntry;

	// Containing Layouts
	private LinearLayout layoutCheckingAttachment;
	private LinearLayout layoutHasAttachment;
	private LinearLayout layoutNoAttachment;
	private LinearLayout layoutErrorInAttachmentCheck;
	private HttpClient client;
	/**
	 * Counts 401 replies so doInBackground retries only once; a 200 reply resets it to 0.
	 */
	private int mNumAuthExceptions;
	private AttachmentChecker mAttachmentChecker;
	/**
	 * Set when a NO_ATTACHMENT result arrives; show() checks it so the bar stays hidden after the
	 * auto-hide, and the shown code never clears it.
	 */
	private boolean isGone;


	/**
	 * Replaces mLayout's params with RelativeLayout ones, so mLayout must sit in a RelativeLayout;
	 * the bar spans full width and is pinned bottom-left.
	 */
	public void setLayoutHeight(int height) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, height);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		mLayout.setLayoutParams(params);
	}

	public AttachmentManager(FragmentActivity activity, WebEntry mWebEntry, LinearLayout mLayout) {
		this.mLayout = mLayout;
		mActivity = activity;
		this.mWebEntry = mWebEntry;

		// Get Layouts
		this.layoutCheckingAttachment = (LinearLayout) mLayout
				.findViewById(R.id.checking_attachment);
		this.layoutHasAttachment = (LinearLayout) mLayout
				.findViewById(R.id.has_attachment);
		layoutHasAttachment.setOnClickListener(this);
		this.layoutNoAttachment = (LinearLayout) mLayout
				.findViewById(R.id.no_attachment);
		// Registered, but onClick has no branch for this panel, so its clicks do nothing.
		layoutNoAttachment.setOnClickListener(this);
		this.layoutErrorInAttachmentCheck = (LinearLayout) mLayout
				.findViewById(R.id.attachment_check_error);
		layoutErrorInAttachmentCheck.setOnClickListener(this);

		// Shared with the checker's background thread, which executes every HEAD request on it.
		client = new DefaultHttpClient();
		mNumAuthExceptions = 0;
		mAttachmentChecker = new AttachmentChecker();
	}

	/**
	 * Runs the checker built in the constructor; onClick's retry builds a fresh one because an
	 * AsyncTask instance executes only once.
	 */
	public void checkAttachment() {
		if (mAttachmentChecker == null) {
			mAttachmentChecker = new AttachmentChecker();
		}
		mAttachmentChecker.execute();
	}

	@Override
	public void onClick(View v) {
		if (v.equals(layoutHasAttachment)) {
			// The checker is passed as the ITaskLoaderListener, so the downloaded result comes
			// back to its onLoadFinished.
			new OpenPdfTask(mActivity,
					mAttachmentChecker,
					mWebEntry,
					false,
					false);
		}
		else if (v.equals(layoutErrorInAttachmentCheck)) {
			// Brings back the checking panel so the user sees the retry in progress.
			resetAttachmentLayout();
			mAttachmentChecker = new AttachmentChecker();
			mAttachmentChecker.execute();
		}
	}

	private void resetAttachmentLayout() {
		layoutHasAttachment.setVisibility(View.GONE);
		layoutNoAttachment.setVisibility(View.GONE);
		layoutErrorInAttachmentCheck.setVisibility(View.GONE);
		layoutCheckingAttachment.setVisibility(View.VISIBLE);
	}

	/**
	 * Called on the UI thread from onPostExecute; hides the checking panel and shows exactly one
	 * status panel.
	 */
	private void setupAttachmentLayout(AttachmentStatus status) {
		layoutCheckingAttachment.setVisibility(View.GONE);

		switch (status) {
			case HAS_ATTACHMENT:
				layoutHasAttachment.setVisibility(View.VISIBLE);

				break;
			case NO_ATTACHMENT:
				layoutNoAttachment.setVisibility(View.VISIBLE);
				isGone = true;
				// Sleeps on a separate thread so the UI thread is not blocked, then posts hide()
				// back to the UI thread because views may only be changed there.
				new Thread(
						new Runnable() { public void run() {
							try { Thread.sleep(ATTACHMENT_BAR_AUTOHIDE_DELAY); } catch (InterruptedException e) {e.printStackTrace();}
							mActivity.runOnUiThread(new Runnable() { public void run() { hide(); }
							});
				} }).start();
				break;
			case ERROR:
				layoutErrorInAttachmentCheck.setVisibility(View.VISIBLE);
				break;
		}
	}

	public void hide() {
		// Skips the animation when the bar is already GONE, so calling hide twice is harmless.
		if (isVisible()) {
			Animation a = AnimationUtils.loadAnimation(mActivity.getApplicationContext(), R.animator.out_animation);
			mLayout.startAnimation(a);
			mLayout.setVisibility(View.GONE);
		}
	}

	public void show() {
		if (!isGone) {
			Animation a = AnimationUtils.loadAnimation(mActivity.getApplicationContext(), R.animator.in_animation);
			mLayout.startAnimation(a);
			mLayout.setVisibility(View.VISIBLE);
		}
	}

	public boolean isVisible() {
		return mLayout.getVisibility() != View.GONE;
	}

	public enum AttachmentStatus {
		HAS_ATTACHMENT,
		NO_ATTACHMENT,
		ERROR
	}

	private class AttachmentChecker extends AsyncTask<Void, Void, AttachmentStatus> implements ITaskLoaderListener {
		@Override
		protected AttachmentStatus doInBackground(Void... args) {
			// Stays ERROR whenever any exception escapes the switch below.
			AttachmentStatus status = AttachmentStatus.ERROR;
			try {
				// HEAD fetches only headers, enough to read Content-Type without downloading the
				// PDF.
				HttpUriRequest httpHead = new HttpHead(new InfoLinkCreator(mActivity, mWebEntry).getLink(false));
				client.getConnectionManager().closeExpiredConnections();
				HttpResponse httpResponse = client.execute(httpHead);
				final int statusCode = httpResponse.getStatusLine().getStatusCode();
				switch (statusCode) {
					case HttpStatus.SC_NOT_FOUND:
						// Consuming the entity releases the connection back to the client before
						// throwing.
						EntityUtils.consume(httpResponse.getEntity());
						throw new SSTException(httpResponse.getStatusLine().toString());
					case HttpStatus.SC_UNAUTHORIZED:
						// A HEAD reply has no entity; EntityUtils.consume accepts that.
						EntityUtils.consume(httpResponse.getEntity());
						LOGD(TAG, "HTTP Code: 401");
						throw new SSTCredentialsException(httpResponse.getStatusLine().toString());
					case HttpStatus.SC_OK:
						// Reads the first Content-Type header: "application/pdf" gives
						// HAS_ATTACHMENT, any other value gives NO_ATTACHMENT.
						final String contentType = httpResponse.getHeaders("Content-Type")[0].getValue();
						status = (contentType.equals("application/pdf")) ?
								AttachmentStatus.HAS_ATTACHMENT :
								AttachmentStatus.NO_ATTACHMENT;
						// reset client and authExceptions
						client = null;
						mNumAuthExceptions = 0;
						break;
					case HttpStatus.SC_INTERNAL_SERVER_ERROR:
						EntityUtils.consume(httpResponse.getEntity());
						LOGD(TAG, "HTTP Code: 500");
						throw new SSTException("SST is down. Try again later.");
					default:
						LOGD(TAG, "Default case for status code reached: " + httpResponse.getStatusLine().toString());
						EntityUtils.consume(httpResponse.getEntity());
						throw new SSTException("Error connecting to SST: " + statusCode + ". Try again later.");
				}
			} catch (SSTCredentialsException sae) {
				// First 401: counter goes 0 to 1 and the request is repeated recursively; if that
				// repeat also gets 401, the counter is 1, so the stack trace is printed and ERROR
				// is returned.
				if (mNumAuthExceptions == 0) {
					mNumAuthExceptions++;
					status = doInBackground();
				} else {
					sae.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return status;
		}

		@Override
		protected void onPostExecute(AttachmentStatus attachmentStatus) {
			super.onPostExecute(attachmentStatus);
			setupAttachmentLayout(attachmentStatus);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Drops the client reference when the task is cancelled.
			if (client != null) {
				client = null;
			}
		}

		@Override
		public void onLoadFinished(Object obj) {
			// A String result is taken as a local file path; anything else, including null, shows
			// the error toast.
			if (obj != null && obj instanceof String) {
				File file = new File((String) obj);
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				Uri uri = Uri.fromFile(file);
				// Setting the MIME type lets a PDF viewer handle the file; with no such app
				// installed, startActivity throws ActivityNotFoundException and the same toast is
				// shown.
				intent.setDataAndType(uri, "application/pdf");
				try {
					mActivity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(mActivity, R.string.dialog_open_pdf_error, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(mActivity, R.string.dialog_open_pdf_error, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onCancelLoad() {
			LOGD(TAG, "task canceled");
		}
	}
}
