package it.pelsarex.sst.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import it.pelsarex.sst.model.List;
import it.pelsarex.sst.model.WebEntry;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The entries kept on the device follow the files in the store. */
@RunWith(RobolectricTestRunner.class)
public class SerializationUtilsTest {

    @Test
    public void entriesWhoseFileIsGoneAndFilesWithoutEntryAreDropped() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File store = FileUtils.getDiskCacheDir(context, "static_files");
        store.mkdirs();
        // Files are stored under the URL-encoded link, which differs from it for "spring issue".
        WebEntry kept = stored(context, store, "kiosk-pi-spring issue");
        WebEntry gone = stored(context, store, "kiosk-wifo-1");
        // This file is named like a stored PI issue's file, but no entry is ever kept for it.
        File stray = new File(store, Uri.encode("PI_kiosk-pi-autumn issue.pdf"));
        stray.createNewFile();

        // The file is deleted after persistLocally, so this entry is kept while its file is gone.
        new File(store, gone.getInfoLinkForFileCache()).delete();
        List<WebEntry> entries = SerializationUtils.loadWebEntries(context);
        assertEquals(1, entries.size());
        assertEquals("kiosk-pi-spring issue", entries.get(0).id);
        // The kept file sits under the encoded name, so the load must match the entry to it
        // despite the space.
        assertTrue(new File(store, Uri.encode(kept.getInfoLinkForFileCache())).exists());
        assertFalse(stray.exists());
    }

    /** An issue whose file was downloaded into the store and which was then kept. */
    private static WebEntry stored(Context context, File store, String id) throws Exception {
        WebEntry entry = new WebEntry();
        entry.id = id;
        // The domain is the id's second dash-separated part, upper-cased: "kiosk-pi-spring issue"
        // gives PI.
        entry.domain = id.split("-")[1].toUpperCase();
        // The file exists before persistLocally, as it would after a download.
        new File(store, Uri.encode(entry.getInfoLinkForFileCache())).createNewFile();
        entry.persistLocally(context);
        return entry;
    }
}
