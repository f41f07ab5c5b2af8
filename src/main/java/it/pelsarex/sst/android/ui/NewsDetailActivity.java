/*
 * Shows one news entry as a web page with an attachment bar along its bottom edge. onCreate reads
 * the entry from the launching intent, loads an HTML template from the assets and replaces its
 * tokens with the entry's fields. It then hands the page to an HTML5WebView that fills the screen,
 * and lays the attachment bar over its bottom. Subclasses can change the extra key, template path
 * and extra token filling through three protected hooks. Scroll callbacks from the web view hide
 * or show the bar, and lifecycle callbacks pause, resume, stop and destroy the web view.
 */
package it.pelsarex.sst.android.ui;

import static it.pelsarex.sst.android.util.LogUtils.LOGE;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import it.pelsarex.sst.android.App;
import it.pelsarex.sst.android.R;
import it.pelsarex.sst.android.ui.widget.AttachmentManager;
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

/**
 * News detail activity
 */
public class NewsDetailActivity extends BaseActivity implements HTML5WebView.Callbacks {

    /**
     * Intent extra key under which the parcelable WebEntry arrives; getEntryExtra returns it
     * unless a subclass overrides that hook.
     */
    public static final String EXTRA_NEWS = "it.pelsarex.nymphaea.android.extra.NEWS";

    private static final String TAG = LogUtils.makeLogTag(NewsDetailActivity.class);

    /**
     * Set in onCreate; the web view and attachment manager below stay null when no entry was
     * passed.
     */
    private WebEntry mNews;
    private HTML5WebView mWebView;
    private AttachmentManager mAttachmentManager;

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The key comes from the overridable hook, so a subclass can read a different extra. With
        // no entry the activity finishes before any view is built.
        mNews = getIntent().getParcelableExtra(getEntryExtra());
        if (mNews == null) {
            finish();
            return;
        }

        mWebView = new HTML5WebView(this);
        mWebView.setId(R.id.webview);
        mWebView.setCallbacks(this);

        // read HTML
        InputStream is = null;
        // If the template cannot be opened or read, the error is logged and the web view is left
        // without content, but the layout below is still built.
        try {
            is = getAssets().open(getTemplatePath());
            String html = loadHtml(is);

            // The partner found by the entry's domain supplies the image asset that fills both the
            // empty-image and placeholder tokens.
            String placeHolder = ((App) getApplication()).getPartnersManager()
                    .findPartnerByTag(mNews.domain)
                    .imageAsset;

            // fillTemplate body
            html = StringFormatters.nullSafeReplace(html, "$$$TITLE@@",
                    UIUtils.toUpperCase(mNews.title));
            html = StringFormatters.nullSafeReplace(html, "$$$Domain@@",
                    UIUtils.getInstance().getLocalizedDomain(
                            ((App) getApplication()).getPartnersManager(),
                            mNews.domain
                    )
            );
            html = StringFormatters.nullSafeReplace(html, "$$$DateStart@@",
                    StringFormatters.dateToString(mNews.validFrom));
            // images
            html = StringFormatters.nullSafeReplace(html, "$$$ImageLink@@",
                    mNews.getImageUrl());
            html = StringFormatters.nullSafeReplace(html, "$$$ImageLinkEmpty@@",
                    placeHolder);
            html = StringFormatters.nullSafeReplace(html, "$$$ImageLinkPlaceholder@@",
                    placeHolder);

            // The shared tokens are all replaced before fillTemplate runs, so a subclass's hook
            // receives a page with only its own tokens left.
            html = StringFormatters.nullSafeReplace(html, "$$$Teaser@@", mNews.teaser);
            html = StringFormatters.nullSafeReplace(html, "$$$Body@@", mNews.body);
            html = fillTemplate(html, mNews);

            // With this base URL, relative paths in the template for scripts, styles or images
            // resolve against the app's assets folder.
            mWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", "");
        } catch (IOException e) {
            LOGE(TAG, "Couldn't open HTML file", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LOGE(TAG, "Couldn't close HTML file", e);
                }
            }
        }

        // content view
        RelativeLayout layout = new RelativeLayout(this);
        layout.setBackgroundColor(getResources().getColor(
                R.color.body_text_1_inverse));

        // web view
        layout.addView(mWebView.getLayout(),
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));

        // attachment bar
        LinearLayout attachmentBar = (LinearLayout)LayoutInflater.from(this)
                .inflate(R.layout.horizontal_bar_attachment, null);

        // The bar height follows the current orientation; onConfigurationChanged makes the same
        // choice when the orientation later changes.
        int height;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            height = getResources().getDimensionPixelSize(R.dimen.event_attachment_bar_height_portrait);
        else
            height = getResources().getDimensionPixelSize(R.dimen.event_attachment_bar_height_landscape);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                height
        );
        // The web view fills the parent and the bar is added after it, so the bar is drawn over
        // the bottom of the page.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        layout.addView(attachmentBar, layoutParams);

        setContentView(layout);

        // The manager keeps the entry and the inflated bar; the scroll and configuration callbacks
        // below reach the bar only through it.
        mAttachmentManager = new AttachmentManager(this, mNews, attachmentBar);
        mAttachmentManager.checkAttachment();
    }

    /**
     * The extra that carries the entry shown.
     */
    protected String getEntryExtra() {
        return EXTRA_NEWS;
    }

    /**
     * The page template, in the assets.
     */
    protected String getTemplatePath() {
        return "www/templateNews.html";
    }

    /**
     * Fills the template's fields that only a subclass's entries have.
     */
    protected String fillTemplate(String html, WebEntry entry) {
        // By default nothing is added and the page is returned unchanged.
        return html;
    }

    /**
     * Only the bar height changes here; the page and layout are kept as they are.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration){
        super.onConfigurationChanged(configuration);

        int height;
        if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            height = getResources().getDimensionPixelSize(R.dimen.event_attachment_bar_height_portrait);
            mAttachmentManager.setLayoutHeight(height);
        } else {
            height = getResources().getDimensionPixelSize(R.dimen.event_attachment_bar_height_landscape);
            mAttachmentManager.setLayoutHeight(height);
        }
    }

    /**
     * Reads the stream in 4096-byte chunks until read returns no bytes, then decodes the whole
     * buffer as UTF-8. For example, a 10000-byte asset is read as 4096, 4096 and 1808 bytes. The
     * stream is not closed here; onCreate closes it in its finally block.
     */
    public String loadHtml(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (true) {
            int count = inputStream.read(buf);
            if (count <= 0) {
                break;
            }
            outputStream.write(buf, 0, count);
        }
        return new String(outputStream.toByteArray(), "UTF8");
    }

    @Override
    protected void onStop() {
        super.onStop();
        mWebView.stopLoading();
    }

    @Override
    protected void onPause() {
        // Any custom view shown by the web view is closed before the browser is paused.
        if (mWebView.inCustomView()) {
            mWebView.hideCustomView();
        }
        // Pausing happens before super.onPause, and resuming before super.onResume.
        pauseBrowser();
        super.onPause();
    }

    @Override
    public void onResume() {
        resumeBrowser();
        super.onResume();
    }

    private void pauseBrowser() {
        callHiddenWebViewMethod("onPause");
        // WebView.pauseTimers affects every WebView in the process, not only this one;
        // resumeBrowser undoes it.
        mWebView.pauseTimers();
    }

    private void resumeBrowser() {
        callHiddenWebViewMethod("onResume");
        mWebView.resumeTimers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // the web view is not created when the activity finishes early in onCreate
        if (mWebView != null) {
            mWebView.getLayout().removeAllViews();
            mWebView.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        // Back while a custom view is showing only closes that view and consumes the key by
        // returning true; any other key, or Back without a custom view, gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.inCustomView()) {
            mWebView.hideCustomView();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    // reflection api to call hidden WebView methods
    private void callHiddenWebViewMethod(String name) {
        // The method is looked up by name with no parameters among WebView's public methods. Any
        // lookup or invocation failure is logged and otherwise ignored, so the caller goes on to
        // pause or resume the timers.
        if (mWebView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(mWebView);
            } catch (NoSuchMethodException e) {
                LOGE(TAG, "No such method: " + name, e);
            } catch (IllegalAccessException e) {
                LOGE(TAG, "Illegal Access: " + name, e);
            } catch (InvocationTargetException e) {
                LOGE(TAG, "Invocation Target Exception: " + name, e);
            }
        }
    }

    /**
     * Nothing needs to change in the activity when the web view enters or leaves its custom view.
     */
    @Override
    public void onCustomViewShown() {
    }

    @Override
    public void onCustomViewHidden() {
    }

    @Override
    public void onScrollDown() {
        // Scrolling down hides the bar, and onScrollTop shows it again; the visibility checks skip
        // calls that would change nothing.
        if(mAttachmentManager.isVisible())
            mAttachmentManager.hide();
    }

    @Override
    public void onScrollTop() {
        if(!mAttachmentManager.isVisible())
            mAttachmentManager.show();
    }

}
