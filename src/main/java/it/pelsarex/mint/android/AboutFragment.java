/*
 * Shows a locale-specific "about" page from the app's HTML assets in a WebView that is added by
 * code to the fragment's inflated layout. onCreateView inflates the layout and creates the
 * WebView, and onViewCreated later uses both, so the order of these callbacks matters.
 * onViewCreated sets the action bar title, attaches and configures the WebView, and picks the
 * asset file by locale. It then loads the page through loadHtml, which reads the whole stream into
 * a UTF-8 string.
 */
package it.pelsarex.mint.android;

import static it.pelsarex.sst.android.util.LogUtils.LOGE;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.pelsarex.sst.android.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class AboutFragment extends Fragment {
    private static final String TAG = LogUtils.makeLogTag(AboutFragment.class);

	ViewGroup rootView;
    WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; rootView is kept as a field so onViewCreated can add the WebView to
        // it.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_about, container, false);

        // Initialize WebView
        mWebView = new WebView(getActivity());

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Customize actionbar
        ActionBarActivity parentActivity = (ActionBarActivity) getActivity();
        ActionBar actionBar = parentActivity.getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        parentActivity.getSupportActionBar().setTitle(R.string.drawer_title_about);
                
        // WebView timers are shared by every WebView in the process, so this undoes any earlier
        // pauseTimers call made by another screen.
        mWebView.resumeTimers();
        rootView.addView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAppCacheEnabled(false);

        InputStream is = null;
        try {
        	Locale locale = getResources().getConfiguration().locale;
        	Locale deutschland = Locale.GERMANY;
        	Locale italia = Locale.ITALY;
        	
        	
        	// Locale.equals compares country as well as language, so only it_IT and de_DE match;
        	// for example de_AT or it_CH fall through to the English page.
        	if (locale.equals(italia)) {
        		is = getActivity().getAssets().open("www/about_it.html"); } 
        	else if (locale.equals(deutschland)) {
        		is = getActivity().getAssets().open("www/about_de.html"); } 
        	else {
        		is = getActivity().getAssets().open("www/about_en.html"); }
             
            // With the asset root as base URL, relative references inside the HTML resolve against
            // android_asset/, not against the www folder the page came from.
            mWebView.loadDataWithBaseURL("file:///android_asset/", loadHtml(is), "text/html", "UTF-8", null);
        } catch (IOException e) {
            // If the asset cannot be opened or read, the WebView stays attached but empty.
            LOGE(TAG, "Couldn't open HTML file", e);

        } finally {
            // is is still null when open() itself threw, so there is nothing to close.
            if (is != null) {
                try {

                    is.close();
                } catch (IOException e) { 
                    LOGE(TAG, "Couldn't close HTML file", e);
                }
            }
        }
    }
    
    /**
     * Copies the stream in 4096-byte chunks until read() returns -1, then decodes every byte as
     * UTF-8; the whole file is held in memory, and the caller owns and closes the stream.
     */
    public String loadHtml(InputStream inputStream) throws IOException {
    
    	ByteArrayOutputStream outputStream=new ByteArrayOutputStream();
        byte[] buffer=new byte[4096];
        int read;
        
        while ((read=inputStream.read(buffer))>0) {
          outputStream.write(buffer, 0, read);
        }
    
      return(new String(outputStream.toByteArray(), "UTF8"));
    }
}
