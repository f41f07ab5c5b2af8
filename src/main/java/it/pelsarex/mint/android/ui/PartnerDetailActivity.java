/*
 * Shows a detail page for one partner, whose tag arrives as an intent extra, and closes at once if
 * the App's partners manager finds no partner for it. For a known partner it loads an HTML
 * template from the assets, fills its placeholders with string resources chosen by the partner's
 * name, and shows the result in a WebView. onResume wakes the WebView through a reflective
 * onResume call and resumes its timers. onStop stops any page still loading.
 */
package it.pelsarex.mint.android.ui;

import static it.pelsarex.sst.android.util.LogUtils.LOGE;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import it.pelsarex.mint.android.R;
import it.pelsarex.sst.android.App;
import it.pelsarex.sst.android.ui.BaseActivity;
import it.pelsarex.sst.android.util.LogUtils;
import it.pelsarex.sst.android.util.StringFormatters;
import it.pelsarex.sst.model.WSPartner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PartnerDetailActivity extends BaseActivity {
	
	private static final String TAG = LogUtils.makeLogTag(PartnerDetailActivity.class);
	
    /**
     * Intent extra key under which callers such as PartnerListFragment put the partner's tag.
     */
    public static final String EXTRA_PARTNER_TAG =
            "it.pelsarex.nymphaea.android.extra.PARTNER_TAG";
    
    //Declare WebView.
    private WebView mWebView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String partnerTag;

        partnerTag = getIntent().getStringExtra(EXTRA_PARTNER_TAG);

        WSPartner partner = ((App) getApplication()).getPartnersManager()
                .findPartnerByTag(partnerTag);
        // An unknown tag ends the activity with finish() before any content view is set.
        if (partner == null) {

            finish();

        } else {

            // Set content view
            setContentView(R.layout.fragment_partner_detail);
            
            // Apply webview settings
            mWebView = (WebView) findViewById(R.id.webview_partner_detail);
            
            InputStream is = null;
            try {
                is = getAssets().open("www/templatePartnerDetails.html");
                // The raw template is read first and then the placeholders are filled in; the
                // substituted values only reach the page through this order.
                String htmlPage = loadHtml(is);
                htmlPage = createPageForPartner(partner, htmlPage);
                // The asset root as base URL lets the template's relative references, such as the
                // image asset names put in by createPageForPartner, load from the bundled assets;
                // the empty last argument is the history URL.
                mWebView.loadDataWithBaseURL("file:///android_asset/", htmlPage, "text/html", "UTF-8", "");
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
        }
    }

    @Nullable
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }
 
    
    /**
     * Builds placeholders as "$$$" + key + "@@", for example "$$$Title@@", and replaces them one
     * by one through StringFormatters.nullSafeReplace. GoToHomepage is filled for every partner.
     * The other four keys are filled only when partner.name equals one of the known partners' name
     * resources. The names are compared with localized string resources, so a match depends on the
     * strings the current locale supplies.
     */
    private String createPageForPartner(WSPartner partner, String html) {
        String iSearch = "$$$";
        String iReplace = "@@";

        String htmlPage = StringFormatters.nullSafeReplace(html, iSearch + "GoToHomepage" + iReplace, getString(R.string.go_to_website));

        // Each branch fills the same four placeholders (PartnerImage, Title, Body, PartnerLink)
        // from resources named after that partner; the first matching name wins.
        if (partner.name.equals(getString(R.string.partner_province_name))) {
            htmlPage = StringFormatters.nullSafeReplace(htmlPage, iSearch + "PartnerImage" + iReplace, getString(R.string.partner_province_image_asset));
            htmlPage = StringFormatters.nullSafeReplace(htmlPage, iSearch + "Title" + iReplace, getString(R.string.partner_province_mint_title));
            htmlPage = StringFormatters.nullSafeReplace(htmlPage, iSearch + "Body" + iReplace, getString(R.string.partner_province_mint_text));
            htmlPage = StringFormatters.nullSafeReplace(htmlPage, iSearch + "PartnerLink" + iReplace, getString(R.string.partner_province_website));

        } else if (partner.name.equals(getString(R.string.partner_pi_name))) {
            htmlPage = StringFormatters.nullSafeReplace(htmlPage, iSearch + "PartnerImage" + iReplace, getString(R.string.partner_pi_image_asset));
            htmlPage = StringFormatters.nullSafeReplace(htmlPage, iSearch + "Title" + iReplace, getString(R.string.partner_pi_mint_title));
            htmlPage = StringFormatters.nullSafeReplace(htmlPage, iSearch + "Body" + iReplace, getString(R.string.partner_pi_mint_text));
            htmlPage = StringFormatters.nullSafeReplace(htmlPage, iSearch + "PartnerLink" + iReplace, getString(R.string.partner_pi_website));

        } else if (partner.name.equals(getString(R.string.partner_itbr_name))) {
            htmlPage = StringFormatters.nullSafeReplace(htmlPage, iSearch + "PartnerImage" + iReplace, getString(R.string.partner_itbr_image_asset));
            htmlPage = StringFormatters.nullSafeReplace(htmlPage, iSearch + "Title" + iReplace, getString(R.string.partner_itbr_mint_title));
            htmlPage = StringFormatters.nullSafeReplace(htmlPage, iSearch + "Body" + iReplace, getString(R.string.partner_itbr_mint_text));
            htmlPage = StringFormatters.nullSafeReplace(htmlPage, iSearch + "PartnerLink" + iReplace, getString(R.string.partner_itbr_website));

        } else if (partner.name.equals(getString(R.string.partner_labr_name))) {
            htmlPage = StringFormatters.nullSafeReplace(htmlPage, iSearch + "PartnerImage" + iReplace, getString(R.string.partner_labr_image_asset));
            htmlPage = StringFormatters.nullSafeReplace(htmlPage, iSearch + "Title" + iReplace, getString(R.string.partner_labr_mint_title));
            htmlPage = StringFormatters.nullSafeReplace(htmlPage, iSearch + "Body" + iReplace, getString(R.string.partner_labr_mint_text));
            htmlPage = StringFormatters.nullSafeReplace(htmlPage, iSearch + "PartnerLink" + iReplace, getString(R.string.partner_labr_website));

        } else if (partner.name.equals(getString(R.string.partner_dorrira_name))) {
            htmlPage = StringFormatters.nullSafeReplace(htmlPage, iSearch + "PartnerImage" + iReplace, getString(R.string.partner_dorrira_image_asset));
            htmlPage = StringFormatters.nullSafeReplace(htmlPage, iSearch + "Title" + iReplace, getString(R.string.partner_dorrira_mint_title));
            htmlPage = StringFormatters.nullSafeReplace(htmlPage, iSearch + "Body" + iReplace, getString(R.string.partner_dorrira_mint_text));
            htmlPage = StringFormatters.nullSafeReplace(htmlPage, iSearch + "PartnerLink" + iReplace, getString(R.string.partner_dorrira_website));

        } else if (partner.name.equals(getString(R.string.partner_pelsarex_name))) {
            htmlPage = StringFormatters.nullSafeReplace(htmlPage, iSearch + "PartnerImage" + iReplace, getString(R.string.partner_pelsarex_image_asset));
            htmlPage = StringFormatters.nullSafeReplace(htmlPage, iSearch + "Title" + iReplace, getString(R.string.partner_pelsarex_mint_title));
            htmlPage = StringFormatters.nullSafeReplace(htmlPage, iSearch + "Body" + iReplace, getString(R.string.partner_pelsarex_mint_text));
            htmlPage = StringFormatters.nullSafeReplace(htmlPage, iSearch + "PartnerLink" + iReplace, getString(R.string.partner_pelsarex_website));

        } else if (partner.name.equals(getString(R.string.partner_nature_museum_name))) {
            htmlPage = StringFormatters.nullSafeReplace(htmlPage, iSearch + "PartnerImage" + iReplace, getString(R.string.partner_nature_museum_image_asset));
            htmlPage = StringFormatters.nullSafeReplace(htmlPage, iSearch + "Title" + iReplace, getString(R.string.partner_nature_museum_mint_title));
            htmlPage = StringFormatters.nullSafeReplace(htmlPage, iSearch + "Body" + iReplace, getString(R.string.partner_nature_museum_mint_text));
            htmlPage = StringFormatters.nullSafeReplace(htmlPage, iSearch + "PartnerLink" + iReplace, getString(R.string.partner_nature_museum_website));

        } else if (partner.name.equals(getString(R.string.partner_wifo_name))) {
            htmlPage = StringFormatters.nullSafeReplace(htmlPage, iSearch + "PartnerImage" + iReplace, getString(R.string.partner_wifo_image_asset));
            htmlPage = StringFormatters.nullSafeReplace(htmlPage, iSearch + "Title" + iReplace, getString(R.string.partner_wifo_mint_title));
            htmlPage = StringFormatters.nullSafeReplace(htmlPage, iSearch + "Body" + iReplace, getString(R.string.partner_wifo_mint_text));
            htmlPage = StringFormatters.nullSafeReplace(htmlPage, iSearch + "PartnerLink" + iReplace, getString(R.string.partner_wifo_website));
         }
        // When no name matched, only GoToHomepage was replaced, and the other placeholders stay in
        // the page as literal text.
        return htmlPage;
    }
        
    /**
     * Copies the stream in 4096-byte chunks until read() returns -1 and decodes every byte as
     * UTF-8; the caller closes the stream.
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
    
    @Override
    protected void onStop(){   
        super.onStop();
        // Halts any page load still running once the activity is no longer visible.
        mWebView.stopLoading();
    }

    @Override
    public void onResume() {
        // The WebView is woken before super.onResume runs.
        resumeBrowser();
        super.onResume();
    }


    /**
     * Pauses the WebView object and its timers.
     */
    private void pauseBrowser()
    {
        // Calls WebView.onPause through reflection and then pauses timers, which are shared by
        // every WebView in the process, not only this one.
        callHiddenWebViewMethod("onPause");
        mWebView.pauseTimers();
    }

    /**
     * Resumes the WebView object and its timers.
     */
    private void resumeBrowser()
    {
        // Calls WebView.onResume through reflection and then resumes the timers shared by all
        // WebViews in the process.
        callHiddenWebViewMethod("onResume");
        mWebView.resumeTimers();
    }

    /**
     * Calls a public no-argument method of WebView by reflection.
     * @param name The name of the method to call
     */
    private void callHiddenWebViewMethod(String name) {
        // The null check covers the early-finish case, where no WebView was ever looked up.
        if (mWebView != null) {
            try {
                // getMethod finds only public methods, inherited ones included; any lookup or
                // invocation failure is logged and swallowed, so the lifecycle callback carries
                // on.
                Method method = WebView.class.getMethod(name);
                method.invoke(mWebView);
            }
            catch (NoSuchMethodException e) { LOGE(TAG, "No such method: " + name, e); }
            catch (IllegalAccessException e) { LOGE(TAG, "Illegal Access: " + name, e); }
            catch (InvocationTargetException e) { LOGE(TAG, "Invocation Target Exception: " + name, e); }
        }
    }
}
