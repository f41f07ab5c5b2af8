/*
 * Drives the news, event and press detail screens against the server StandInRule starts. open
 * picks a list through ListScreens, waits for it to fill, taps the row with a given entry id and
 * returns the intent that tap started. The detail activity is built from that intent, and
 * assertHtml checks that its WebView page holds the given values and no leftover $$$ placeholder.
 * PDF opening is checked through the viewer intent: its file must sit in a folder named downloads
 * and begin with %PDF.
 */
package it.pelsarex.sst.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import it.pelsarex.mint.android.R;
import it.pelsarex.mint.android.StandInRule;
import it.pelsarex.mint.android.ui.HomeActivity;
import it.pelsarex.sst.model.WebEntry;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3, 5 and 6: opening a news, an event and a press item from their lists. */
@RunWith(RobolectricTestRunner.class)
public class DetailPagesTest {
    @Rule
    public final StandInRule mStandIn = new StandInRule();

    @Test
    public void newsPageShowsTheNewsAndOpensItsPdf() throws Exception {
        HomeActivity home = ListScreens.start();
        // -1 keeps the list already on screen, which at start is the news list.
        Intent page = open(home, -1, "news-natur-1");
        assertEquals(NewsDetailActivity.class.getName(), page.getComponent().getClassName());
        NewsDetailActivity news = Robolectric.buildActivity(NewsDetailActivity.class, page).setup().get();
        assertHtml(news, "A NIGHT AT THE MUSEUM FOR YOUNG EXPLORERS", "&middot; Nature Museum",
                "Nature Museum reports", "invites schools and families");

        View has = news.findViewById(R.id.has_attachment);
        // The attachment icon becomes visible only after background work, so the test waits for it
        // before tapping.
        StandInRule.waitUntil(() -> has.getVisibility() == View.VISIBLE);
        has.performClick();
        File pdf = viewerFile(news, "downloads");
        assertTrue(pdf.getName().contains("news-natur-1"));
        // The latest dialog is the download progress, which must have reached 100 once the viewer
        // intent was sent.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Opening A night at the museum for young explorers", shadowOf(progress).getTitle());
        assertEquals(100, progress.getProgress());

        // no PDF viewer installed: a message instead
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        has.performClick();
        StandInRule.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(news.getString(R.string.dialog_open_pdf_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eventPageShowsTheEventsFields() {
        HomeActivity home = ListScreens.start();
        Intent page = open(home, 2, "event-natur-1");
        assertEquals(EventDetailActivity.class.getName(), page.getComponent().getClassName());
        EventDetailActivity event = Robolectric.buildActivity(EventDetailActivity.class, page).setup().get();
        assertHtml(event, "NATURE MUSEUM SCIENCE AFTERNOON", "&middot; Nature Museum",
                "Dr. Anna Example (Nature Museum)",
                "Nature Museum, main hall", "events@example.org", "Marco Example",
                "An afternoon of experiments", "researchers answer them live");
        View has = event.findViewById(R.id.has_attachment);
        StandInRule.waitUntil(() -> has.getVisibility() == View.VISIBLE);
    }

    @Test
    public void pressItemOpensItsPdfOrItsPage() throws Exception {
        HomeActivity home = ListScreens.start();
        // A press item with a PDF starts nothing at the moment of the tap, so open returns null.
        // The viewer intent comes later, once the download ends, and viewerFile waits for it.
        assertEquals(null, open(home, 3, "press-natur-1"));
        File pdf = viewerFile(home, "downloads");
        assertTrue(pdf.getName().contains("press-natur-1"));

        // -1 uses the press list still shown from the step above.
        Intent page = open(home, -1, "press-pi-1");
        assertEquals(PressItemDetailActivity.class.getName(), page.getComponent().getClassName());
        PressItemDetailActivity press = Robolectric.buildActivity(PressItemDetailActivity.class, page).setup().get();
        assertHtml(press, "PI IN THE REGIONAL PRESS", "The newspapers write about PI.",
                "A summary of the article.");
    }

    /** Shows the drawer item (unless -1), waits for its list and taps the row of the given id. */
    private static Intent open(HomeActivity home, int drawerItem, String id) {
        ListView list = (drawerItem >= 0 ? ListScreens.open(home, drawerItem)
                : ListScreens.current(home)).getListView();
        // The list fills from a background load, so both an adapter and at least one item must be
        // present before the search.
        StandInRule.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof WebEntry && id.equals(((WebEntry) item).id)) {
                list.performItemClick(null, i, 0);
                return shadowOf(home).getNextStartedActivity();
            }
        }
        // Fails the test when no row carries the id, rather than returning null, which the press
        // case uses to mean that nothing was started.
        throw new AssertionError(id + " not listed");
    }

    private static void assertHtml(Activity page, String... values) {
        String html = shadowOf((WebView) page.findViewById(R.id.webview))
                .getLastLoadDataWithBaseURL().data;
        for (String value : values) {
            assertTrue(value + " in " + html, html.contains(value));
        }
        // "$$$" starts every template placeholder, so any left over means a field was not filled
        // in.
        assertFalse(html, html.contains("$$$"));
    }

    /** Waits for the PDF viewer intent and returns the file it names, checked to be in the store. */
    private static File viewerFile(Activity activity, String store) throws Exception {
        // A one-element array lets the lambda store the intent, since a lambda can only capture
        // effectively final locals.
        Intent[] viewer = new Intent[1];
        StandInRule.waitUntil(() -> (viewer[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
        assertEquals("application/pdf", viewer[0].getType());
        File file = new File(viewer[0].getData().getPath());
        assertEquals(store, file.getParentFile().getName());
        // ISO-8859-1 maps each byte to one character, so the first four characters are exactly the
        // file's first four bytes.
        assertEquals("%PDF", new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").substring(0, 4));
        return file;
    }
}
