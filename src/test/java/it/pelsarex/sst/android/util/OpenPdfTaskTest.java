/*
 * Runs OpenPdfTask for one entry on a bare FragmentActivity and inspects its result and what it
 * leaves on disk and in preferences. A successful run yields the file's absolute path as a String,
 * and a failed one yields an Exception; the run helper collects either through the listener.
 * Downloads are cached in the disk cache folder "downloads" under the entry's
 * getInfoLinkForFileCache() name. With persist set, the entry is checked through what
 * SerializationUtils.loadWebEntries and the SECURE preferences hold.
 */
package it.pelsarex.sst.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import it.pelsarex.mint.android.StandInRule;
import it.pelsarex.sst.model.WebEntry;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** OpenPdfTask's cache and its check of what the file host answers. */
@RunWith(RobolectricTestRunner.class)
public class OpenPdfTaskTest {
    @Rule
    public final StandInRule mStandIn = new StandInRule();

    @Test
    public void aCachedFileIsReusedWithoutAskingTheHost() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // the stand-in does not know this entry: a download would fail
        WebEntry entry = entry("news-gone-1");
        File cached = new File(FileUtils.getDiskCacheDir(activity, "downloads"), entry.getInfoLinkForFileCache());
        // The cache folder may not exist yet for a fresh activity; without it the write below
        // would fail.
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), "%PDF-cached".getBytes("US-ASCII"));

        // Getting the same absolute path back, with the content unchanged below, shows the task
        // used the file already there instead of downloading over it.
        assertEquals(cached.getAbsolutePath(), run(activity, entry, false));
        assertEquals("%PDF-cached", new String(Files.readAllBytes(cached.toPath()), "US-ASCII"));
    }

    @Test
    public void anAnswerThatIsNoPdfFailsAndLeavesNoFile() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        WebEntry entry = entry("news-wifo-1");
        Object result = run(activity, entry, false);
        assertEquals("Unsupported file format", ((Exception) result).getMessage());
        File dir = FileUtils.getDiskCacheDir(activity, "downloads");
        // Neither the final name nor its temp_ twin may remain, so a failed check must also remove
        // the partial download.
        assertFalse(new File(dir, entry.getInfoLinkForFileCache()).exists());
        assertFalse(new File(dir, "temp_" + entry.getInfoLinkForFileCache()).exists());
    }

    @Test
    public void aFailedDownloadIntoTheStoreKeepsNoEntry() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        assertTrue(run(activity, entry("news-wifo-1"), true) instanceof Exception);
        // The list of entries kept on the device stays unset, not merely empty: the failure wrote
        // no entry at all.
        assertNull(activity.getSharedPreferences("SECURE", Context.MODE_PRIVATE)
                .getString("web_entries_on_device_list", null));
    }

    @Test
    public void anIssueDownloadedIntoTheStoreWhileTheKioskListLoadsIsKept() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Kiosk loads run meanwhile; each tidies the store, deleting files without an entry.
        AtomicBoolean downloading = new AtomicBoolean(true);
        // Loops loadWebEntries for as long as the task runs, so store tidying overlaps every step
        // of the download and save.
        Thread kioskLoads = new Thread(() -> {
            while (downloading.get()) {
                SerializationUtils.loadWebEntries(activity);
            }
        });
        kioskLoads.start();
        Object path = run(activity, entry("kiosk-natur-1"), true);
        downloading.set(false);
        // Joining before the checks ensures no load is still running when the entries are counted.
        kioskLoads.join();

        assertTrue(path instanceof String && new File((String) path).exists());
        // Exactly one entry, the downloaded issue's, which survived the concurrent tidying.
        assertEquals(1, SerializationUtils.loadWebEntries(activity).size());
    }

    private static WebEntry entry(String id) {
        WebEntry entry = new WebEntry();
        entry.id = id;
        entry.title = id;
        entry.domain = "WIFO";
        entry.topicId = "404";
        return entry;
    }

    /** Runs the task as the app does (with its progress dialog) and returns its result. */
    private static Object run(FragmentActivity activity, WebEntry entry, boolean persist) {
        // A one-element array lets the anonymous listener hand its result back; it stays null
        // until onLoadFinished runs.
        Object[] result = new Object[1];
        // The task is neither kept nor started here: the wait below relies on construction alone
        // to get it running.
        new OpenPdfTask(activity, new ITaskLoaderListener() {
            @Override
            public void onLoadFinished(Object data) {
                result[0] = data;
            }

            @Override
            public void onCancelLoad() {
            }
        }, entry, false, persist);
        // Ends only once a non-null result has arrived; a failure arrives as an Exception, not as
        // null.
        StandInRule.waitUntil(() -> result[0] != null);
        return result[0];
    }
}
