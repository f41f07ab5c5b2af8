/*
 * Checks that the About screen, reached through HomeActivity's drawer, loads the HTML asset that
 * matches the current locale. By default it must load the English page, and after the qualifiers
 * switch to it-rIT it must load the Italian one. aboutPageHtml builds a fresh activity on each
 * call, so the second call runs under the new qualifiers. page reads the expected text from the
 * source assets folder, relative to the working directory.
 */
package it.pelsarex.mint.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import it.pelsarex.mint.android.ui.HomeActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 9: the about page in the device's language. */
@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    @Test
    public void aboutPageFollowsTheLocale() throws Exception {
        assertEquals(page("www/about_en.html"), aboutPageHtml());
        RuntimeEnvironment.setQualifiers("it-rIT");
        assertEquals(page("www/about_it.html"), aboutPageHtml());
    }

    /** Opens About from HomeActivity's drawer and returns the HTML its WebView loaded. */
    private static String aboutPageHtml() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        // The click position counts header rows, so adding getHeaderViewsCount() to adapter index
        // 0 selects About whatever headers the drawer has.
        drawer.performItemClick(null, drawer.getHeaderViewsCount(), 0);
        // Runs the queued main-thread work so the fragment change is committed before the
        // container is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AboutFragment about = (AboutFragment) home.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        assertEquals("file:///android_asset/",
                shadowOf(about.mWebView).getLastLoadDataWithBaseURL().baseUrl);
        return shadowOf(about.mWebView).getLastLoadDataWithBaseURL().data;
    }

    private static String page(String asset) throws Exception {
        return new String(Files.readAllBytes(Paths.get("src/main/assets/" + asset)),
                StandardCharsets.UTF_8);
    }
}
