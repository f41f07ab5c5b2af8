/*
 * Opens the news page for an entry through Robolectric and waits for its attachment bar to reach a
 * state: no attachment and then hidden, a check error, or a found attachment after a retry. The
 * states are child views found by id inside the bar, and each wait polls until the chosen child is
 * VISIBLE. The second test points the app at a local HttpServer through the sst.server system
 * property.
 */
package it.pelsarex.sst.android.ui.widget;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import it.pelsarex.mint.android.R;
import it.pelsarex.mint.android.StandInRule;
import it.pelsarex.sst.android.ui.NewsDetailActivity;
import it.pelsarex.sst.model.WebEntry;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The attachment bar's states for the answers to the check of an entry's PDF link. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentManagerTest {
    @Rule
    public final StandInRule mStandIn = new StandInRule();

    @Test
    public void anotherTypeShowsNoneAndHidesA404ShowsError() {
        View bar = page("news-wifo-1");
        waitVisible(bar, R.id.no_attachment);
        // The bar first shows its no-attachment child and only afterwards hides itself, so waiting
        // in this order checks both steps.
        StandInRule.waitUntil(() -> bar.getVisibility() == View.GONE);

        waitVisible(page("news-unknown-1"), R.id.attachment_check_error);
    }

    @Test
    public void a401IsRetriedOnceThenErrorWhoseTapChecksAgain() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back through getAddress() below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Requests 1 and 2 get 401 as text/plain, and request 3 onward gets 200 as
            // application/pdf; the -1 length sends headers only, with no body.
            boolean refused = requests.incrementAndGet() <= 2;
            exchange.getResponseHeaders().set("Content-Type", refused ? "text/plain" : "application/pdf");
            exchange.sendResponseHeaders(refused ? 401 : 200, -1);
            exchange.close();
        });
        server.start();
        try {
            System.setProperty("sst.server", "http://127.0.0.1:" + server.getAddress().getPort());
            View bar = page("news-natur-1");
            waitVisible(bar, R.id.attachment_check_error);
            // Two requests before the error state means the first 401 was retried exactly once,
            // and the retry's 401 ended the check.
            assertEquals(2, requests.get());

            bar.findViewById(R.id.attachment_check_error).performClick();
            // Checked right after the click, with no wait, so the tap must switch the bar to its
            // checking state at once.
            assertEquals(View.VISIBLE, bar.findViewById(R.id.checking_attachment).getVisibility());
            waitVisible(bar, R.id.has_attachment);
            // The third request is the one the tap caused, answered 200 with a PDF type.
            assertEquals(3, requests.get());
        } finally {
            // Stops the server without delay.
            server.stop(0);
        }
    }

    /** Opens the news page of a NATUR entry with the given id; returns its attachment bar. */
    private static View page(String id) {
        WebEntry entry = new WebEntry();
        entry.id = id;
        entry.title = id;
        entry.domain = "NATUR";
        entry.topicId = "404";
        // The entry reaches the activity as the EXTRA_NEWS extra; setup() then takes the activity
        // through create, start and resume, so the check begins.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity.class)
                .putExtra(NewsDetailActivity.EXTRA_NEWS, entry);
        NewsDetailActivity page = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
        // The state views share one parent, the bar, so returning it lets callers find any state
        // by id.
        return (View) page.findViewById(R.id.has_attachment).getParent();
    }

    private static void waitVisible(View bar, int state) {
        StandInRule.waitUntil(() -> bar.findViewById(state).getVisibility() == View.VISIBLE);
    }
}
