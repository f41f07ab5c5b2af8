/*
 * Wraps itself and a hidden full-screen container in one FrameLayout, which the host adds to its
 * screen in place of the view itself. When page content asks to go full screen, the chrome client
 * moves that view into the container and hides the web view. hideCustomView reverses this, whether
 * the page or the host asks. Host callbacks default to no-ops and also hear the scroll direction.
 */
package it.pelsarex.sst.android.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * A WebView that can show HTML5 content full screen (such as video) in a layout of its own, and
 * tells its host when it scrolls down or back to the top.
 */
public class HTML5WebView extends WebView {

    public interface Callbacks {
        void onCustomViewShown();

        void onCustomViewHidden();

        void onScrollDown();

        void onScrollTop();
    }

    private static final Callbacks sDummyCallbacks = new Callbacks() {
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
    };

    /**
     * Never null, because setCallbacks maps null to the no-op instance.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
    private final FrameLayout mLayout;
    private final FrameLayout mCustomViewContainer;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    public HTML5WebView(Context context) {
        super(context);
        mLayout = new FrameLayout(context);
        mCustomViewContainer = new FrameLayout(context);
        mCustomViewContainer.setVisibility(View.GONE);
        // Both children fill the layout, and the container, added second, draws above the web
        // view.
        mLayout.addView(this, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mLayout.addView(mCustomViewContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one custom view is shown at a time: a second request is refused at once by
                // telling its callback it is hidden.
                if (mCustomView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                mCustomView = view;
                mCustomViewCallback = callback;
                mCustomViewContainer.addView(view);
                mCustomViewContainer.setVisibility(View.VISIBLE);
                HTML5WebView.this.setVisibility(View.GONE);
                mCallbacks.onCustomViewShown();
            }

            @Override
            public void onHideCustomView() {
                hideCustomView();
            }
        });
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks != null ? callbacks : sDummyCallbacks;
    }

    /**
     * The layout that holds this view and its full-screen container; add it to the screen.
     */
    public ViewGroup getLayout() {
        return mLayout;
    }

    public boolean inCustomView() {
        return mCustomView != null;
    }

    public void hideCustomView() {
        // Does nothing unless a custom view is shown. The field is cleared before the callbacks
        // run, so inCustomView already reads false inside them.
        if (mCustomView != null) {
            mCustomViewContainer.removeView(mCustomView);
            mCustomViewContainer.setVisibility(View.GONE);
            mCustomView = null;
            mCustomViewCallback.onCustomViewHidden();
            setVisibility(View.VISIBLE);
            mCallbacks.onCustomViewHidden();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // t is the new vertical offset. t of 0 reports the top, a move from 100 to 150 reports
        // down, and a move from 150 to 100 reports nothing.
        if (t <= 0) {
            mCallbacks.onScrollTop();
        } else if (t > oldt) {
            mCallbacks.onScrollDown();
        }
    }
}
