/*
 * Opens HomeActivity against the server that StandInRule starts and waits until the list shows
 * rows. It then runs the looper and real time for two more seconds, prints each row's visible
 * texts under the action bar title, and draws the whole window into a PNG. The rule sets
 * sst.server before the test method runs, so the activity built here talks to that server. Native
 * graphics and a fixed 360x640dp hdpi screen give the drawing real pixels and a known size.
 */
package it.pelsarex.mint.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import it.pelsarex.mint.android.ui.HomeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README, "Start"): not a test (surefire leaves it out of a plain run). Starts
 * the SST stand-in on its data, opens HomeActivity as a user does, waits for the news, prints the
 * rows the first screen shows and saves the screen as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Start {
    @Rule
    public final StandInRule mStandIn = new StandInRule();

    @Test
    public void start() throws Exception {
        System.out.println("SST stand-in at " + mStandIn.getServer().getBaseUrl());
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Fails with "timed out" if no row appears within waitUntil's 20 seconds.
        StandInRule.waitUntil(() -> list.getChildCount() > 0);
        // Lets the image loader's threads bring the thumbnails.
        long end = System.currentTimeMillis() + 2000;
        // Each round needs both steps. idleFor advances Robolectric's clock and runs the callbacks
        // posted to the main thread, while the real sleep gives the loader's background threads
        // wall time. 40 rounds of 50 ms fill the two seconds.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }

        System.out.println(activity.getSupportActionBar().getTitle() + ":");
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(list.getChildAt(i), texts);
            System.out.println("  " + String.join(" | ", texts));
        }

        View root = activity.getWindow().getDecorView();
        // The decor view's size comes from the configured qualifiers, and ARGB_8888 keeps full
        // color and alpha for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The screenshot.dir system property can choose the folder; without it the file goes to
        // target under the working directory.
        File out = new File(System.getProperty("screenshot.dir", "target"), "start-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality 100 has no effect; compress returns false if the
            // bitmap could not be written.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
        }
        System.out.println("Screen saved to " + out.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first and collects, in layout order, the text of each shown,
     * non-empty TextView. Runs of whitespace, newlines included, become one space so each list row
     * prints on a single line.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString().replaceAll("\\s+", " ").trim());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
