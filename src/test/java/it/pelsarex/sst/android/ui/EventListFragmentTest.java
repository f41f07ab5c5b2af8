/*
 * Checks HomeActivity's events screen against the server that StandInRule runs. The first test
 * checks that the entries arrive in order and that a row shows its end date only when the event
 * ends on another day. It then checks that the filter and then the search narrow the list. The
 * second test breaks off an events load by pausing and stopping the activity, and expects the full
 * list once the activity is back. Both tests rely on ListScreens helpers, which run the main
 * looper until a list's ids match or StandInRule.waitUntil gives up.
 */
package it.pelsarex.sst.android.ui;

import static it.pelsarex.sst.android.ui.ListScreens.EVENTS;
import static it.pelsarex.sst.android.ui.ListScreens.await;
import static it.pelsarex.sst.android.ui.ListScreens.awaitIds;
import static it.pelsarex.sst.android.ui.ListScreens.current;
import static it.pelsarex.sst.android.ui.ListScreens.day;
import static it.pelsarex.sst.android.ui.ListScreens.filter;
import static it.pelsarex.sst.android.ui.ListScreens.ids;
import static it.pelsarex.sst.android.ui.ListScreens.open;
import static it.pelsarex.sst.android.ui.ListScreens.row;
import static it.pelsarex.sst.android.ui.ListScreens.search;
import static it.pelsarex.sst.android.ui.ListScreens.start;
import static it.pelsarex.sst.android.ui.ListScreens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;

import it.pelsarex.mint.android.R;
import it.pelsarex.mint.android.StandInRule;
import it.pelsarex.mint.android.ui.HomeActivity;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 4: the events list, against the SST stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EventListFragmentTest {
    @Rule
    public final StandInRule mStandIn = new StandInRule();

    @Test
    public void eventsArriveEarliestFirstWithTheirEndOnAnotherDayAndNarrowByFilterAndSearch() {
        HomeActivity activity = start();
        ListFragment events = open(activity, EVENTS);
        // The ids must match exactly, in this order and with this count, so a missing, extra or
        // reordered event makes the wait fail.
        awaitIds(events, "event-natur-1", "event-pi-1", "event-dorrira-1", "event-pelsarex-1",
                "event-wifo-1", "event-itbr-1", "event-labr-1", "event-prov40-1");

        // Both rows are built fresh through the adapter's getView, not taken from the screen. Row
        // 0 is an event that ends on its start day, and row 1 is one that ends on another day.
        View sameDay = row(events, 0), twoDays = row(events, 1);
        // The subtitle is trimmed before the comparison, so whitespace around the rendered text
        // does not count. day(3) is the date three days after today, in the rows' dd/MM/yyyy form.
        assertEquals(Arrays.asList("Nature Museum science afternoon",
                        "An afternoon of experiments with Nature Museum.", day(3), "Nature Museum"),
                Arrays.asList(text(sameDay, R.id.event_title), text(sameDay, R.id.event_subtitle).trim(),
                        text(sameDay, R.id.event_valid_from), text(sameDay, R.id.event_domain)));
        // A same-day event hides its end date completely (GONE), which is more than leaving the
        // text empty.
        assertEquals(View.GONE, sameDay.findViewById(R.id.event_valid_to).getVisibility());
        assertEquals(View.VISIBLE, twoDays.findViewById(R.id.event_valid_to).getVisibility());
        assertEquals(day(9), text(twoDays, R.id.event_valid_to));

        // The labels are tapped in this order, then OK is pressed. Afterwards only these two
        // partners' events may remain, earliest first.
        filter(activity, "all", "PI", "Dorrira");
        awaitIds(events, "event-pi-1", "event-dorrira-1");
        // The search runs while the filter is still set, and a single event is left.
        search(activity, "experiments with pi");
        awaitIds(events, "event-pi-1");
    }

    @Test
    public void aLoadCutShortByLeavingTheAppRunsAgainOnReturn() throws Exception {
        // The activity is built here instead of through start() because the test needs the
        // controller to pause, stop, restart and resume it.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Waits until the list shown at start holds entries, so that the first load is over before
        // the server address is changed.
        await(true, () -> !ids(current(home.get())).isEmpty());
        // Keeps the address set by the rule so it can be put back once the events request has been
        // caught.
        String standIn = System.getProperty("sst.server");
        // Port 0 takes any free port. A backlog of 1 on the loopback address allows one pending
        // connection on this machine. The socket accepts connections and never writes a reply.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The events are asked of a server that holds the request without answering.
            System.setProperty("sst.server", "http://127.0.0.1:" + silent.getLocalPort());
            ListFragment events = open(home.get(), EVENTS);
            // accept waits at most 20 seconds for the events request; if none comes, it throws
            // SocketTimeoutException and the test fails.
            silent.setSoTimeout(20000);
            Socket asked = silent.accept();
            // The address is put back as soon as the request is caught, so that a load started
            // after resuming reaches the working server.
            System.setProperty("sst.server", standIn);

            // The app is left and taken up again while that request waits.
            home.pause().stop();
            // Runs the main-thread work queued by pause and stop before the restart, so the stop
            // acts on the pending load.
            shadowOf(Looper.getMainLooper()).idle();
            home.restart().resume();
            // The held connection is closed only after the activity is back. The full list can
            // then appear only through a new request to the restored address.
            asked.close();
            awaitIds(events, "event-natur-1", "event-pi-1", "event-dorrira-1", "event-pelsarex-1",
                    "event-wifo-1", "event-itbr-1", "event-labr-1", "event-prov40-1");
        }
    }
}
