/*
 * Shows one press item in a web view: the item comes in as a parcelable extra, an HTML template
 * from the assets is filled in from the item's fields, and the page is loaded against the assets
 * root. The lifecycle methods pause and resume the web view and its timers, close any custom view
 * on pause or back, and release the web view on destroy. When the extra is absent the activity
 * finishes at once and no web view is built.
 */
package it.pelsarex.sst.android.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;

import it.pelsarex.sst.android.App;
import it.pelsarex.sst.android.R;
import it.pelsarex.sst.android.ui.widget.HTML5WebView;
import it.pelsarex.sst.android.util.LogUtils;
import it.pelsarex.sst.android.util.StringFormatters;
import it.pelsarex.sst.android.util.UIUtils;
import it.pelsarex.sst.model.WebEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PressItemDetailActivity extends BaseActivity implements HTML5WebView.Callbacks {
    /**
     * Key for the WebEntry parcelable that onCreate reads back with getParcelableExtra.
     */
    public static final String EXTRA_PRESS_ITEM =
            "it.pelsarex.nymphaea.android.extra.PRESS_ITEM";

    private static final String TAG = LogUtils.makeLogTag(NewsDetailActivity.class);

    private WebEntry mPressItem;

    private HTML5WebView mWebView;

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(final Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	mPressItem = getIntent().getParcelableExtra(EXTRA_PRESS_ITEM);

    	// With no item there is nothing to render, so the activity finishes and mWebView stays
    	// null.
    	if (mPressItem == null) {
    		finish();
    	} else {
    		mWebView = new HTML5WebView(this);
    		mWebView.setId(R.id.webview);
    		mWebView.setCallbacks(this);

            InputStream detailHtmlInput = null;
            try {
            	detailHtmlInput = getAssets().open("www/templatePress.html");
            	String detailHtml = loadHtml(detailHtmlInput);

            	// The imageAsset of the partner whose tag matches the item's domain fills both the
            	// empty-image and placeholder slots below.
            	String imageLink = ((App) getApplication()).getPartnersManager().findPartnerByTag(mPressItem.domain).imageAsset;

            	// Title, domain and image URL are HTML-encoded before insertion, while the teaser
            	// and body are inserted as they are, so any markup in them is rendered.
            	detailHtml = StringFormatters.nullSafeReplace(detailHtml, "$$$TITLE@@", htmlEncode(UIUtils.toUpperCase(mPressItem.title)));

            	detailHtml = StringFormatters.nullSafeReplace(detailHtml, "$$$Domain@@", htmlEncode(UIUtils.getInstance().getLocalizedDomain(((App) getApplication()).getPartnersManager(), mPressItem.domain)));

            	detailHtml = StringFormatters.nullSafeReplace(detailHtml, "$$$DateStart@@", StringFormatters.dateToString(mPressItem.validFrom));

            	detailHtml = StringFormatters.nullSafeReplace(detailHtml, "$$$ImageLink@@", htmlEncode(mPressItem.getImageUrl()));
            	detailHtml = StringFormatters.nullSafeReplace(detailHtml, "$$$ImageLinkEmpty@@", imageLink);
            	detailHtml = StringFormatters.nullSafeReplace(detailHtml, "$$$ImageLinkPlaceholder@@", imageLink);

            	detailHtml = StringFormatters.nullSafeReplace(detailHtml, "$$$Teaser@@", mPressItem.teaser);
                detailHtml = StringFormatters.nullSafeReplace(detailHtml, "$$$Body@@", mPressItem.body);

                mWebView.loadDataWithBaseURL("file:///android_asset/", detailHtml, "text/html", "UTF-8", "");
            } catch (IOException e) {
                // On a read failure the error is only logged and the layout is still set as
                // content, with nothing loaded.
                LogUtils.LOGE(TAG, "Couldn't open HTML file", e);
            } finally {
                if (detailHtmlInput != null) {
                    try {
                        detailHtmlInput.close();
                    } catch (IOException e) {
                        LogUtils.LOGE(TAG, "Couldn't close HTML file", e);
                    }
                }
            }

    		setContentView(mWebView.getLayout());
    	}
    }

    private static String htmlEncode(final String text) {
        // A null text is returned as null instead of being passed to TextUtils.htmlEncode.
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Reads 4096-byte chunks until read returns zero or -1, then decodes all the bytes at once as
     * UTF-8, so a multibyte character split across two chunks still decodes correctly; the caller
     * closes the stream.
     */
    public String loadHtml(final InputStream input) throws IOException {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        int i = input.read(buffer);
        while (i > 0) {
            output.write(buffer, 0, i);
            i = input.read(buffer);
        }
        return new String(output.toByteArray(), "UTF8");
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	mWebView.stopLoading();
    }
    
    @SuppressWarnings("deprecation")
	@Override
    protected void onPause() {
    	// A custom view that is still showing is closed before the browser is paused.
    	if (mWebView.inCustomView()) {
    		mWebView.hideCustomView();
    	}
    	
    	// The browser is paused before super.onPause, and onResume likewise resumes it before
    	// super.onResume.
    	pauseBrowser();
    	
    	super.onPause();
    }
    
    @Override
    public void onResume() {
    	resumeBrowser();
    	
    	super.onResume();
    }
    
    /**
     * Pause the browser and its timers.
     */
    private void pauseBrowser() {
		// pauseTimers acts on every web view in the process, not only this one.
		callHiddenWebViewMethod("onPause");
		mWebView.pauseTimers();
    }
    
    /**
     * Resume the browser and its timers.
     */
    private void resumeBrowser() {
		callHiddenWebViewMethod("onResume");
		mWebView.resumeTimers();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// The web view is never created when the activity finishes early for a missing item
    	if (mWebView != null) {
    		// The layout's children are removed first, so the web view is detached before it is
    		// destroyed.
    		mWebView.getLayout().removeAllViews();
    		mWebView.destroy();
    	}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        
        // Back first closes a custom view and consumes the key; only when none is shown does
        // default handling run, so a second press leaves.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.inCustomView()) {
        	mWebView.hideCustomView();
        } else {
        	ret = super.onKeyDown(keyCode, event);
        }
        
        return ret;
    }
    
    /**
     * Invoke an Android WebView method using reflection.
     */
    private void callHiddenWebViewMethod(final String methodName) {    	
        // The null check covers an onCreate that finished early without creating the web view.
        if (mWebView != null) {
            try {
            	// getMethod finds only public methods taking no parameters; each failure is logged
            	// and swallowed, leaving the call a no-op.
            	Method method = WebView.class.getMethod(methodName);
            	method.invoke(mWebView); 
            } catch (NoSuchMethodException e) {
            	LogUtils.LOGE(TAG, "No such method: " + methodName, e);
            } catch (IllegalAccessException e) {
            	LogUtils.LOGE(TAG, "Illegal Access: " + methodName, e);
            } catch (InvocationTargetException e) {
            	LogUtils.LOGE(TAG, "Invocation Target Exception: " + methodName, e);
            }
        }
    }
    
	/**
	 * The interface requires these callbacks, but this screen takes no action on them.
	 */
	@Override
	public void onCustomViewShown() {
	}
	
	@Override
	public void onCustomViewHidden() {
	}
	
	@Override
	public void onScrollDown() {
	}
	
	@Override
	public void onScrollTop() {
	}
}
