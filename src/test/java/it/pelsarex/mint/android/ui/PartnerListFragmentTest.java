/*
 * Opens the partner list from HomeActivity's drawer and checks its rows: the names in order, one
 * partner's address, phone and fax lines, and when the learn-more link shows. A tap on a partner's
 * image must start a website view intent, and a tap on its map icon must start PartnerMapActivity.
 * The map screen is then built from that intent, and its label and camera are checked, the camera
 * through reflection on GoogleMap's fields. A second test, under German qualifiers, follows LABR's
 * learn-more link to PartnerDetailActivity and compares the HTML it loads with the template asset
 * filled in here.
 */
package it.pelsarex.mint.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import it.pelsarex.mint.android.R;
import it.pelsarex.sst.android.ui.PartnerMapActivity;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** Job 8: the partner list, its website and map links, and the partner page. */
@RunWith(RobolectricTestRunner.class)
public class PartnerListFragmentTest {

    /**
     * Kept in a field because openPartnerRows creates it and the tests later read the intents
     * started from it.
     */
    private HomeActivity mHome;

    /** Opens Partners from HomeActivity's drawer and returns the list's rows. */
    private List<View> openPartnerRows() {
        mHome = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView drawer = (ListView) mHome.findViewById(R.id.left_drawer);
        // Adapter item 5 is Partners; the header count is added because click positions include
        // header rows.
        drawer.performItemClick(null, 5 + drawer.getHeaderViewsCount(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        PartnerListFragment fragment = (PartnerListFragment) mHome.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        ListView list = fragment.getListView();
        List<View> rows = new ArrayList<>();
        // Each row is inflated from the adapter with no convertView, so every partner gets its own
        // view, even those the ListView would not lay out on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsPartnersAndOpensWebsiteAndMap() throws Exception {
        List<View> rows = openPartnerRows();
        List<String> names = new ArrayList<>();
        for (View row : rows) {
            names.add(text(row, R.id.partner_name));
        }
        assertEquals(Arrays.asList("Province", "Dorrira", "ITBR", "LABR", "Nature Museum",
                "Pelsarex", "PI", "WIFO"), names);
        // Index 2 is ITBR in the name order asserted above, and index 3 is LABR, which shows no
        // learn-more link in the default locale.
        View itbr = rows.get(2);
        assertEquals("Technology Park 3, 39100 Bolzano", text(itbr, R.id.partner_address));
        assertEquals("T: +39 0471 000601", text(itbr, R.id.partner_phone));
        assertEquals("F: +39 0471 000602", text(itbr, R.id.partner_fax));
        assertEquals(View.VISIBLE, itbr.findViewById(R.id.partner_learn_more).getVisibility());
        assertEquals(View.GONE, rows.get(3).findViewById(R.id.partner_learn_more).getVisibility());

        itbr.findViewById(R.id.partner_image).performClick();
        // getNextStartedActivity hands out each recorded intent once, so the next call sees only
        // the map intent.
        Intent website = shadowOf(mHome).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals(Uri.parse("https://itbr.example"), website.getData());

        itbr.findViewById(R.id.partner_map_icon).performClick();
        Intent mapIntent = shadowOf(mHome).getNextStartedActivity();
        assertEquals(PartnerMapActivity.class.getName(), mapIntent.getComponent().getClassName());
        PartnerMapActivity map = Robolectric.buildActivity(PartnerMapActivity.class, mapIntent)
                .setup().get();
        GoogleMap googleMap = ((SupportMapFragment) map.getSupportFragmentManager()
                .findFragmentById(R.id.map)).getMap();
        // The label holds a bullet, the partner name, a newline and the coordinates to five
        // decimals.
        assertNotNull(findLabel(map.findViewById(R.id.map), "\u25CF ITBR\n46.49234, 11.32587"));
        // A delta of 0 means the zoom must be exactly 13.
        assertEquals(13f, (Float) mapState(googleMap, "cameraZoom"), 0f);
        assertEquals("46.49234, 11.32587", mapState(googleMap, "cameraTarget").toString());
    }

    /** The camera as the stand-in map keeps it (set by CameraUpdateFactory.newLatLngZoom). */
    private static Object mapState(GoogleMap map, String name) throws Exception {
        // getDeclaredField finds only fields declared on GoogleMap itself, and setAccessible lets
        // a private one be read.
        Field field = GoogleMap.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(map);
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals the given one, or
     * null, which the caller's assertNotNull turns into a failure.
     */
    private static TextView findLabel(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findLabel(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void labrLearnMoreInGermanyOpensItsPage() throws Exception {
        // Under the de-rDE qualifiers the LABR row, index 3, must show the learn-more link that
        // the default locale hides.
        View labr = openPartnerRows().get(3);
        View learnMore = labr.findViewById(R.id.partner_learn_more);
        assertEquals(View.VISIBLE, learnMore.getVisibility());

        learnMore.performClick();
        Intent intent = shadowOf(mHome).getNextStartedActivity();
        PartnerDetailActivity detail = Robolectric.buildActivity(PartnerDetailActivity.class, intent)
                .setup().get();
        WebView webView = (WebView) detail.findViewById(R.id.webview_partner_detail);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        String template = new String(Files.readAllBytes(
                Paths.get("src/main/assets/www/templatePartnerDetails.html")), StandardCharsets.UTF_8);
        // Fills each placeholder of the template with the value expected for LABR. The
        // go_to_website text is read from the activity, so it is the German resource, and the
        // result must equal the loaded page character for character.
        assertEquals(template.replace("$$$GoToHomepage@@", detail.getString(R.string.go_to_website))
                .replace("$$$PartnerImage@@", "www/images/partner_labr.png")
                .replace("$$$Title@@", "LABR in the network")
                .replace("$$$Body@@", "The laboratory lets pupils run experiments of their own.")
                .replace("$$$PartnerLink@@", "https://labr.example"), page.data);
        assertEquals("file:///android_asset/", page.baseUrl);
    }
}
